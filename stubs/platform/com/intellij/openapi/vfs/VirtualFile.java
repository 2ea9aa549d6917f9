/*
 * Stand-in for the IntelliJ Platform: a local file or folder, over a java.nio path (no caching).
 */
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public final class VirtualFile {
    private final Path path;
    VirtualFile(Path path) { this.path = path.toAbsolutePath().normalize(); }

    public String getPath() { return path.toString().replace(File.separatorChar, '/'); }
    public String getName() { return path.getFileName() == null ? path.toString() : path.getFileName().toString(); }
    public boolean isDirectory() { return Files.isDirectory(path); }
    /**
     * Always true in this stub; in the platform, files of other file systems, such as archive
     * entries, give false.
     */
    public boolean isInLocalFileSystem() { return true; }
    public FileType getFileType() { return FileTypeManager.getInstance().getFileTypeByFileName(getName()); }
    public Path toNioPath() { return path; }

    @Override public boolean equals(Object other) { return other instanceof VirtualFile file && file.path.equals(path); }
    @Override public int hashCode() { return path.hashCode(); }
    @Override public String toString() { return "file://" + getPath(); }
}
