/*
 * Stand-in for the IntelliJ Platform: UI sizes (no HiDPI scaling here: scale(n) is n) and empty borders.
 */
package com.intellij.util.ui;

import java.awt.Dimension;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class JBUI {
    private JBUI() {}
    /**
     * The value comes back unchanged, whereas the platform's JBUI.scale multiplies it by the IDE's
     * scale factor.
     */
    public static int scale(int value) { return value; }
    public static Dimension size(int width, int height) { return new Dimension(width, height); }

    public static final class Borders {
        private Borders() {}
        public static Border empty(int offsets) { return empty(offsets, offsets, offsets, offsets); }
        public static Border empty(int topAndBottom, int leftAndRight) { return empty(topAndBottom, leftAndRight, topAndBottom, leftAndRight); }
        public static Border empty(int top, int left, int bottom, int right) { return new EmptyBorder(top, left, bottom, right); }
        public static Border emptyLeft(int offset) { return empty(0, offset, 0, 0); }
        public static Border emptyTop(int offset) { return empty(offset, 0, 0, 0); }
    }
}
