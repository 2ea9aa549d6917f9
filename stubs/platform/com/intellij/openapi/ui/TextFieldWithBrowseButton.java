/*
 * Stand-in for the IntelliJ Platform: a text field with a "…" button that picks a path through
 * FileChooser.
 */
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.swing.*;

/**
 * The browse button opens FileChooser at the typed path only when that path names an existing
 * file, and a blank or malformed path opens it with nothing preselected.
 */
public class TextFieldWithBrowseButton extends JPanel implements Disposable {
    private final JTextField field = new JTextField();
    private final JButton button = new JButton("…");

    public TextFieldWithBrowseButton() {
        super(new BorderLayout(4, 0));
        add(field, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    public void addBrowseFolderListener(Project project, FileChooserDescriptor descriptor) {
        button.addActionListener(event -> {
            VirtualFile current = null;
            try { if (!getText().isBlank()) current = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Path.of(getText().trim())); }
            catch (InvalidPathException ignored) { }
            VirtualFile chosen = FileChooser.chooseFile(descriptor, project, current);
            if (chosen != null) setText(chosen.toNioPath().toString());
        });
    }

    public String getText() { return field.getText(); }
    public void setText(String text) { field.setText(text); }
    public JButton getButton() { return button; }
    @Override public void dispose() {}
}
