/*
 * Stand-in for the IntelliJ Platform: how a tool window shows several tabs.
 */
package com.intellij.openapi.wm;

public enum ToolWindowContentUiType { TABBED, COMBO }
