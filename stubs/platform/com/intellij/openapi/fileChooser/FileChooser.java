/*
 * Stand-in for the IntelliJ Platform: picks files with a JFileChooser, or through TestDialogManager
 * (kind CHOOSE_FILES) when there is no display.
 */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TestDialogManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.standin.StandInHost;

import java.io.File;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Consumer;

import javax.swing.JFileChooser;

public final class FileChooser {
    private FileChooser() {}

    /** The callback runs only when something was chosen. */
    public static void chooseFiles(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect, Consumer<? super List<VirtualFile>> callback) {
        List<VirtualFile> files = choose(descriptor, toSelect);
        if (!files.isEmpty()) callback.accept(files);
    }

    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        List<VirtualFile> files = choose(descriptor, toSelect);
        return files.isEmpty() ? null : files.getFirst();
    }

    private static List<VirtualFile> choose(FileChooserDescriptor descriptor, VirtualFile toSelect) {
        if (TestDialogManager.answering())
            return files(TestDialogManager.ask(TestDialogManager.Kind.CHOOSE_FILES, descriptor.getTitle(), descriptor.getDescription(), Arrays.asList(toSelect), descriptor));
        return StandInHost.computeOnEdt(() -> {
            JFileChooser chooser = new JFileChooser();
            // Only the title reaches the Swing chooser, so the descriptor's description is never
            // shown, unlike the platform's chooser, which displays it.
            chooser.setDialogTitle(descriptor.getTitle());
            chooser.setFileSelectionMode(descriptor.isChooseFiles() && descriptor.isChooseFolders() ? JFileChooser.FILES_AND_DIRECTORIES
                    : descriptor.isChooseFolders() ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(descriptor.isChooseMultiple());
            VirtualFile start = toSelect != null ? toSelect : descriptor.getRoots().isEmpty() ? null : descriptor.getRoots().getFirst();
            if (start != null) {
                if (start.isDirectory() && !descriptor.isChooseFolders()) chooser.setCurrentDirectory(start.toNioPath().toFile());
                else chooser.setSelectedFile(start.toNioPath().toFile());
            }
            if (chooser.showOpenDialog(StandInHost.dialogParent()) != JFileChooser.APPROVE_OPTION) return List.of();
            return files(descriptor.isChooseMultiple() ? Arrays.asList(chooser.getSelectedFiles()) : chooser.getSelectedFile());
        });
    }

    /** Turns an answer (VirtualFile, Path, File, String or a collection of these) into existing files. */
    static List<VirtualFile> files(Object answer) {
        List<VirtualFile> result = new ArrayList<>();
        for (Object item : answer instanceof Collection<?> many ? many : answer == null ? List.of() : List.of(answer)) {
            Path path = item instanceof VirtualFile file ? file.toNioPath() : item instanceof Path p ? p
                    : item instanceof File f ? f.toPath() : item instanceof String s ? Path.of(s) : null;
            result.add(path == null ? null : LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path.toAbsolutePath()));
        }
        return result.stream().filter(Objects::nonNull).toList();
    }
}
