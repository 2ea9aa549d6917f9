/*
 * Stand-in for the IntelliJ Platform: a file chosen in a save dialog, which may not exist yet.
 */
package com.intellij.openapi.vfs;

import java.io.File;

public final class VirtualFileWrapper {
    private final File file;
    public VirtualFileWrapper(File file) { this.file = file; }
    public File getFile() { return file; }
}
