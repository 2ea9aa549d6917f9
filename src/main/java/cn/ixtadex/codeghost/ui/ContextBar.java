/*
 * Two-row context header: a project row with an "@" reference button, and an editor row showing
 * the current file with a button to add the current selection. updateContext() rewrites both rows
 * and hides the editor row when no file is open; the callers' Runnables run only from the buttons
 * and from the optional project action. compactButton() is public so other panels can reuse the
 * same flat toolbar look.
 */
package cn.ixtadex.codeghost.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/** Compact project and editor context rows with reference and add-selection actions. */
public final class ContextBar extends JPanel {
    private final JLabel project = compactLabel();
    private final JLabel file = compactLabel();
    private final JButton reference = new JButton("@");
    private final JButton selection = new JButton();
    /**
     * Kept as a field because updateContext() toggles its visibility.
     */
    private final JPanel editorRow = new JPanel(new BorderLayout(8, 0));

    public ContextBar(Runnable referenceAction, Runnable addSelection) {
        super(new BorderLayout(0, 4));
        setOpaque(false);
        JPanel projectRow = new JPanel(new BorderLayout(8, 0)); projectRow.setOpaque(false);
        JPanel projectActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0)); projectActions.setOpaque(false);
        reference.setToolTipText("引用项目文件或目录（不自动发送）");
        reference.getAccessibleContext().setAccessibleName("引用项目文件或目录");
        reference.addActionListener(event -> referenceAction.run());
        selection.setToolTipText("将编辑器当前选区加入本次对话，不自动发送");
        selection.addActionListener(event -> addSelection.run());
        compactButton(reference); compactButton(selection);
        projectActions.add(reference);
        projectRow.add(project, BorderLayout.CENTER); projectRow.add(projectActions, BorderLayout.EAST);
        editorRow.setOpaque(false); editorRow.add(file, BorderLayout.CENTER); editorRow.add(selection, BorderLayout.EAST);
        add(projectRow, BorderLayout.NORTH); add(editorRow, BorderLayout.CENTER);
    }

    public void updateContext(String projectName, String path, String fileName, String fileToolTip,
                              Icon fileIcon, int selectionLines) {
        // The label shows "@" plus the path when a path is given, otherwise the project name,
        // while the accessible name always uses the project name.
        project.setText(path == null ? projectName : "@" + path); project.setToolTipText(path);
        project.getAccessibleContext().setAccessibleName("当前项目：" + projectName);
        file.setText(fileName == null ? "" : fileName); file.setToolTipText(fileToolTip); file.setIcon(fileIcon);
        // The selection button appears only for a positive count; 12 lines gives the text "添加 12
        // 行", while zero hides it with empty text.
        selection.setVisible(selectionLines > 0); selection.setText(selectionLines > 0 ? "添加 " + selectionLines + " 行" : "");
        selection.getAccessibleContext().setAccessibleName("已选择 " + selectionLines + " 行代码，添加到对话");
        // A null fileName hides the whole editor row, including the selection button.
        editorRow.setVisible(fileName != null); revalidate(); repaint();
    }
    public void setProjectIcon(Icon icon) { project.setIcon(icon); }
    public void setReferenceVisible(boolean visible) { reference.setVisible(visible); }

    /**
     * Makes the project label act like a button: a left click, or Enter while the label has focus,
     * runs the action.
     */
    public void setProjectAction(Runnable projectAction) {
        project.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        project.setFocusable(true);
        project.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) {
                if (event.getButton() == MouseEvent.BUTTON1) projectAction.run();
            }
        });
        project.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "choose-project");
        project.getActionMap().put("choose-project", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) { projectAction.run(); }
        });
    }

    /**
     * Flattens a button with an empty border, no painted border or fill, and rollover on; the
     * client properties request toolbar-button styling and turn off HTML rendering so label text
     * is shown literally.
     */
    public static void compactButton(JButton button) {
        button.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6)); button.setBorderPainted(false);
        button.setContentAreaFilled(false); button.setRolloverEnabled(true);
        button.putClientProperty("JButton.buttonType", "toolBarButton");
        button.putClientProperty("html.disable", Boolean.TRUE);
    }
    private static JLabel compactLabel() {
        // Reports zero minimum width, keeping the preferred height, so layouts may shrink the
        // label below its text width instead of letting long names push the actions off-row.
        JLabel label = new JLabel() { @Override public Dimension getMinimumSize() {
            Dimension preferred = getPreferredSize(); return new Dimension(0, preferred.height); } };
        label.putClientProperty("html.disable", Boolean.TRUE);
        // Uses the muted info foreground only when the look and feel defines one.
        Color muted = UIManager.getColor("Label.infoForeground"); if (muted != null) label.setForeground(muted);
        return label;
    }
}
