/*
 * Stand-in for the IntelliJ Platform: a save dialog (JFileChooser, or TestDialogManager kind
 * SAVE_FILE); a chosen name without an extension gets the descriptor's first one.
 */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.ui.TestDialogManager;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.standin.StandInHost;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JFileChooser;

public final class FileSaverDialog {
    private final FileSaverDescriptor descriptor;
    FileSaverDialog(FileSaverDescriptor descriptor) { this.descriptor = descriptor; }

    /** Null when cancelled. */
    public VirtualFileWrapper save(Path baseDir, String fileName) {
        File file;
        if (TestDialogManager.answering()) {
            Object answer = TestDialogManager.ask(TestDialogManager.Kind.SAVE_FILE, descriptor.getTitle(), fileName, Arrays.asList(baseDir), descriptor);
            file = answer instanceof Path p ? p.toFile() : answer instanceof File f ? f : answer instanceof String s ? new File(s) : null;
        } else {
            file = StandInHost.computeOnEdt(() -> {
                JFileChooser chooser = new JFileChooser(baseDir == null ? null : baseDir.toFile());
                chooser.setDialogTitle(descriptor.getTitle());
                if (fileName != null) chooser.setSelectedFile(new File(baseDir == null ? null : baseDir.toFile(), fileName));
                // JFileChooser saves over an existing file without asking, while the platform's
                // save dialog asks first to confirm overwriting it.
                return chooser.showSaveDialog(StandInHost.dialogParent()) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
            });
        }
        if (file == null) return null;
        if (!descriptor.getFileExtensions().isEmpty() && !file.getName().contains("."))
            file = new File(file.getParentFile(), file.getName() + "." + descriptor.getFileExtensions().getFirst());
        return new VirtualFileWrapper(file.getAbsoluteFile());
    }
}
