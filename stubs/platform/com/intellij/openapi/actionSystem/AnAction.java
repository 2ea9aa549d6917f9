/*
 * Stand-in for the IntelliJ Platform: an action with a template presentation (its menu text), an
 * update step that decides visibility, and actionPerformed.
 */
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    public static final AnAction[] EMPTY_ARRAY = new AnAction[0];
    private final Presentation template = new Presentation();

    protected AnAction() {}
    protected AnAction(String text) { template.setText(text); }

    public final Presentation getTemplatePresentation() { return template; }
    public void update(AnActionEvent event) {}
    public abstract void actionPerformed(AnActionEvent event);
    public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }
}
