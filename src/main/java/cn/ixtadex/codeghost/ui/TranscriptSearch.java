/*
 * Provides a hidden search row over a ChatTranscript. Each edit to the query calls find with
 * direction 0, the previous and next buttons call it with -1 and 1, and the string find returns is
 * shown as the match counter. Enter triggers the next button and Esc the close button, so keyboard
 * and mouse share one path. Closing empties the query, which runs find once more through the
 * document listener before the row hides.
 */
package cn.ixtadex.codeghost.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** 只搜索已经加载的对话。 */
public final class TranscriptSearch extends JPanel {

    private final JTextField query = new JTextField();
    private final JLabel matches = new JLabel();

    public TranscriptSearch(ChatTranscript transcript, Icon previousIcon, Icon nextIcon, Icon closeIcon) {
        super(new BorderLayout(6, 0));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(4, 4, 6, 4));
        query.setBorder(BorderFactory.createEmptyBorder(5, 7, 5, 7));
        query.setToolTipText("搜索已加载的对话 · Enter 下一处 · Esc 关闭");
        query.getAccessibleContext().setAccessibleName("搜索已加载的对话");
        // Keeps the counter string returned by find from being rendered as HTML.
        matches.putClientProperty("html.disable", Boolean.TRUE);

        var counter = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        counter.setOpaque(false);
        counter.add(matches);
        var previous = button(previousIcon, "上一处");
        var next = button(nextIcon, "下一处");
        var close = button(closeIcon, "关闭搜索");
        previous.addActionListener(event -> matches.setText(transcript.find(query.getText(), -1)));
        next.addActionListener(event -> matches.setText(transcript.find(query.getText(), 1)));
        close.addActionListener(event -> {
            query.setText("");
            setVisible(false);
        });
        counter.add(previous);
        counter.add(next);
        counter.add(close);

        add(query, BorderLayout.CENTER);
        add(counter, BorderLayout.EAST);
        // Fires on every insertion or removal, so the search reruns on each keystroke rather than
        // waiting for Enter.
        query.getDocument().addDocumentListener(new DocumentListener() {
            private void update() {
                matches.setText(transcript.find(query.getText(), 0));
            }

            @Override
            public void insertUpdate(DocumentEvent event) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                update();
            }
        });
        // doClick reuses the button's listener instead of duplicating the find call.
        query.addActionListener(event -> next.doClick());
        query.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "dismiss-search");
        query.getActionMap().put("dismiss-search", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                close.doClick();
            }
        });
        setVisible(false);
    }

    /**
     * Focus is requested after showing, since a hidden field cannot take focus. selectAll lets
     * typing replace the previous query.
     */
    public void open() {
        setVisible(true);
        revalidate();
        query.requestFocusInWindow();
        query.selectAll();
    }

    private static JButton button(Icon icon, String tip) {
        var result = new JButton(icon);
        ContextBar.compactButton(result);
        result.setToolTipText(tip);
        result.getAccessibleContext().setAccessibleName(tip);
        return result;
    }
}
