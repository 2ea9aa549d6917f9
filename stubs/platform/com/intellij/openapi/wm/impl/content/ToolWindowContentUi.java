/*
 * Stand-in for the IntelliJ Platform: the tab strip of tool windows: the data key of the clicked
 * tab label, and the reordering switch (kept as a client property).
 */
package com.intellij.openapi.wm.impl.content;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.wm.ToolWindow;

public final class ToolWindowContentUi {
    private ToolWindowContentUi() {}
    public static final DataKey<BaseLabel> SELECTED_CONTENT_TAB_LABEL = DataKey.create("SELECTED_CONTENT_TAB_LABEL");
    public static void setAllowTabsReordering(ToolWindow toolWindow, boolean allow) { toolWindow.getComponent().putClientProperty("allowTabsReordering", allow); }
}
