/*
 * Stand-in for the IntelliJ Platform: the grey hint painted in an empty component.
 */
package com.intellij.util.ui;

import java.awt.*;

import javax.swing.JComponent;

public class StatusText {
    private final JComponent owner;
    private String text = "";
    public StatusText(JComponent owner) { this.owner = owner; }
    public StatusText setText(String text) { this.text = text == null ? "" : text; owner.repaint(); return this; }

    public void paint(Graphics g) {
        if (text.isEmpty()) return;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The hint is always plain Color.GRAY here, while the platform class takes its grey
            // from the current theme.
            g2.setColor(Color.GRAY);
            g2.setFont(owner.getFont());
            Insets insets = owner.getInsets();
            g2.drawString(text, insets.left + 2, insets.top + g2.getFontMetrics().getAscent());
        } finally { g2.dispose(); }
    }
}
