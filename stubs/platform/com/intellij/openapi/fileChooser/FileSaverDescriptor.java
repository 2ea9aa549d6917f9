/*
 * Stand-in for the IntelliJ Platform: the title and allowed extensions of a save dialog.
 */
package com.intellij.openapi.fileChooser;

import java.util.List;

public final class FileSaverDescriptor {
    private final String title;
    private final List<String> extensions;
    public FileSaverDescriptor(String title, String description, String... extensions) {
        this.title = title; this.extensions = List.of(extensions);
    }
    public String getTitle() { return title; }
    public List<String> getFileExtensions() { return extensions; }
}
