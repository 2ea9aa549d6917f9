/*
 * Stand-in for the IntelliJ Platform: listens to a tool window's tabs.
 */
package com.intellij.ui.content;

public interface ContentManagerListener {
    default void contentRemoved(ContentManagerEvent event) {}
    default void contentRemoveQuery(ContentManagerEvent event) {}
    default void selectionChanged(ContentManagerEvent event) {}
}
