/*
 * Test helper for the native Swing view: opens a folder as a project through the stand-in host
 * (runtime: the stand-in stubs/codeghost), shows the "CodeGhost" tool window in a visible frame (so
 * JPopupMenus can open), finds the selected tab's CodeGhostPanel and drives its real buttons, input,
 * transcript rows, popup menus and the registered tab actions. Dialogs, choosers and popups are
 * answered per kind through TestDialogManager. Every wait polls on the event thread.
 */
package cn.ixtadex.codeghost;

import static org.junit.jupiter.api.Assertions.fail;

import cn.ixtadex.codeghost.bridge.StandIn;
import cn.ixtadex.codeghost.ui.ChatTranscript;
import cn.ixtadex.codeghost.ui.TranscriptSearch;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TestDialogManager;
import com.intellij.openapi.ui.TestDialogManager.Kind;
import com.intellij.openapi.ui.TestDialogManager.Request;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.impl.content.ContentTabLabel;
import com.intellij.openapi.wm.impl.content.ToolWindowContentUi;
import com.intellij.standin.StandInHost;
import com.intellij.ui.content.Content;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.MenuSelectionManager;

final class PanelDriver implements AutoCloseable {
    static final String SETTINGS_JSON = """
            {"providers":[{"id":"local","name":"本地演示","enabled":true,"models":[
              {"id":"demo-large","routeRevision":"r1","reasoning":{"kind":"levels","canDisable":true,"levels":["低","中","高"]}}]}],
             "agents":[{"id":"reviewer","name":"代码审查"}],"historyPage":2}""";
    private static final long TIMEOUT_MS = 60_000;

    final Path dir;
    final Map<Kind, Function<Request, Object>> answers = new ConcurrentHashMap<>();
    Project project;
    ToolWindow window;
    private JFrame frame;

    /** The stand-in as runtime, "fullauto" permissions. */
    PanelDriver(Path dir) { this(dir, StandIn.EXE.toString(), "fullauto"); }

    PanelDriver(Path dir, String executable, String mode) {
        this.dir = dir;
        System.clearProperty("codeghost.standin.jcef");
        TestDialogManager.clearHistory();
        TestDialogManager.setAnswerer(r -> answers.containsKey(r.kind()) ? answers.get(r.kind()).apply(r) : null);
        StandInHost.onEdt(() -> { var s = settings(); s.executable = executable; s.permissionMode = mode; });
        open();
    }

    static CodeGhostSettings.Data settings() { return CodeGhostSettings.getInstance().getState(); }

    /** Writes the stand-in's .codeghost/settings.json: one provider and model, one agent, history pages of 2. */
    static void settingsFile(Path dir) throws IOException {
        Files.createDirectories(dir.resolve(".codeghost"));
        Files.writeString(dir.resolve(".codeghost/settings.json"), SETTINGS_JSON);
    }

    /** Opens the project and waits until the selected panel's runtime discovery (and history load) ended. */
    void open() {
        project = StandInHost.openProject(dir);
        window = StandInHost.toolWindow(project, "CodeGhost");
        frame = StandInHost.computeOnEdt(() -> {
            JFrame f = new JFrame("CodeGhost"); f.add(window.getComponent()); f.setSize(760, 960); f.setVisible(true); return f;
        });
        awaitSettled();
    }

    /** Saves everything, ends the application and opens the project again. */
    void restart() {
        StandInHost.onEdt(frame::dispose);
        StandInHost.shutdown();
        open();
    }

    /** Stops any run first, so no runtime still writes into the folder once the test ends. */
    @Override public void close() {
        StandInHost.onEdt(() -> { for (Content tab : tabs()) if (tab.getComponent() instanceof CodeGhostPanel p && p.isRunning())
            buttons(p, "停止本轮执行").getFirst().doClick(0); });
        await("every run to stop", () -> java.util.Arrays.stream(tabs()).noneMatch(t -> ((CodeGhostPanel) t.getComponent()).isRunning()));
        StandInHost.onEdt(frame::dispose);
        StandInHost.closeProject(project);
        StandInHost.onEdt(() -> CodeGhostSettings.getInstance().loadState(new CodeGhostSettings.Data()));
        TestDialogManager.setAnswerer(r -> null);
    }

    void on(Kind kind, Function<Request, Object> answer) { answers.put(kind, answer); }

    /** The option of a POPUP request whose text is label. */
    static Object option(Request request, String label) {
        return request.options().stream().filter(o -> String.valueOf(o).equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError(label + " not in " + request.options()));
    }

    static List<Request> asked(Kind kind) { return TestDialogManager.history().stream().filter(r -> r.kind() == kind).toList(); }

    // ---- reading the panel ----

    CodeGhostPanel panel() { return edt(() -> (CodeGhostPanel) window.getContentManager().getSelectedContent().getComponent()); }
    Content[] tabs() { return edt(() -> window.getContentManager().getContents()); }
    List<String> tabNames() { return edt(() -> java.util.Arrays.stream(tabs()).map(Content::getDisplayName).toList()); }

    String status() {
        return edt(() -> {
            TranscriptSearch search = first(panel(), TranscriptSearch.class, s -> true);
            for (Component c : search.getParent().getComponents()) if (c instanceof JLabel label) return label.getText();
            throw new AssertionError("no status label");
        });
    }

    String transcript() { return edt(() -> first(panel(), ChatTranscript.class, t -> true).plainText()); }
    /** The transcript's rows, in order. */
    List<Component> rows() { return edt(() -> List.of(first(panel(), ChatTranscript.class, t -> true).getComponents())); }
    JTextArea input() { return edt(() -> first(panel(), JTextArea.class, t -> "Enter 发送 · Shift+Enter 换行".equals(t.getToolTipText()))); }
    String inputText() { return edt(() -> input().getText()); }
    boolean running() { return edt(() -> panel().isRunning()); }

    /** Queue rows' texts without their "n. " prefix. */
    List<String> queue() {
        return edt(() -> all(panel(), JLabel.class, l -> l.getText() != null && l.getText().matches("\\d+\\. .*")).stream()
                .map(l -> l.getText().replaceFirst("^\\d+\\. ", "")).toList());
    }

    /** Labels of the reference chips. */
    List<String> references() {
        return edt(() -> all(panel(), JLabel.class, l -> l.getToolTipText() != null && l.getToolTipText().startsWith("引用：") && l.isShowing())
                .stream().map(JLabel::getText).toList());
    }

    // ---- acting ----

    void type(String text) { StandInHost.onEdt(() -> input().setText(text)); }

    /** Clicks the showing button whose accessible name, tooltip or text starts with name. */
    void click(String name) { click(panel(), name, 0); }

    /** Clicks the index-th such button under root. */
    void click(Component root, String name, int index) {
        StandInHost.onEdt(() -> {
            List<AbstractButton> showing = buttons(root, name).stream().filter(Component::isShowing).toList();
            if (showing.size() <= index) throw new AssertionError("no showing button " + name + " #" + index);
            showing.get(index).doClick(0);
        });
    }

    boolean enabled(String name) { return edt(() -> buttons(panel(), name).stream().anyMatch(b -> b.isShowing() && b.isEnabled())); }
    String buttonText(String name) { return edt(() -> buttons(panel(), name).stream().findFirst().map(AbstractButton::getText).orElse("")); }

    /** Clicks an item of the JPopupMenu that is showing now. */
    void clickMenu(String text) {
        StandInHost.onEdt(() -> {
            var path = MenuSelectionManager.defaultManager().getSelectedPath();
            if (path.length == 0 || !(path[0] instanceof JPopupMenu menu) || !menu.isShowing()) throw new AssertionError("no popup menu showing");
            JMenuItem item = all(menu, JMenuItem.class, i -> i.getText().startsWith(text)).stream().findFirst()
                    .orElseThrow(() -> new AssertionError("no menu item " + text));
            MenuSelectionManager.defaultManager().clearSelectedPath();
            item.doClick(0);
        });
    }

    /** Clicks an approval card button once the card shows a request. */
    void decide(String button) {
        await("an approval", () -> enabled(button));
        click(button);
    }

    void focusInput() {
        StandInHost.onEdt(() -> { frame.toFront(); input().requestFocusInWindow(); });
        await("focus in the input", () -> input().isFocusOwner());
    }

    void send(String prompt) { type(prompt); click("发送"); }

    /** Presses Enter in the input (sends, or queues during a run). */
    void pressEnter() {
        StandInHost.onEdt(() -> { JTextArea area = input();
            area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')); });
    }

    /** Sends and waits until the run ended. */
    void run(String prompt) { send(prompt); awaitIdle(); }

    void awaitIdle() { await("the run to end", () -> !panel().isRunning()); }

    void awaitSettled() {
        await("runtime discovery and history", () -> !status().equals("就绪") && !status().startsWith("正在"));
    }

    /** Runs a tab action of the registered "CodeGhost.TabActions" group on the content's tab label. */
    void tabAction(Content content, String text) {
        StandInHost.onEdt(() -> {
            var group = (ActionGroup) ActionManager.getInstance().getAction("CodeGhost.TabActions");
            var data = Map.of(PlatformDataKeys.TOOL_WINDOW, window, ToolWindowContentUi.SELECTED_CONTENT_TAB_LABEL, new ContentTabLabel(content));
            for (AnAction action : group.getChildren(AnActionEvent.createEvent(group, project, data)))
                if (text.equals(action.getTemplatePresentation().getText())) { action.actionPerformed(AnActionEvent.createEvent(action, project, data)); return; }
            throw new AssertionError("no tab action " + text);
        });
    }

    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!edt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; status: " + status() + "; transcript: " + transcript());
            try { Thread.sleep(40); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    // ---- component tree ----

    static <T> T edt(java.util.function.Supplier<T> work) { return StandInHost.computeOnEdt(work); }

    static List<AbstractButton> buttons(Component root, String name) {
        return all(root, AbstractButton.class, b -> Stream.of(b.getAccessibleContext().getAccessibleName(), b.getToolTipText(), b.getText())
                .anyMatch(n -> n != null && !n.isEmpty() && n.startsWith(name)));
    }

    static <T> T first(Component root, Class<T> type, Predicate<T> filter) {
        List<T> found = all(root, type, filter);
        if (found.isEmpty()) throw new AssertionError("no " + type.getSimpleName());
        return found.getFirst();
    }

    static <T> List<T> all(Component root, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        collect(root, type, filter, found);
        return found;
    }

    private static <T> void collect(Component c, Class<T> type, Predicate<T> filter, List<T> found) {
        if (type.isInstance(c) && filter.test(type.cast(c))) found.add(type.cast(c));
        if (c instanceof Container container) for (Component child : container.getComponents()) collect(child, type, filter, found);
    }
}
