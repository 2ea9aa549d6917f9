/*
 * Stand-in for the IntelliJ Platform: a group with a fixed list of children; the host uses it for
 * the EditorPopupMenu and ToolWindowContextMenu groups that plugin.xml adds to.
 */
package com.intellij.openapi.actionSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> children = new CopyOnWriteArrayList<>();
    public void add(AnAction action) { children.add(action); }
    @Override public AnAction[] getChildren(AnActionEvent event) { return children.toArray(EMPTY_ARRAY); }
}
