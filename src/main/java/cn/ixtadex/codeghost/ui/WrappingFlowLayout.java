/*
 * Makes FlowLayout report a size that allows for wrapping, by simulating the same left-to-right
 * row filling against the container's current width. Preferred and minimum sizes are equal, so a
 * parent sizes the container tall enough for every row.
 */
package cn.ixtadex.codeghost.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/** 会在可用宽度内换行的流式布局。 */
public final class WrappingFlowLayout extends FlowLayout {

    public WrappingFlowLayout(int gap) {
        super(LEFT, gap, gap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return measure(target);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return measure(target);
    }

    private Dimension measure(Container target) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            // Before the container has a width, maxWidth is treated as unlimited, so every child
            // is measured on one row.
            var maxWidth = target.getWidth() - insets.left - insets.right - getHgap() * 2;
            if (maxWidth <= 0) {
                maxWidth = Integer.MAX_VALUE;
            }
            var rowWidth = 0;
            var rowHeight = 0;
            var width = 0;
            var height = 0;
            for (Component child : target.getComponents()) {
                if (!child.isVisible()) {
                    continue;
                }
                var size = child.getPreferredSize();
                var nextWidth = rowWidth == 0 ? size.width : rowWidth + getHgap() + size.width;
                // A child wider than the available space still starts a row of its own rather than
                // leaving an empty row.
                if (nextWidth > maxWidth && rowWidth > 0) {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + getVgap();
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth == 0 ? 0 : getHgap()) + size.width;
                rowHeight = Math.max(rowHeight, size.height);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight;
            // Adds the horizontal and vertical gaps on both sides, matching the margin FlowLayout
            // leaves around its rows. With gap 2, one 50x16 child and no insets, the result is
            // 54x20.
            return new Dimension(width + insets.left + insets.right + getHgap() * 2,
                    height + insets.top + insets.bottom + getVgap() * 2);
        }
    }
}
