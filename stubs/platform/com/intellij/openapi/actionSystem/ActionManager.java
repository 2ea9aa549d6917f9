/*
 * Stand-in for the IntelliJ Platform: the registry of actions by id. It holds the actions and groups
 * that plugin.xml declares, the EditorPopupMenu and ToolWindowContextMenu groups, and "OpenFile".
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.standin.StandInHost;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

public final class ActionManager {
    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

    private ActionManager() {
        registerAction("EditorPopupMenu", new DefaultActionGroup());
        registerAction("ToolWindowContextMenu", new DefaultActionGroup());
        registerAction("OpenFile", DumbAwareAction.create("打开文件…", event -> openFile(event.getProject())));
        StandInHost.registerActions(this);
    }

    public static ActionManager getInstance() { return ApplicationManager.getApplication().getService(ActionManager.class); }

    public AnAction getAction(String id) { return actions.get(id); }
    /**
     * A repeated id silently replaces the action; the platform reports it as an error.
     */
    public void registerAction(String id, AnAction action) { actions.put(id, action); }

    /** Runs update and then, when enabled, actionPerformed; the project is the one shown around the component. */
    public void tryToExecute(AnAction action, InputEvent inputEvent, Component contextComponent, String place, boolean now) {
        // Data context is empty here; the platform builds it from the component.
        AnActionEvent event = AnActionEvent.createEvent(action, StandInHost.projectFor(contextComponent), Map.of());
        Runnable run = () -> { action.update(event); if (event.getPresentation().isEnabled()) action.actionPerformed(event); };
        if (now) StandInHost.onEdt(run); else SwingUtilities.invokeLater(run);
    }

    private static void openFile(Project project) {
        if (project == null) return;
        var descriptor = new FileChooserDescriptor(true, false, false, false, false, true);
        descriptor.setTitle("打开文件");
        FileChooser.chooseFiles(descriptor, project, ProjectUtil.guessProjectDir(project), files -> files.stream()
                .filter(file -> !file.isDirectory()).forEach(file -> new OpenFileDescriptor(project, file, 0, 0).navigate(true)));
    }
}
