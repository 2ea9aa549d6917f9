/*
 * Stand-in for the IntelliJ Platform: the project's base folder as a VirtualFile.
 */
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;

public final class ProjectUtil {
    private ProjectUtil() {}
    public static VirtualFile guessProjectDir(Project project) {
        return project.getBasePath() == null ? null : LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Path.of(project.getBasePath()));
    }
}
