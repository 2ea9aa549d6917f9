/*
 * Hosts a caller-owned text area, an optional approval component and a footer on one rounded
 * surface that it paints itself. Everything else is made transparent so only that surface shows,
 * and the surface gains a faint ring while the input has focus. Document and focus listeners keep
 * the input's height and the ring in step with what the user types and where focus is.
 */
package cn.ixtadex.codeghost.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Borderless, focus-aware composer host with one subtle rounded surface. */
public final class CompactComposer extends JPanel {
    private final JTextArea input;

    /**
     * Same as the full constructor, with no approval component.
     */
    public CompactComposer(JTextArea input, JComponent footer) {
        this(input, null, footer);
    }

    public CompactComposer(JTextArea input, JComponent approval, JComponent footer) {
        super(new BorderLayout(0, 5));
        this.input = input; setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(5, 6, 7, 6));
        // Changes the caller's text area in place: three rows, zero columns so width comes from
        // the layout, and word wrap so horizontal scrolling is never needed.
        input.setRows(3); input.setColumns(0); input.setLineWrap(true); input.setWrapStyleWord(true);
        input.setOpaque(false); input.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JScrollPane scroller = new JScrollPane(input,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
            // Clamps the height between three and eight lines plus insets. With a 16-pixel line
            // and the 8+8 border insets, that is 64 to 144 pixels, so a 200-pixel natural height
            // becomes 144 and the vertical scrollbar appears.
            @Override public Dimension getPreferredSize() {
                int lineHeight = input.getFontMetrics(input.getFont()).getHeight();
                int insets = input.getInsets().top + input.getInsets().bottom;
                int minimum = 3 * lineHeight + insets;
                int maximum = 8 * lineHeight + insets;
                int natural = input.getPreferredSize().height;
                return new Dimension(0, Math.max(minimum, Math.min(maximum, natural)));
            }
        };
        scroller.setOpaque(false); scroller.getViewport().setOpaque(false);
        scroller.setBorder(BorderFactory.createEmptyBorder()); scroller.setViewportBorder(null);
        footer.setOpaque(false);
        if (approval != null) { approval.setOpaque(false); add(approval, BorderLayout.NORTH); }
        add(scroller, BorderLayout.CENTER); add(footer, BorderLayout.SOUTH);
        // Repaints on focus changes because paintComponent draws the ring only while the input has
        // focus.
        input.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent event) { repaint(); }
            @Override public void focusLost(FocusEvent event) { repaint(); }
        });
        // Revalidates on every edit so the scroller's preferred height is recomputed and the
        // composer grows or shrinks with the text.
        input.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { revalidate(); }
            @Override public void removeUpdate(DocumentEvent event) { revalidate(); }
            @Override public void changedUpdate(DocumentEvent event) { revalidate(); }
        });
    }

    @Override protected void paintComponent(Graphics graphics) {
        // Draws on a copy of the graphics context, disposed at the end, so the antialiasing hint
        // does not leak to child painting.
        super.paintComponent(graphics); Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Falls back to the panel background when the look and feel defines no text field
        // background.
        Color surface = UIManager.getColor("TextField.background"); g.setColor(surface != null ? surface : getBackground());
        g.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
        if (input.hasFocus()) {
            Color ring = UIManager.getColor("Component.focusColor");
            if (ring == null) ring = UIManager.getColor("textHighlight");
            // The ring is the focus colour at alpha 55 of 255, drawn one pixel inside the bounds
            // so the stroke is not clipped.
            if (ring != null) { g.setColor(new Color(ring.getRed(), ring.getGreen(), ring.getBlue(), 55));
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16); }
        }
        g.dispose();
    }
}
