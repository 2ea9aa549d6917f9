/*
 * Stand-in for the IntelliJ Platform: creates documents and editors and holds the event
 * multicaster that reports selection changes in every editor.
 */
package com.intellij.openapi.editor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.project.Project;

public final class EditorFactory {
    private final EditorEventMulticaster multicaster = new EditorEventMulticaster();
    private EditorFactory() {}

    public static EditorFactory getInstance() { return ApplicationManager.getApplication().getService(EditorFactory.class); }
    public EditorEventMulticaster getEventMulticaster() { return multicaster; }
    public Document createDocument(CharSequence text) { return new Document(text); }
    public Editor createEditor(Document document, Project project) { return new Editor(document, project, multicaster); }
    public void releaseEditor(Editor editor) { editor.release(); }
}
