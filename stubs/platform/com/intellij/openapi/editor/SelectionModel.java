/*
 * Stand-in for the IntelliJ Platform: the editor's selection, read from and set on its text area;
 * every change of the selected range is reported to the selection listeners.
 */
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.event.SelectionEvent;

public final class SelectionModel {
    private final Editor editor;
    private final EditorEventMulticaster multicaster;
    private int lastStart, lastEnd;
    private boolean batch;

    SelectionModel(Editor editor, EditorEventMulticaster multicaster) { this.editor = editor; this.multicaster = multicaster; }

    public boolean hasSelection() { return getSelectionStart() != getSelectionEnd(); }
    public String getSelectedText() { return hasSelection() ? editor.getContentComponent().getSelectedText() : null; }
    public int getSelectionStart() { return editor.getContentComponent().getSelectionStart(); }
    public int getSelectionEnd() { return editor.getContentComponent().getSelectionEnd(); }

    /**
     * There is no thread check here, while the platform allows caret and selection changes only on
     * the event dispatch thread.
     */
    public void setSelection(int start, int end) {
        batch = true;
        try { editor.getContentComponent().setCaretPosition(Math.max(0, Math.min(start, editor.getDocument().getTextLength())));
            editor.getContentComponent().moveCaretPosition(Math.max(0, Math.min(end, editor.getDocument().getTextLength()))); }
        finally { batch = false; }
        caretMoved();
    }

    void caretMoved() {
        if (batch || editor.isDisposed()) return;
        int start = getSelectionStart(), end = getSelectionEnd();
        if (start == lastStart && end == lastEnd) return;
        boolean fire = start != end || lastStart != lastEnd;
        lastStart = start; lastEnd = end;
        if (fire) multicaster.fireSelectionChanged(new SelectionEvent(editor));
    }
}
