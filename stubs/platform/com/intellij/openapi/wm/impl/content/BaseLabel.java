/*
 * Stand-in for the IntelliJ Platform: a label in a tool window's tab strip.
 */
package com.intellij.openapi.wm.impl.content;

import javax.swing.JLabel;

public class BaseLabel extends JLabel {
    public BaseLabel(String text) { super(text); }
}
