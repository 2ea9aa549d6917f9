/*
 * Stand-in for the IntelliJ Platform: finds existing local files as VirtualFiles.
 */
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

public final class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();
    private LocalFileSystem() {}
    public static LocalFileSystem getInstance() { return INSTANCE; }
    public VirtualFile refreshAndFindFileByNioFile(Path path) { return path != null && Files.exists(path) ? new VirtualFile(path) : null; }
}
