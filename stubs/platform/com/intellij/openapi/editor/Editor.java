/*
 * Stand-in for the IntelliJ Platform: a plain text editor (a JTextArea over a Document) in one
 * project; selection changes go to EditorFactory's multicaster.
 */
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.project.Project;

import java.awt.Font;

import javax.swing.JTextArea;

public final class Editor {
    private final Document document;
    private final Project project;
    private final JTextArea area;
    private final SelectionModel selection;
    private volatile boolean disposed;

    Editor(Document document, Project project, EditorEventMulticaster multicaster) {
        this.document = document; this.project = project;
        area = new JTextArea(document.swing());
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        area.setTabSize(4);
        selection = new SelectionModel(this, multicaster);
        area.addCaretListener(event -> selection.caretMoved());
    }

    public boolean isDisposed() { return disposed; }
    public SelectionModel getSelectionModel() { return selection; }
    public Document getDocument() { return document; }
    public Project getProject() { return project; }
    /** The text area that shows and edits the document. */
    public JTextArea getContentComponent() { return area; }
    void release() { disposed = true; }
}
