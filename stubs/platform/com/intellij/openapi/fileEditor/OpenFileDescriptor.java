/*
 * Stand-in for the IntelliJ Platform: a place in a file (0-based line and column, -1 = keep the
 * caret) that navigate opens in the project's editor.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class OpenFileDescriptor {
    private final Project project;
    private final VirtualFile file;
    private final int line, column;

    public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
        this.project = project; this.file = file; this.line = line; this.column = column;
    }
    public OpenFileDescriptor(Project project, VirtualFile file) { this(project, file, -1, -1); }

    public VirtualFile getFile() { return file; }
    public int getLine() { return line; }
    public int getColumn() { return column; }
    public void navigate(boolean requestFocus) { FileEditorManager.getInstance(project).openTextEditor(this, requestFocus); }
}
