/*
 * Stand-in for the IntelliJ Platform: listens to selection changes in editors.
 */
package com.intellij.openapi.editor.event;

public interface SelectionListener {
    default void selectionChanged(SelectionEvent event) {}
}
