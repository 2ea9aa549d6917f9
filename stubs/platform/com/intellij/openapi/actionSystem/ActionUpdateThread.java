/*
 * Stand-in for the IntelliJ Platform: the thread an action's update runs on.
 */
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread { BGT, EDT }
