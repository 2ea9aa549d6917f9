/*
 * Stand-in for the IntelliJ Platform: one invocation of an action: the project, the data keys the
 * place supplies (editor, tool window, tab label...) and a presentation copied from the action.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.util.Map;

public final class AnActionEvent {
    private final Project project;
    private final Map<? extends DataKey<?>, ?> data;
    private final Presentation presentation;

    public AnActionEvent(Project project, Map<? extends DataKey<?>, ?> data, Presentation presentation) {
        this.project = project; this.data = Map.copyOf(data); this.presentation = presentation;
    }

    /** The event for running {@code action}: its presentation starts as a copy of the template. */
    public static AnActionEvent createEvent(AnAction action, Project project, Map<? extends DataKey<?>, ?> data) {
        return new AnActionEvent(project, data, action.getTemplatePresentation().clone());
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataKey<T> key) { return (T) data.get(key); }
    public Project getProject() { return project; }
    public Presentation getPresentation() { return presentation; }
}
