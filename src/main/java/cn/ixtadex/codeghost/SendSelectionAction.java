/*
 * Editor action that hands the current selection to the CodeGhost tool window. update shows and
 * enables the action only when there is a project, an editor and a non-empty selection, and runs
 * on a background thread. actionPerformed activates the window; once it is active, it passes the
 * editor to the panel stored under CodeGhostPanel.KEY, and does nothing if the window or panel is
 * absent.
 */
package cn.ixtadex.codeghost;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.wm.ToolWindowManager;

import org.jetbrains.annotations.NotNull;

public final class SendSelectionAction extends DumbAwareAction {
    @Override public void actionPerformed(@NotNull AnActionEvent event) {
        var project = event.getProject();
        var editor = event.getData(CommonDataKeys.EDITOR);
        if (project == null || editor == null) return;
        var window = ToolWindowManager.getInstance(project).getToolWindow("CodeGhost");
        if (window != null) window.activate(() -> {
            var panel = project.getUserData(CodeGhostPanel.KEY);
            if (panel != null) panel.addSelection(editor);
        });
    }
    @Override public void update(@NotNull AnActionEvent event) {
        var editor = event.getData(CommonDataKeys.EDITOR);
        event.getPresentation().setEnabledAndVisible(event.getProject() != null && editor != null && editor.getSelectionModel().hasSelection());
    }
    @Override public @NotNull ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }
}
