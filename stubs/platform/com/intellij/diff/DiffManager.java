/*
 * Stand-in for the IntelliJ Platform: shows both texts of a diff side by side in a window; without
 * a display it is recorded through TestDialogManager (kind DIFF).
 */
package com.intellij.diff;

import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TestDialogManager;
import com.intellij.standin.StandInHost;

import java.awt.*;
import java.util.List;

import javax.swing.*;

public final class DiffManager {
    private static final DiffManager INSTANCE = new DiffManager();
    private DiffManager() {}
    public static DiffManager getInstance() { return INSTANCE; }

    public void showDiff(Project project, SimpleDiffRequest request) {
        List<String> texts = request.getContents().stream().map(content -> content.getText()).toList();
        if (TestDialogManager.answering()) { TestDialogManager.ask(TestDialogManager.Kind.DIFF, request.getTitle(), null, texts, request); return; }
        // Shows plain read-only text areas with no change highlighting, unlike the platform's diff
        // viewer.
        SwingUtilities.invokeLater(() -> {
            JDialog dialog = new JDialog(StandInHost.dialogParent(), "差异 — " + request.getTitle());
            JPanel sides = new JPanel(new GridLayout(1, 2, 6, 0));
            for (int i = 0; i < 2; i++) {
                JPanel side = new JPanel(new BorderLayout());
                JTextArea area = new JTextArea(texts.get(i));
                area.setEditable(false); area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
                side.add(new JLabel(request.getContentTitles().get(i)), BorderLayout.NORTH);
                side.add(new JScrollPane(area), BorderLayout.CENTER);
                sides.add(side);
            }
            dialog.getContentPane().add(sides);
            dialog.setSize(900, 600);
            dialog.setLocationRelativeTo(dialog.getOwner());
            dialog.setVisible(true);
        });
    }
}
