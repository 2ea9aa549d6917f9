/*
 * Stand-in for the IntelliJ Platform: a refresh after outside changes reloads the open documents
 * under the given files that have no unsaved edits.
 */
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileEditor.FileDocumentManager;

import javax.swing.SwingUtilities;

public final class VfsUtil {
    private VfsUtil() {}
    public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
        Runnable reload = () -> FileDocumentManager.getInstance().reloadFiles(files);
        if (async || !SwingUtilities.isEventDispatchThread()) SwingUtilities.invokeLater(reload); else reload.run();
    }
}
