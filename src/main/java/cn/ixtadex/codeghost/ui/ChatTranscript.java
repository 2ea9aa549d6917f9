/*
 * Keeps a scrolling Swing list of chat rows: user turns, streamed assistant markdown, a thinking
 * summary, tool steps, subagent status and notices. Callers drive it in turn order. beginTurn adds
 * the user row, and appendText or replaceText grow one assistant row. activity and tool open and
 * close tool steps, subagent updates rows keyed by id, and finish settles anything still pending.
 * The streaming and thinking fields point at the rows being updated, and starting another kind of
 * row clears them. Every added row passes through trim, which caps the list at 400 rows and 200000
 * characters and counts what it drops in omitted.
 */
package cn.ixtadex.codeghost.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;

/** One bounded, selectable, collapsible transcript for chat and execution records. */
public final class ChatTranscript extends JPanel implements Scrollable {

    /**
     * History input. A role outside the accepted set is shown as a notice, and truncated adds a
     * meta line under the row.
     */
    public record Message(String role, String text, boolean truncated) {}

    /**
     * Decides the marker drawn on a row's rail: a check for SUCCESS, a cross for FAILURE, a
     * spinning arc for ACTIVE, and a small ring otherwise.
     */
    private enum StepState { IDLE, ACTIVE, SUCCESS, FAILURE, INTERRUPTED }
    /**
     * Rows in display order, kept in step with this panel's children because add, trim and history
     * change both together.
     */
    private final ArrayList<Entry> entries = new ArrayList<>();
    /**
     * copy, edit and retry receive a row's source text. edit and retry are called only while not
     * running.
     */
    private final Consumer<String> copy;
    private final Consumer<String> edit;
    private final Consumer<String> retry;
    private final MarkdownRenderer.Highlighter highlighter;
    /**
     * The assistant row that appendText and replaceText extend; null means the next text opens a
     * new row.
     */
    private Entry streaming;
    /**
     * The thinking row being updated; completeThinking releases it before any text, tool step or
     * finish.
     */
    private Entry thinking;
    /**
     * Subagent rows by id for the current turn. beginTurn and clear empty the map, so an id seen
     * again in a later turn gets a fresh row.
     */
    private final Map<String,Entry> subagents = new HashMap<>();
    /**
     * searchIndex is the 0-based current hit, or -1 when none is selected. omitted counts
     * characters cut away since takeOmitted last read it, at least 1 per dropped row.
     */
    private String searchQuery = ""; private int searchIndex = -1; private long omitted; private boolean running;
    private Icon toolIcon;
    private Icon subagentIcon;

    public ChatTranscript(Consumer<String> copy, Consumer<String> edit, Consumer<String> retry,
            MarkdownRenderer.Highlighter highlighter) {
        this.copy = copy; this.edit = edit; this.retry = retry; this.highlighter = highlighter;
        // Rows stack vertically. Entry.getMaximumSize pins each row to its preferred height, so
        // BoxLayout never stretches rows to fill the viewport.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 12, 4));
    }

    /**
     * Zeroes omitted, so a count not yet read by takeOmitted is discarded. Running, search state
     * and icons are kept.
     */
    public void clear() { entries.clear(); subagents.clear(); removeAll(); streaming = null; thinking = null; omitted = 0; revalidate(); repaint(); }
    /**
     * Icons are read only when a row is built, so rows that already exist keep their current icon.
     */
    public void setStepIcons(Icon toolIcon, Icon subagentIcon) { this.toolIcon = toolIcon; this.subagentIcon = subagentIcon; }
    /**
     * Dropping the streaming, thinking and subagent references makes later text, summaries and
     * subagents open new rows below this user row.
     */
    public void beginTurn(String text, String meta) {
        streaming = null; thinking = null; subagents.clear();
        Entry row = add("user", text, false); if (!meta.isBlank()) { row.meta.setText(meta); row.meta.setVisible(true); }
    }
    public void appendText(String delta) {
        // Empty deltas return before anything else, so they neither close the thinking row nor
        // open an empty assistant row.
        if (delta.isEmpty()) return;
        completeThinking();
        if (streaming == null) streaming = add("assistant", "", false);
        // Keeps the last 200000 characters. For example, at 199990 characters a 30-character delta
        // gives over=20, so the first 20 characters are deleted and omitted grows by 20.
        streaming.source.append(delta); int over = streaming.source.length() - 200_000;
        if (over > 0) { streaming.source.delete(0, over); omitted += over; }
        streaming.render(); trim(false);
    }
    /**
     * Each call replaces the whole summary instead of appending. Text past 20000 characters is not
     * shown, and meta switches to the truncation label.
     */
    public void thinking(String text) {
        if (thinking == null) { streaming = null; thinking = add("thinking","",true); }
        thinking.stepState = StepState.ACTIVE;
        thinking.source.setLength(0);
        thinking.source.append(text, 0, Math.min(20_000, text.length()));
        thinking.meta.setText(text.length() > 20_000 ? "摘要超过展示上限，已截断" : "生成中");
        thinking.meta.setVisible(true); thinking.render();
    }
    /** Replaces the streaming assistant text, keeping at most its last 200000 characters. */
    public void replaceText(String text) {
        completeThinking();
        if (streaming == null) streaming = add("assistant","",false);
        streaming.source.setLength(0);
        // A 250000-character text keeps characters 50000 onward. Unlike appendText, the dropped
        // part is not added to omitted.
        streaming.source.append(text, Math.max(0,text.length()-200_000), text.length());
        streaming.render(); trim(false);
    }
    public void activity(String toolName) { activity(toolName, "", ""); }
    public void activity(String toolName, String stepId, String preview) {
        // Always opens a new ACTIVE row. Clearing streaming makes assistant text after the tool
        // start its own row.
        completeThinking(); streaming = null; Entry row = add("tool", toolName, true); row.toolName = toolName;
        row.stepId = stepId; row.updateTool(preview, "", StepState.ACTIVE);
    }
    public void tool(String toolName, boolean ok) { tool(toolName, ok, "", "", ""); }
    public void tool(String toolName, boolean ok, String stepId, String preview, String result) {
        completeThinking(); streaming = null;
        Entry row = null;
        // Scans newest to oldest, so a result closes the latest ACTIVE start with the same name
        // and step id. A result with no matching start gets a row of its own.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry candidate = entries.get(i);
            if (candidate.role.equals("tool") && candidate.stepState == StepState.ACTIVE
                    && candidate.toolName.equals(toolName) && candidate.stepId.equals(stepId)) { row = candidate; break; }
        }
        if (row == null) { row = add("tool", toolName, true); row.toolName = toolName; }
        // FAILURE also forces the row body open (see updateTool).
        row.updateTool(preview, result, ok ? StepState.SUCCESS : StepState.FAILURE);
    }
    public void notice(String text) { streaming = null; add("notice", text, false); }
    /**
     * Unknown statuses fall back to IDLE and the queued label. A negative tools value hides the
     * tool count in the badge.
     */
    public void subagent(String id, String name, String status, int tools, String summary) {
        Entry row = subagents.get(id);
        if (row == null) { row = add("subagent", "", true); subagents.put(id, row); }
        StepState state = switch (status) {
            case "running" -> StepState.ACTIVE;
            case "completed" -> StepState.SUCCESS;
            case "failed", "blocked", "conflict" -> StepState.FAILURE;
            case "cancelled" -> StepState.INTERRUPTED;
            default -> StepState.IDLE;
        };
        row.stepState = state;
        String stateText = switch (status) {
            case "running" -> "运行中"; case "completed" -> "已完成"; case "failed" -> "失败";
            case "blocked" -> "已阻断"; case "conflict" -> "存在冲突"; case "cancelled" -> "已停止";
            default -> "排队中";
        };
        row.setTitle("子代理 · " + name);
        row.badge.setText(stateText + (tools >= 0 ? " · " + tools + " 个工具" : ""));
        // source holds only the summary, so copy and plainText for this row give the summary
        // alone.
        row.badge.setVisible(true); row.source.setLength(0); row.source.append(summary);
        row.meta.setText(summary);
        row.meta.setVisible(!summary.isBlank());
        row.meta.setToolTipText("摘要：" + summary);
        row.render(); row.repaint();
    }
    private void completeThinking() {
        if (thinking == null) return;
        // The row keeps its last rendered body. Only the state, the meta label and the repaint
        // change.
        thinking.stepState = StepState.IDLE; thinking.meta.setText("模型返回的摘要"); thinking.repaint(); thinking = null;
    }
    /**
     * Settles pending steps before the closing notice. Subagents still IDLE become INTERRUPTED
     * with a not-run badge, and ACTIVE ones with an unconfirmed badge. ACTIVE tool rows are closed
     * with a no-result outcome.
     */
    public void finish(String result) {
        completeThinking();
        // Iterates over a copy, because updateTool trims and may remove rows from entries.
        for (Entry row : List.copyOf(entries)) {
            if (row.role.equals("subagent") && (row.stepState == StepState.ACTIVE || row.stepState == StepState.IDLE)) {
                row.badge.setText(row.stepState == StepState.IDLE ? "未执行" : "未确认结果");
                row.stepState = StepState.INTERRUPTED;
            } else if (row.role.equals("tool") && row.stepState == StepState.ACTIVE) {
                row.updateTool(row.preview, "未收到结果", StepState.INTERRUPTED);
            }
        }
        streaming = null; thinking = null; add("notice", result, false);
    }
    public void history(List<Message> messages, boolean prepend) {
        // When prepend is false the transcript is replaced. When it is true the messages go in
        // front of the existing rows.
        if (!prepend) clear(); var rows = new ArrayList<Entry>();
        for (Message message : messages) {
            String role = List.of("user","assistant","notice","thinking","tool-history").contains(message.role())
                    ? message.role() : "notice";
            // Rows are built directly rather than through add, so trim runs once after all of them
            // are in place. Thinking and tool-history rows start collapsed.
            Entry row = new Entry(role, message.text(), role.equals("thinking") || role.equals("tool-history"));
            if (message.truncated()) { row.meta.setText("本条展示已截断；完整内容仍在本地会话"); row.meta.setVisible(true); }
            rows.add(row);
        }
        if (prepend) entries.addAll(0, rows); else entries.addAll(rows);
        // All children are rebuilt because an insert at index 0 cannot be mirrored by appending
        // components.
        removeAll(); for (Entry row : entries) add(row);
        // trim(true) removes rows from the end of the list instead of the start. setRunning
        // applies the current button state to the new rows.
        streaming = null; thinking = null; trim(prepend); setRunning(running); revalidate(); repaint();
    }
    /**
     * Every row owns edit and retry buttons, but only user rows place them in the header.
     */
    public void setRunning(boolean value) { running = value; for (Entry row : entries) { row.editButton.setEnabled(!value); row.retryButton.setEnabled(!value); } }
    /**
     * Reading resets the counter, so each dropped character is reported once.
     */
    public long takeOmitted() { var value = omitted; omitted = 0; return value; }
    public int messageCount() { return entries.size(); }
    /**
     * Joins raw sources, not rendered HTML. Tool rows give their name, preview and outcome lines.
     */
    public String plainText() { return entries.stream().map(entry -> entry.source.toString()).collect(Collectors.joining("\n")); }
    private record SearchHit(Entry entry, int offset) {}
    /**
     * Matches case-insensitively against each row's rendered document text and keeps overlapping
     * hits, so "aa" in "aaa" hits at 0 and 1. Returns "k/n", "0/0" when nothing matches, or "" for
     * a blank query.
     */
    public String find(String query, int direction) {
        var hits = new ArrayList<SearchHit>();
        for (Entry entry : entries) {
            // Clears highlights on every row first, so only the current hit stays highlighted
            // afterwards.
            entry.body.getHighlighter().removeAllHighlights(); if (query.isBlank()) continue;
            try {
                String text = entry.body.getDocument().getText(0, entry.body.getDocument().getLength());
                for (int at = 0; at <= text.length() - query.length(); at++)
                    if (text.regionMatches(true, at, query, 0, query.length())) hits.add(new SearchHit(entry, at));
            } catch (BadLocationException e) { throw new IllegalStateException(e); }
        }
        // A changed query restarts at the first hit instead of stepping from the old position.
        if (!query.equals(searchQuery)) searchIndex = -1;
        searchQuery = query;
        if (query.isBlank()) { searchIndex = -1; return ""; } if (hits.isEmpty()) { searchIndex = -1; return "0/0"; }
        // With 3 hits, index 2 plus direction 1 gives floorMod(3,3)=0 and wraps to the first hit.
        // Index 0 minus 1 gives 2.
        searchIndex = Math.floorMod(searchIndex < 0 ? 0 : searchIndex + direction, hits.size()); var hit = hits.get(searchIndex);
        // A collapsed row is opened so the hit can be seen.
        hit.entry().body.setVisible(true);
        try { hit.entry().body.getHighlighter().addHighlight(hit.offset(), hit.offset() + query.length(), new javax.swing.text.DefaultHighlighter.DefaultHighlightPainter(new Color(178,126,35,100))); hit.entry().body.setCaretPosition(hit.offset()); }
        catch (BadLocationException e) { throw new IllegalStateException(e); }
        // Scrolling is deferred so it runs after revalidate has laid out the newly shown body.
        revalidate(); SwingUtilities.invokeLater(() -> hit.entry().scrollRectToVisible(new Rectangle(0,0,hit.entry().getWidth(),hit.entry().getHeight())));
        return searchIndex + 1 + "/" + hits.size();
    }
    private Entry add(String role, String text, boolean collapsible) { var row = new Entry(role, text, collapsible); entries.add(row); add(row); trim(false); setRunning(running); revalidate(); repaint(); return row; }
    /**
     * Drops rows while there are more than 400 or retained text is over 200000 with more than one
     * row. The size guard keeps a single oversized row. References to a removed row are cleared so
     * later updates never target a detached row.
     */
    private void trim(boolean historical) {
        int retainedText = entries.stream().mapToInt(entry -> entry.source.length()).sum();
        while (entries.size() > 400 || (retainedText > 200_000 && entries.size() > 1)) {
            Entry row = entries.remove(historical ? entries.size() - 1 : 0); retainedText -= row.source.length();
            omitted += Math.max(1, row.source.length()); remove(row);
            if (streaming == row) streaming = null; if (thinking == row) thinking = null; subagents.values().removeIf(value -> value == row);
        }
    }

    /**
     * One row: a header with title, badge and actions, an HTML body rendered from source, and a
     * meta line below.
     */
    private final class Entry extends JPanel {
        private final String role; private final StringBuilder source=new StringBuilder();
        private final JLabel title=new JLabel(), meta=new JLabel(), badge=new JLabel();
        private final JEditorPane body=new JEditorPane();
        private final JButton editButton=new JButton("编辑"), retryButton=new JButton("重发");
        private List<MarkdownRenderer.CodeBlock> code=List.of();
        /**
         * Used by tool and subagent rows. preview survives across updateTool calls.
         */
        private StepState stepState=StepState.IDLE; private String stepId=""; private String toolName=""; private String preview="";
        private Entry(String role, String text, boolean collapsible) {
            super(new BorderLayout(0,5)); this.role=role; source.append(text); setAlignmentX(LEFT_ALIGNMENT);
            // The left inset of twice the rail x plus 9 leaves room for the rail and marker
            // painted in paintComponent. User rows replace it in doLayout.
            setBorder(BorderFactory.createEmptyBorder(6, this.rail()*2+9, 8, 8)); setOpaque(false);
            JPanel head=new JPanel(new BorderLayout(6,0)); head.setOpaque(false);
            JPanel actions=new JPanel(new FlowLayout(FlowLayout.RIGHT,2,0)); actions.setOpaque(false);
            setTitle(switch(role){case "user"->"你"; case "assistant"->"CodeGhost"; case "thinking"->"思考摘要"; case "tool","tool-history"->"工具执行"; default->"执行记录";});
            // Stops Swing from treating a value beginning with <html> as markup, so tool names and
            // summaries show literally.
            title.putClientProperty("html.disable", Boolean.TRUE);
            if (role.equals("subagent")) title.setIcon(subagentIcon); if (role.equals("tool")) title.setIcon(toolIcon); title.setFont(title.getFont().deriveFont(Font.BOLD)); head.add(title, BorderLayout.CENTER);
            badge.putClientProperty("html.disable", Boolean.TRUE);
            badge.setVisible(false); actions.add(badge);
            JButton copyButton=new JButton("复制"); copyButton.addActionListener(event -> copy.accept(source.toString())); ContextBar.compactButton(copyButton);
            if (!role.equals("subagent")) actions.add(copyButton);
            // Listeners check running again at click time, in addition to the disabled state set
            // by setRunning.
            if (role.equals("user")) { editButton.setToolTipText("恢复为草稿，支持增删文件引用，确认后再发送"); retryButton.setToolTipText("确认后作为新一轮重新发送本条文本；不会撤销既有操作或自动还原引用"); editButton.addActionListener(event -> { if (!running) edit.accept(source.toString()); }); retryButton.addActionListener(event -> { if (!running) retry.accept(source.toString()); }); ContextBar.compactButton(editButton); ContextBar.compactButton(retryButton); actions.add(editButton); actions.add(retryButton); for (Component component : actions.getComponents()) component.setForeground(new Color(245,248,255)); }
            if (collapsible) { JButton details=new JButton("详情"); ContextBar.compactButton(details); details.addActionListener(event -> { body.setVisible(!body.isVisible()); revalidate(); }); actions.add(details); }
            head.add(actions, BorderLayout.EAST); add(head, BorderLayout.NORTH);
            // The zero minimum size lets the body shrink with the row instead of forcing
            // horizontal overflow.
            body.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true); body.setEditable(false); body.setEditorKit(new HTMLEditorKit()); body.setOpaque(false); body.setBorder(BorderFactory.createEmptyBorder()); body.setMinimumSize(new Dimension(0,0));
            body.addHyperlinkListener(event -> { if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
                // A link of the form codeghost-copy:N copies code block N from the latest render.
                // Indexes past the current block list are ignored.
                String value=event.getDescription(); if (value!=null && value.matches("codeghost-copy:[0-9]{1,6}")) { int index=Integer.parseInt(value.substring("codeghost-copy:".length())); if (index<code.size()) copy.accept(code.get(index).text()); }});
            body.setVisible(!collapsible); add(body, BorderLayout.CENTER);
            meta.putClientProperty("html.disable", Boolean.TRUE);
            meta.setVisible(false); add(meta, BorderLayout.SOUTH); render();
        }
        /**
         * Values over 100 characters become the first 100 plus an ellipsis, and the tooltip keeps
         * the full value.
         */
        private void setTitle(String value) { title.setText(value.length()>100?value.substring(0,100)+"…":value); title.setToolTipText(value); }
        private void updateTool(String display, String outcome, StepState state) {
            // A blank display keeps the earlier preview, so a result without one still shows what
            // the start described.
            if (!display.isBlank()) preview=display; boolean expanded=body.isVisible(); stepState=state;
            String status=switch(state) { case ACTIVE -> "执行中"; case SUCCESS -> "已完成"; case FAILURE -> "工具警告"; default -> "未确认结果"; };
            setTitle(toolLabel(toolName) + " · " + status); source.setLength(0); source.append(toolName);
            if (!preview.isBlank()) source.append('\n').append(preview);
            if (!outcome.isBlank()) source.append('\n').append(outcome);
            // Both parts give "outcome · preview" and one part gives itself. Neither leaves the
            // meta blank, and it is hidden.
            String summary = !outcome.isBlank() && !preview.isBlank() ? outcome + " · " + preview : !outcome.isBlank() ? outcome : preview;
            meta.setText(summary);
            meta.setToolTipText(null);
            meta.setVisible(!summary.isBlank());
            meta.setFont(meta.getFont().deriveFont(Font.PLAIN, Math.max(11, getFont().getSize()-1)));
            // The body stays as the user left it, except that FAILURE opens it. trim runs because
            // source length changed.
            body.setVisible(expanded || state==StepState.FAILURE); render(); trim(false); repaint();
        }
        /**
         * A 16-point font gives 12; smaller fonts clamp to 9.
         */
        private int rail() { return Math.max(9, getFont().getSize()*3/4); }
        @Override public void doLayout() {
            if (role.equals("user")) {
                // A 700-pixel row gets a 100-pixel indent. The border is reset only on change,
                // because setBorder triggers another layout.
                int indent = Math.max(40, getWidth() / 7);
                if (getInsets().left != indent) setBorder(BorderFactory.createEmptyBorder(8, indent, 10, 10));
            }
            super.doLayout();
        }
        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g); Graphics2D g2=(Graphics2D)g.create();
            try { g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                Color fg=getForeground(), surface=themeColor("TextField.background", getBackground());
                // The card starts 6 pixels left of the content inset. User cards are blue, and the
                // other listed roles use the text-field background.
                if (List.of("user","tool","thinking","tool-history","subagent").contains(role)) { g2.setColor(role.equals("user")?new Color(35,96,174):surface); int x=getInsets().left-6; g2.fillRoundRect(x,2,Math.max(0,getWidth()-x-1),getHeight()-4,10,10); }
                // User rows skip the rail. The marker sits level with the title centre, at least 8
                // pixels below the top inset.
                if (role.equals("user")) return; int x=rail(), y=getInsets().top+Math.max(8,title.getHeight()/2);
                g2.setColor(new Color(fg.getRed(),fg.getGreen(),fg.getBlue(),48)); g2.drawLine(x,0,x,getHeight());
                g2.setColor(surface); g2.fillOval(x-7,y-7,14,14); paintMark(g2,x,y,fg);
            } finally { g2.dispose(); }
        }
        private void paintMark(Graphics2D g2,int x,int y,Color fallback) {
            Color color=switch(stepState){ case ACTIVE->new Color(211,147,56); case SUCCESS->themeColor("Component.successFocusColor",new Color(54,151,91)); case FAILURE->themeColor("Component.errorFocusColor",new Color(217,73,81)); case INTERRUPTED->new Color(188,132,52); default->fallback;};
            g2.setColor(color); g2.setStroke(new BasicStroke(1.5f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
            if(stepState==StepState.SUCCESS){Path2D path=new Path2D.Float(); path.moveTo(x-4,y);path.lineTo(x-1,y+3);path.lineTo(x+4,y-3); g2.draw(path);}
            else if(stepState==StepState.FAILURE){g2.drawLine(x-3,y-3,x+3,y+3); g2.drawLine(x+3,y-3,x-3,y+3);}
            else if(stepState==StepState.ACTIVE){ int sweep=(int)((System.nanoTime()/2_500_000L)%360); g2.drawArc(x-5,y-5,10,10,-sweep,260);}
            else g2.drawOval(x-3,y-3,6,6);
        }
        private void render() {
            // Assistant rows go through markdown. Tool rows with a preview show it as a pre block
            // plus the meta text. Everything else is escaped, with newlines turned into breaks.
            var rendered = role.equals("assistant") ? MarkdownRenderer.render(source.toString(), highlighter)
                    : role.equals("tool") && !preview.isBlank()
                    ? new MarkdownRenderer.Rendered("<pre>"+MarkdownRenderer.escape(preview)+"</pre><p>"+MarkdownRenderer.escape(meta.getText())+"</p>", List.of())
                    : new MarkdownRenderer.Rendered(MarkdownRenderer.escape(source.toString()).replace("\n", "<br>"), List.of());
            // Replaced on every render so copy links index the blocks currently shown.
            code = rendered.code();
            var fg=UIManager.getColor("Label.foreground"); var bg=UIManager.getColor("TextField.background"); var muted=UIManager.getColor("Label.disabledForeground");
            if (role.equals("user")) { fg=new Color(245,248,255); title.setForeground(fg); meta.setForeground(fg); }
            // Missing UIManager colours fall back to the fixed hex values, and the font size never
            // drops below 11pt.
            var css="body {margin:0; color:"+hex(fg,"#bbbbbb")+"; font-family:sans-serif; font-size:"+Math.max(11,getFont().getSize())+"pt;} .line,.list {padding-bottom:3px;} .space {height:9px;}pre {padding:10px; margin-top:3px; background:"+hex(bg,"#222222")+"; font-family:monospace;}code {font-family:monospace;} .code-header {padding-top:9px; color:"+hex(muted,"#888888")+";}a {color:"+hex(fg,"#bbbbbb")+";} blockquote {margin:8px 12px;} h1,h2,h3,h4,h5,h6 {margin:10px 0 6px 0;}";
            body.setText("<html><head><style>"+css+"</style></head><body>"+rendered.html()+"</body></html>");
            // Resetting the caret keeps setText from leaving the pane scrolled to the end.
            body.setCaretPosition(0); revalidate();
        }
        @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, getPreferredSize().height); }
    }
    private static Color themeColor(String key, Color fallback) { Color value=UIManager.getColor(key); return value==null?fallback:value; }
    /**
     * Known tool names map to display labels, and unknown names are shown unchanged.
     */
    private static String toolLabel(String name) {
        return switch (name) {
            case "read_file", "read_files" -> "读取文件";
            case "search_content", "search_files", "search_code" -> "搜索项目";
            case "list_dir", "list_project_files" -> "浏览项目";
            case "write_file", "replace_text", "batch_replace" -> "修改文件";
            case "git_status" -> "检查 Git 状态";
            case "git_diff" -> "查看 Git 差异";
            case "exec_command" -> "运行命令";
            default -> name;
        };
    }
    /**
     * Color(35,96,174) becomes "#2360ae".
     */
    private static String hex(Color color, String fallback) { return color==null?fallback:"#%02x%02x%02x".formatted(color.getRed(),color.getGreen(),color.getBlue()); }
    @Override public Dimension getPreferredScrollableViewportSize() { return new Dimension(440, 480); }
    @Override public int getScrollableUnitIncrement(Rectangle visibleRect,int orientation,int direction) { return 20; }
    /**
     * A 500-pixel view scrolls 460 per block, never less than 20.
     */
    @Override public int getScrollableBlockIncrement(Rectangle visibleRect,int orientation,int direction) { return Math.max(20, visibleRect.height-40); }
    /**
     * Tracking width makes rows wrap to the viewport. Not tracking height lets the list scroll
     * vertically.
     */
    @Override public boolean getScrollableTracksViewportWidth() { return true; }
    @Override public boolean getScrollableTracksViewportHeight() { return false; }
}
