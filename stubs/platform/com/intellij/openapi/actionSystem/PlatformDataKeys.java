/*
 * Stand-in for the IntelliJ Platform: data keys of the IDE frame, such as the clicked tool window.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.wm.ToolWindow;

public class PlatformDataKeys extends CommonDataKeys {
    protected PlatformDataKeys() {}
    public static final DataKey<ToolWindow> TOOL_WINDOW = DataKey.create("TOOL_WINDOW");
}
