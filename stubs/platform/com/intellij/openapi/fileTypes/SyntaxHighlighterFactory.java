/*
 * Stand-in for the IntelliJ Platform: there are no language highlighters here, so every answer is null.
 */
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class SyntaxHighlighterFactory {
    private SyntaxHighlighterFactory() {}
    public static SyntaxHighlighter getSyntaxHighlighter(FileType fileType, Project project, VirtualFile file) { return null; }
}
