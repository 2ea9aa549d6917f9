/*
 * Stand-in for the IntelliJ Platform: a project's tool windows by id; the host registers those
 * that plugin.xml declares when it opens the project.
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ToolWindowManager {
    private final Project project;
    private final Map<String, ToolWindow> windows = new ConcurrentHashMap<>();
    private ToolWindowManager(Project project) { this.project = project; }

    public static ToolWindowManager getInstance(Project project) { return project.getService(ToolWindowManager.class); }

    public ToolWindow getToolWindow(String id) { return windows.get(id); }
    public List<String> getToolWindowIds() { return List.copyOf(windows.keySet()); }

    public ToolWindow registerToolWindow(String id, ToolWindowFactory factory) {
        return windows.computeIfAbsent(id, key -> {
            ToolWindow window = new ToolWindow(project, key, factory);
            Disposer.register(project, window);
            return window;
        });
    }
}
