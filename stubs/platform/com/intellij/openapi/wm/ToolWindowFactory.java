/*
 * Stand-in for the IntelliJ Platform: fills a tool window (plugin.xml's toolWindow factoryClass)
 * the first time its content manager is needed.
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);
}
