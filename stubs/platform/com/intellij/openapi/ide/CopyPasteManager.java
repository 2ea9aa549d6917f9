/*
 * Stand-in for the IntelliJ Platform: copies to the system clipboard; without a display it keeps the
 * contents in memory, where getContents reads them back.
 */
package com.intellij.openapi.ide;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public final class CopyPasteManager {
    private static final CopyPasteManager INSTANCE = new CopyPasteManager();
    private volatile Transferable contents;
    private CopyPasteManager() {}

    public static CopyPasteManager getInstance() { return INSTANCE; }

    public void setContents(Transferable content) {
        contents = content;
        if (!GraphicsEnvironment.isHeadless()) {
            try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null); } catch (IllegalStateException ignored) { }
        }
    }

    /** The clipboard contents in the given flavor (e.g. DataFlavor.stringFlavor), or null. */
    @SuppressWarnings("unchecked")
    public <T> T getContents(DataFlavor flavor) {
        Transferable current = contents;
        if (!GraphicsEnvironment.isHeadless()) {
            try { current = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null); } catch (IllegalStateException ignored) { }
        }
        try { return current != null && current.isDataFlavorSupported(flavor) ? (T) current.getTransferData(flavor) : null; }
        catch (Exception e) { return null; }
    }
}
