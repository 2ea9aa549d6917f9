/*
 * Stand-in for the IntelliJ Platform: creates save dialogs.
 */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;

public final class FileChooserFactory {
    private static final FileChooserFactory INSTANCE = new FileChooserFactory();
    private FileChooserFactory() {}
    public static FileChooserFactory getInstance() { return INSTANCE; }
    /**
     * The project argument is ignored here, unlike the platform.
     */
    public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) { return new FileSaverDialog(descriptor); }
}
