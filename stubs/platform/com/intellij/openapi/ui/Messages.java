/*
 * Stand-in for the IntelliJ Platform: yes/no, input and information dialogs as JOptionPanes, or
 * answered through TestDialogManager.
 */
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import com.intellij.standin.StandInHost;

import java.util.Arrays;
import java.util.List;

import javax.swing.*;

/**
 * With no answerer set and no display, a yes/no question returns NO and an input dialog returns
 * null, because ask then gives null.
 */
public final class Messages {
    private Messages() {}
    public static final int YES = 0, NO = 1;

    public static Icon getQuestionIcon() { return UIManager.getIcon("OptionPane.questionIcon"); }

    public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
        return showYesNoDialog(project, message, title, "是", "否", icon);
    }

    public static int showYesNoDialog(Project project, String message, String title, String yesText, String noText, Icon icon) {
        if (TestDialogManager.answering()) {
            Object answer = TestDialogManager.ask(TestDialogManager.Kind.YES_NO, title, message, List.of(yesText, noText), null);
            return Integer.valueOf(YES).equals(answer) || Boolean.TRUE.equals(answer) || yesText.equals(answer) ? YES : NO;
        }
        return StandInHost.computeOnEdt(() -> JOptionPane.showOptionDialog(StandInHost.dialogParent(), message, title,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon, new Object[]{yesText, noText}, yesText) == 0 ? YES : NO);
    }

    /** Null when cancelled; text the validator refuses counts as cancelled. */
    public static String showInputDialog(Project project, String message, String title, Icon icon, String initialValue, InputValidator validator) {
        // Text the validator refuses comes back as null once the dialog closes, whereas the
        // IntelliJ Platform keeps OK disabled until the validator accepts the text.
        if (TestDialogManager.answering()) {
            Object answer = TestDialogManager.ask(TestDialogManager.Kind.INPUT, title, message, Arrays.asList(), initialValue);
            return answer instanceof String text && (validator == null || validator.checkInput(text)) ? text : null;
        }
        return StandInHost.computeOnEdt(() -> JOptionPane.showInputDialog(StandInHost.dialogParent(), message, title, JOptionPane.QUESTION_MESSAGE, icon, null, initialValue)
                instanceof String text && (validator == null || validator.checkInput(text)) ? text : null);
    }

    public static void showInfoMessage(Project project, String message, String title) {
        if (TestDialogManager.answering()) { TestDialogManager.ask(TestDialogManager.Kind.MESSAGE, title, message, List.of(), "info"); return; }
        StandInHost.onEdt(() -> JOptionPane.showMessageDialog(StandInHost.dialogParent(), message, title, JOptionPane.INFORMATION_MESSAGE));
    }

    /** Used by the stand-in itself (settings page errors). */
    public static void showErrorDialog(Project project, String message, String title) {
        if (TestDialogManager.answering()) { TestDialogManager.ask(TestDialogManager.Kind.MESSAGE, title, message, List.of(), "error"); return; }
        StandInHost.onEdt(() -> JOptionPane.showMessageDialog(StandInHost.dialogParent(), message, title, JOptionPane.ERROR_MESSAGE));
    }
}
