/*
 * Stand-in for the IntelliJ Platform: the project's open text editors, one per file, and the
 * selected one; a change of selection is published on FileEditorManagerListener.FILE_EDITOR_MANAGER.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FileEditorManager implements Disposable {
    private final Project project;
    private final Map<VirtualFile, Editor> editors = new LinkedHashMap<>();
    private Editor selected;

    private FileEditorManager(Project project) { this.project = project; }

    public static FileEditorManager getInstance(Project project) { return project.getService(FileEditorManager.class); }

    public synchronized Editor getSelectedTextEditor() { return selected; }

    /**
     * Opens (or reuses) the file's editor, selects it and, for a line of 0 or more, puts the caret
     * there. Null for a folder or an unreadable file.
     */
    public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        VirtualFile file = descriptor.getFile();
        Editor editor; boolean changed;
        synchronized (this) {
            editor = editors.get(file);
            if (editor == null) {
                Document document = FileDocumentManager.getInstance().getDocument(file);
                if (document == null) return null;
                editor = EditorFactory.getInstance().createEditor(document, project);
                editors.put(file, editor);
            }
            changed = selected != editor;
            selected = editor;
        }
        if (descriptor.getLine() >= 0) {
            Document document = editor.getDocument();
            int line = Math.min(descriptor.getLine(), document.getLineCount() - 1);
            int start = document.getLineStartOffset(line);
            int end = line + 1 < document.getLineCount() ? document.getLineStartOffset(line + 1) - 1 : document.getTextLength();
            editor.getContentComponent().setCaretPosition(Math.min(end, start + Math.max(0, descriptor.getColumn())));
        }
        if (changed) project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
                .selectionChanged(new FileEditorManagerEvent(this));
        if (focusEditor) editor.getContentComponent().requestFocusInWindow();
        return editor;
    }

    @Override public void dispose() {
        synchronized (this) { editors.values().forEach(EditorFactory.getInstance()::releaseEditor); editors.clear(); selected = null; }
    }
}
