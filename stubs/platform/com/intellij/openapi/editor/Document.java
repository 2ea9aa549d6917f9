/*
 * Stand-in for the IntelliJ Platform: the text of a file as a Swing PlainDocument shared by its
 * editors, with line lookup and a modification stamp that FileDocumentManager compares to find
 * unsaved documents.
 */
package com.intellij.openapi.editor;

import java.util.concurrent.atomic.AtomicLong;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.*;

public final class Document {
    private final PlainDocument text = new PlainDocument();
    private final AtomicLong stamp = new AtomicLong();

    Document(CharSequence initial) {
        setText(initial);
        text.addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { stamp.incrementAndGet(); }
            @Override public void removeUpdate(DocumentEvent e) { stamp.incrementAndGet(); }
            @Override public void changedUpdate(DocumentEvent e) {}
        });
    }

    PlainDocument swing() { return text; }

    /**
     * An offset outside the text is clamped to it here, while the platform's Document throws
     * IndexOutOfBoundsException.
     */
    public int getLineNumber(int offset) {
        Element root = text.getDefaultRootElement();
        return root.getElementIndex(Math.max(0, Math.min(offset, text.getLength())));
    }
    public int getLineCount() { return text.getDefaultRootElement().getElementCount(); }
    /**
     * A line number out of range is clamped to the first or last line, where the platform throws
     * instead.
     */
    public int getLineStartOffset(int line) {
        Element root = text.getDefaultRootElement();
        return root.getElement(Math.max(0, Math.min(line, root.getElementCount() - 1))).getStartOffset();
    }
    public int getTextLength() { return text.getLength(); }
    public long getModificationStamp() { return stamp.get(); }

    public String getText() {
        try { return text.getText(0, text.getLength()); } catch (BadLocationException e) { throw new IllegalStateException(e); }
    }

    public void setText(CharSequence value) {
        try {
            text.remove(0, text.getLength());
            text.insertString(0, value.toString(), null);
        } catch (BadLocationException e) { throw new IllegalStateException(e); }
    }
}
