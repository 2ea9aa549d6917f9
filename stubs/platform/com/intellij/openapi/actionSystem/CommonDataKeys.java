/*
 * Stand-in for the IntelliJ Platform: data keys shared by every action.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.editor.Editor;

public class CommonDataKeys {
    protected CommonDataKeys() {}
    public static final DataKey<Editor> EDITOR = DataKey.create("editor");
}
