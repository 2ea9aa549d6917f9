/*
 * Swing card that shows a pending approval request and sends the user's choice to the callback as
 * "approve", "approve-session" or "reject". It stays hidden until showRequest() fills the
 * description and preview and enables the buttons, and pending() disables the buttons again after
 * a choice.
 */
package cn.ixtadex.codeghost.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/** Approval prompt with allow-once, allow-for-session and reject actions. */
public final class ApprovalCard extends JPanel {
    private final JTextArea description = new JTextArea(2, 0);
    private final JTextArea preview = new JTextArea(4, 0);
    private final JButton once = new JButton("允许一次");
    private final JButton session = new JButton("本会话允许同类修改");
    private final JButton reject = new JButton("拒绝");

    public ApprovalCard(Consumer<String> decision) {
        super(new BorderLayout(0, 8));
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        Color surface = UIManager.getColor("TextField.background");
        if (surface != null) setBackground(surface);
        // Both text areas are read-only, word-wrapping and transparent, so they blend into the
        // card background.
        for (JTextArea area : new JTextArea[]{description, preview}) {
            area.setEditable(false); area.setLineWrap(true); area.setWrapStyleWord(true);
            area.setOpaque(false); area.setBorder(BorderFactory.createEmptyBorder());
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0)); buttons.setOpaque(false);
        once.addActionListener(event -> decision.accept("approve"));
        session.addActionListener(event -> decision.accept("approve-session"));
        reject.addActionListener(event -> decision.accept("reject"));
        session.setToolTipText("仅本项目、当前会话的同种文件操作；命令、删除、预算和强制审批不受影响，重开 IDE 后失效");
        // Shares the compact toolbar styling defined in ContextBar.
        for (JButton button : new JButton[]{once, session, reject}) { ContextBar.compactButton(button); buttons.add(button); }
        JScrollPane scroller = new JScrollPane(preview); scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.setOpaque(false); scroller.getViewport().setOpaque(false);
        add(description, BorderLayout.NORTH); add(scroller, BorderLayout.CENTER); add(buttons, BorderLayout.SOUTH);
        setVisible(false);
    }

    /**
     * Shows the description truncated to 400 characters, with a prefix chosen by
     * requiresIndividual, scrolls the preview back to its top, shows the session button only if
     * allowed, and re-enables every button disabled by pending().
     */
    public void showRequest(String description, String preview, boolean showSessionChoice, boolean requiresIndividual) {
        this.description.setText((requiresIndividual ? "需单独确认 · " : "待确认 · ") + description.substring(0, Math.min(400, description.length())));
        this.preview.setText(preview); this.preview.setCaretPosition(0);
        session.setVisible(showSessionChoice);
        for (JButton button : new JButton[]{once, session, reject}) button.setEnabled(true);
        setVisible(true); revalidate(); repaint();
    }
    /**
     * Disables all three buttons, so further clicks send nothing until the next showRequest().
     */
    public void pending() { for (JButton button : new JButton[]{once, session, reject}) button.setEnabled(false); }
}
