/*
 * Stand-in for the IntelliJ Platform: what a file chooser may pick (files, folders, several) and
 * how it is titled and rooted.
 */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public class FileChooserDescriptor {
    private final boolean chooseFiles, chooseFolders, chooseMultiple;
    private String title = "选择文件", description = "";
    private List<VirtualFile> roots = List.of();

    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
        this.chooseFiles = chooseFiles; this.chooseFolders = chooseFolders; this.chooseMultiple = chooseMultiple;
    }

    public void setTitle(String title) { this.title = title; }
    public FileChooserDescriptor withTitle(String title) { setTitle(title); return this; }
    public void setDescription(String description) { this.description = description; }
    public void setRoots(VirtualFile... roots) { this.roots = List.of(roots); }
    /** The stand-in's chooser is a JFileChooser, which always offers the file system roots. */
    public void setShowFileSystemRoots(boolean show) {}

    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public List<VirtualFile> getRoots() { return roots; }
    public boolean isChooseFiles() { return chooseFiles; }
    public boolean isChooseFolders() { return chooseFolders; }
    public boolean isChooseMultiple() { return chooseMultiple; }
}
