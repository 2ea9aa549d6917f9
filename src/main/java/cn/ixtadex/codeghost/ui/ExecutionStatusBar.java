/*
 * Tracks one run's progress and renders it into two labels: a phase-and-timing line and a counters
 * line. begin resets everything and records the start time. text, tool, subagent and usage only
 * update fields, while phase, finish and tick rebuild the label text, so new counts appear only
 * after the next tick. All times are nanosecond counts passed in by the caller, with zero meaning
 * "not yet set". fileChanges writes its own labels directly, and only clear hides them again.
 */
package cn.ixtadex.codeghost.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/** 实时执行状态。 */
public final class ExecutionStatusBar extends JPanel {
    private final JLabel state = label();
    private final JLabel statistics = label();
    private final JLabel additions = label();
    private final JLabel deletions = label();
    private final JPanel fileChanges = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    /**
     * Tool names seen so far. Duplicates collapse, so the "tools n/m" counter counts distinct
     * names, not calls.
     */
    private final Set<String> tools = new HashSet<>();
    private final Set<String> finishedTools = new HashSet<>();
    private final Set<String> changedPaths = new HashSet<>();
    /**
     * Latest status per subagent id. A later report for the same id replaces the earlier one, and
     * only the value "completed" counts as done.
     */
    private final Map<String, String> tasks = new HashMap<>();
    private long startedAt;
    private long endedAt;
    private long firstOutputAt;
    private long textCharacters;
    /**
     * -1 means no usage has been reported yet, which makes tick fall back to a character-based
     * estimate.
     */
    private long outputTokens = -1;
    private boolean estimated = true;
    private boolean running;
    private String phase = "就绪";

    public ExecutionStatusBar() {
        super(new BorderLayout(4, 3));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(5, 8, 4, 8));
        add(state, BorderLayout.NORTH);
        // Holds the counters and the file-change panel side by side, wrapping to a second row when
        // the bar is narrow.
        var stats = new JPanel(new WrappingFlowLayout(2));
        stats.setOpaque(false);
        fileChanges.setOpaque(false);
        fileChanges.add(additions);
        fileChanges.add(deletions);
        fileChanges.setVisible(false);
        additions.setForeground(new Color(0x369b66));
        deletions.setForeground(new Color(0xd4545f));
        stats.add(statistics);
        stats.add(fileChanges);
        add(stats, BorderLayout.SOUTH);
        setVisible(false);
    }

    public void begin(long now) {
        // Resets first so nothing from the previous run leaks into the counters or the elapsed
        // time.
        clear();
        startedAt = now;
        running = true;
        phase = "连接中";
        setVisible(true);
        tick(now);
    }

    public void clear() {
        tools.clear();
        finishedTools.clear();
        changedPaths.clear();
        tasks.clear();
        // Zero doubles as "unset". tick shows nothing while startedAt is zero, and text records
        // the first output only while firstOutputAt is zero.
        startedAt = endedAt = firstOutputAt = 0;
        textCharacters = 0;
        outputTokens = -1;
        running = false;
        estimated = true;
        phase = "就绪";
        state.setText("");
        statistics.setText("");
        fileChanges.setVisible(false);
        setVisible(false);
    }

    public void phase(String value) {
        phase = value;
        tick(System.nanoTime());
    }

    public void text(String value, long now) {
        if (value.isEmpty()) {
            return;
        }
        // Only the first non-empty chunk sets the start of the speed window, so time spent waiting
        // for the first output does not lower the rate.
        if (firstOutputAt == 0) {
            firstOutputAt = now;
        }
        // Counts code points rather than chars, so a character outside the Basic Multilingual
        // Plane adds one, not two.
        textCharacters += value.codePointCount(0, value.length());
        phase = "生成中";
    }

    public void tool(String name, boolean result, String path) {
        if (!name.isBlank()) {
            tools.add(name);
            if (result) {
                finishedTools.add(name);
            }
        }
        if (!path.isBlank()) {
            changedPaths.add(path);
        }
        // result true means the tool call has returned, so the phase moves on; false marks a call
        // still in progress.
        phase = result ? "继续处理" : "工具执行中";
    }

    public void subagent(String id, String status) {
        tasks.put(id, status);
    }

    /** 显示本轮检查点记录路径的增删行数；不精确时标为下限。 */
    public void fileChanges(long additions, long deletions, boolean exact) {
        this.additions.setText((exact ? "+" : "至少 +") + additions);
        this.deletions.setText("−" + deletions);
        var tip = "仅比较本轮检查点记录的路径与当前磁盘" + (exact ? "" : "，部分文件无法精确计数");
        this.additions.setToolTipText(tip);
        this.deletions.setToolTipText(tip);
        fileChanges.setVisible(true);
    }

    public void usage(long count, boolean estimate) {
        // Negative counts are ignored, so an unknown figure never overwrites a reported one.
        if (count >= 0) {
            outputTokens = count;
            estimated = estimate;
        }
    }

    public void finish(String value, long now) {
        running = false;
        phase = value;
        endedAt = now;
        tick(now);
    }

    public void tick(long now) {
        if (startedAt == 0) {
            return;
        }
        // While running, the clock follows now. After finish it freezes at endedAt, so later ticks
        // keep showing the final time.
        var end = running ? now : endedAt;
        // Integer division truncates to whole seconds: 125.7 s becomes 125, shown as 2分5秒.
        var seconds = Math.max(0, (end - startedAt) / 1_000_000_000);
        var elapsed = seconds >= 60 ? (seconds / 60) + "分" + (seconds % 60) + "秒" : seconds + "秒";
        var speed = "";
        // Speed is shown only after at least one second of output, which avoids huge rates from a
        // tiny denominator.
        if (firstOutputAt != 0 && end - firstOutputAt >= 1_000_000_000L) {
            // Without a reported count, four characters are taken as one token: 800 characters
            // over 4 s gives 200 / 4 = 50.0, shown as "~50.0 tok/s（估算）".
            var tokens = outputTokens >= 0 ? outputTokens : textCharacters / 4.0;
            var rate = tokens / ((end - firstOutputAt) / 1_000_000_000.0);
            speed = String.format(Locale.ROOT, " · %s%.1f tok/s%s", estimated ? "~" : "", rate,
                    estimated ? "（估算）" : "");
        }
        state.setText(phase + " · " + elapsed + speed);
        var completedTasks = tasks.values().stream().filter("completed"::equals).count();
        var text = "工具 " + finishedTools.size() + "/" + tools.size();
        if (!tasks.isEmpty()) {
            text += "   ·   子任务 " + completedTasks + "/" + tasks.size();
        }
        if (!changedPaths.isEmpty()) {
            text += "   ·   修改文件 " + changedPaths.size();
        }
        if (outputTokens >= 0) {
            text += "   ·   输出 " + outputTokens + " Token" + (estimated ? "（估算）" : "");
        }
        statistics.setText(text);
    }

    private static JLabel label() {
        var value = new JLabel();
        // Stops Swing from treating text that starts with <html> as markup, so phase strings show
        // literally.
        value.putClientProperty("html.disable", Boolean.TRUE);
        var disabled = UIManager.getColor("Label.disabledForeground");
        if (disabled != null) {
            value.setForeground(disabled);
        }
        // One point smaller than the default font, but never below 11.
        value.setFont(value.getFont().deriveFont(Math.max(11f, value.getFont().getSize2D() - 1f)));
        return value;
    }
}
