/*
 * Stand-in for the IntelliJ Platform: makes diff contents from text.
 */
package com.intellij.diff;

import com.intellij.diff.contents.DiffContent;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

public final class DiffContentFactory {
    private static final DiffContentFactory INSTANCE = new DiffContentFactory();
    private DiffContentFactory() {}
    public static DiffContentFactory getInstance() { return INSTANCE; }
    /**
     * Keeps only text; project and type ignored.
     */
    public DiffContent create(Project project, String text, FileType type) { return new DiffContent(text); }
}
