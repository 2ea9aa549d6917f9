/*
 * Stand-in for the IntelliJ Platform: shows a settings page registered in plugin.xml
 * (applicationConfigurable) in a modal dialog; OK applies a modified page, and a
 * ConfigurationException is shown and keeps the dialog open. Tests answer it through
 * TestDialogManager (kind SETTINGS).
 */
package com.intellij.openapi.options;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TestDialogManager;
import com.intellij.standin.StandInHost;

import java.awt.*;
import java.util.List;

import javax.swing.*;

/**
 * Builds a fresh page through the class's no-argument constructor and shows only that page in its
 * own modal dialog, never calling reset first, whereas the IntelliJ Platform opens its full
 * Settings dialog at the registered page.
 */
public final class ShowSettingsUtil {
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();
    private ShowSettingsUtil() {}
    public static ShowSettingsUtil getInstance() { return INSTANCE; }

    public <T extends Configurable> void showSettingsDialog(Project project, Class<T> type) {
        if (!StandInHost.configurables().containsKey(type.getName())) {
            Logger.getInstance(ShowSettingsUtil.class).warn("settings page not registered: " + type.getName(), null);
            return;
        }
        Configurable configurable;
        try { configurable = type.getDeclaredConstructor().newInstance(); }
        catch (ReflectiveOperationException e) { Logger.getInstance(ShowSettingsUtil.class).warn("cannot create " + type.getName(), e); return; }
        String title = configurable.getDisplayName();
        JComponent component = configurable.createComponent();
        try {
            if (TestDialogManager.answering()) {
                // When answered through TestDialogManager, at most ten OK presses whose apply is
                // refused are tried before the page counts as closed.
                for (int round = 0; round < 10; round++) {
                    if (!Boolean.TRUE.equals(TestDialogManager.ask(TestDialogManager.Kind.SETTINGS, title, null, List.of(component), configurable))) return;
                    if (apply(project, configurable, title)) return;
                }
            } else StandInHost.onEdt(() -> dialog(project, configurable, component, title));
        } finally { configurable.disposeUIResources(); }
    }

    private static boolean apply(Project project, Configurable configurable, String title) {
        try { if (configurable.isModified()) configurable.apply(); return true; }
        catch (ConfigurationException e) { Messages.showErrorDialog(project, e.getMessage(), title); return false; }
    }

    private static void dialog(Project project, Configurable configurable, JComponent component, String title) {
        JDialog dialog = new JDialog(StandInHost.dialogParent(), "设置 — " + title, JDialog.ModalityType.APPLICATION_MODAL);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("确定"), cancel = new JButton("取消"), applyButton = new JButton("应用");
        ok.addActionListener(e -> { if (apply(project, configurable, title)) dialog.dispose(); });
        applyButton.addActionListener(e -> apply(project, configurable, title));
        cancel.addActionListener(e -> dialog.dispose());
        buttons.add(ok); buttons.add(cancel); buttons.add(applyButton);
        dialog.getContentPane().add(new JScrollPane(component), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.setSize(600, 480);
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }
}
