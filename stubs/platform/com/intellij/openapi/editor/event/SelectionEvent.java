/*
 * Stand-in for the IntelliJ Platform: a change of an editor's selection.
 */
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

public final class SelectionEvent {
    private final Editor editor;
    public SelectionEvent(Editor editor) { this.editor = editor; }
    public Editor getEditor() { return editor; }
}
