/*
 * Stand-in for the IntelliJ Platform: a list chooser shown under a component; a click or Enter
 * picks an item. Answered through TestDialogManager (kind POPUP) when there is no display.
 */
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ui.TestDialogManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.*;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.*;

/**
 * With an answerer set or no display, the choice comes from TestDialogManager: an Integer is read
 * as an index and any other answer as an item, and an answer that matches neither picks nothing.
 * Otherwise a Swing popup menu lists the items.
 */
public final class JBPopup {
    private final String title;
    private final List<?> items;
    private final JList<?> list;
    private final IntConsumer chosen;

    JBPopup(String title, List<?> items, JList<?> list, IntConsumer chosen) { this.title = title; this.items = items; this.list = list; this.chosen = chosen; }

    public void showUnderneathOf(Component anchor) {
        if (TestDialogManager.answering()) {
            Object answer = TestDialogManager.ask(TestDialogManager.Kind.POPUP, title, null, items, null);
            int index = answer instanceof Integer i ? i : items.indexOf(answer);
            if (answer != null && index >= 0 && index < items.size()) chosen.accept(index);
            return;
        }
        if (anchor == null || !anchor.isShowing()) { Logger.getInstance(JBPopup.class).warn("popup anchor is not showing", null); return; }
        JPopupMenu popup = new JPopupMenu();
        popup.setLayout(new BorderLayout());
        JLabel header = new JLabel(title);
        header.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        popup.add(header, BorderLayout.NORTH);
        list.setVisibleRowCount(Math.min(12, Math.max(1, items.size())));
        popup.add(new JScrollPane(list), BorderLayout.CENTER);
        Runnable pick = () -> { int index = list.getSelectedIndex(); popup.setVisible(false); if (index >= 0) chosen.accept(index); };
        list.addMouseListener(new MouseAdapter() { @Override public void mouseClicked(MouseEvent e) { if (e.getButton() == MouseEvent.BUTTON1) pick.run(); } });
        list.addKeyListener(new KeyAdapter() { @Override public void keyPressed(KeyEvent e) { if (e.getKeyCode() == KeyEvent.VK_ENTER) pick.run(); } });
        popup.show(anchor, 0, anchor.getHeight());
        list.requestFocusInWindow();
    }
}
