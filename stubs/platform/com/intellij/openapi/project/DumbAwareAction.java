/*
 * Stand-in for the IntelliJ Platform: an action that may run while indexing; create makes one from
 * a text and a callback.
 */
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.function.Consumer;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
    protected DumbAwareAction() {}
    protected DumbAwareAction(String text) { super(text); }

    public static DumbAwareAction create(String text, Consumer<? super AnActionEvent> performed) {
        return new DumbAwareAction(text) { @Override public void actionPerformed(AnActionEvent event) { performed.accept(event); } };
    }
}
