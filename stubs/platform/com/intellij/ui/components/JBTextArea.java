/*
 * Stand-in for the IntelliJ Platform: a JTextArea that paints its empty text while it holds no text.
 */
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import java.awt.Graphics;

import javax.swing.JTextArea;

public class JBTextArea extends JTextArea {
    private final StatusText emptyText = new StatusText(this);
    public JBTextArea(int rows, int columns) { super(rows, columns); }
    public StatusText getEmptyText() { return emptyText; }
    @Override protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getDocument().getLength() == 0) emptyText.paint(g);
    }
}
