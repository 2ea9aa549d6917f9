/*
 * Stand-in for the IntelliJ Platform: one tab of a tool window: a component, a display name, a
 * closeable flag, user data, and a disposer that is disposed when the tab is removed for good.
 */
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;

import javax.swing.JComponent;

public final class Content extends UserDataHolderBase {
    public static final Key<Boolean> TEMPORARY_REMOVED_KEY = Key.create("TEMPORARY_REMOVED_KEY");
    private JComponent component;
    private String displayName;
    private boolean closeable = true;
    private Disposable disposer;
    private ContentManager manager;

    Content(JComponent component, String displayName) { this.component = component; this.displayName = displayName; }

    public JComponent getComponent() { return component; }
    public void setComponent(JComponent component) { this.component = component; changed(); }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; changed(); }
    public boolean isCloseable() { return closeable; }
    public void setCloseable(boolean closeable) { this.closeable = closeable; changed(); }
    public void setDisposer(Disposable disposer) { this.disposer = disposer; }

    void setManager(ContentManager manager) { this.manager = manager; }
    void release() { if (disposer != null) Disposer.dispose(disposer); }
    private void changed() { if (manager != null) manager.refresh(this); }
}
