/*
 * Stand-in for the IntelliJ Platform: a colour with a light and a dark value, picked once from the
 * look and feel's panel background; named colours come from UIManager.
 */
package com.intellij.ui;

import java.awt.Color;

import javax.swing.UIManager;

public class JBColor extends Color {
    public static final Color GRAY = new JBColor(0x808080, 0x808080);
    public static final Color PanelBackground = namedColor("Panel.background", new JBColor(0xf2f2f2, 0x3c3f41));

    public JBColor(int regularRgb, int darkRgb) { super(isBright() ? regularRgb : darkRgb); }

    public static Color namedColor(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }

    public static boolean isBright() {
        Color background = UIManager.getColor("Panel.background");
        return background == null || background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114 >= 128_000;
    }
}
