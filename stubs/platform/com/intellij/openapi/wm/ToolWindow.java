/*
 * Stand-in for the IntelliJ Platform: a tool window of a project: a titled panel around its
 * ContentManager, whose content the factory creates on first use.
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.ContentManager;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.*;

public final class ToolWindow implements Disposable {
    private final Project project;
    private final String id;
    private final ToolWindowFactory factory;
    private final JPanel component = new JPanel(new BorderLayout());
    private ContentManager contentManager;
    private volatile boolean disposed;

    ToolWindow(Project project, String id, ToolWindowFactory factory) {
        this.project = project; this.id = id; this.factory = factory;
        JLabel title = new JLabel(id);
        title.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        component.add(title, BorderLayout.NORTH);
    }

    public String getId() { return id; }
    /** The panel that shows the tool window in the frame. */
    public JComponent getComponent() { return component; }

    public synchronized ContentManager getContentManager() {
        if (contentManager == null) {
            contentManager = new ContentManager();
            Disposer.register(this, contentManager);
            component.add(contentManager.getComponent(), BorderLayout.CENTER);
            try { factory.createToolWindowContent(project, this); }
            catch (RuntimeException e) { Logger.getInstance(ToolWindow.class).warn("tool window " + id + " failed to create its content", e); }
        }
        return contentManager;
    }

    public synchronized ContentManager getContentManagerIfCreated() { return contentManager; }

    /** Tabs are always shown tabbed here; the runnable runs at once. */
    public void setContentUiType(ToolWindowContentUiType type, Runnable runnable) { if (runnable != null) runnable.run(); }
    /** The frame always shows its tool windows, empty or not. */
    public void setToHideOnEmptyContent(boolean hide) {}
    /** The stand-in's title bar has no action buttons. */
    public void setTitleActions(List<? extends AnAction> actions) {}
    public boolean isDisposed() { return disposed; }

    public void show() { component.setVisible(true); }

    /** Shows the window, then runs the runnable on the event thread (at once when already there). */
    public void activate(Runnable runnable) {
        show();
        if (runnable == null) return;
        if (SwingUtilities.isEventDispatchThread()) runnable.run(); else SwingUtilities.invokeLater(runnable);
    }

    @Override public void dispose() { disposed = true; }
}
