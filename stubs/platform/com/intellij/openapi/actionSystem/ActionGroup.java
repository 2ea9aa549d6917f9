/*
 * Stand-in for the IntelliJ Platform: an action whose children are built per event.
 */
package com.intellij.openapi.actionSystem;

public abstract class ActionGroup extends AnAction {
    protected ActionGroup() {}
    public abstract AnAction[] getChildren(AnActionEvent event);
    @Override public void actionPerformed(AnActionEvent event) {}
}
