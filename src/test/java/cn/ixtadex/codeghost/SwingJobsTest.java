/*
 * Jobs of the native Swing view (CodeGhostPanel as the stand-in host opens it in the "CodeGhost"
 * tool window), driven through the panel's real buttons, input, transcript rows and menus with the
 * runtime stand-in as the agent: sending and watching a streamed run, stop and restoring the last
 * input; the approval card (once, for the session, reject) and the permission menu (mode, revoking
 * the grant); confirming or rejecting the plan in plan mode; the queue during a run (edit, reorder,
 * delete, start, and starting by itself after a successful run); file, folder and selection
 * references (context bar, chips, file-context menu, the editor's send-selection action); history
 * (list, open, older page, refresh) and a new session; copy, edit and retry a message and searching
 * the transcript; the model, reasoning and agent choosers (and a split tab keeping the route);
 * slash commands, presets and the @ # ! shortcuts. Error paths: unsaved editors before a run, the
 * 200-prompt queue limit and the 12-item reference limit, a declined new session keeping the queue.
 */
package cn.ixtadex.codeghost;

import static com.intellij.openapi.ui.TestDialogManager.Kind.CHOOSE_FILES;
import static com.intellij.openapi.ui.TestDialogManager.Kind.POPUP;
import static com.intellij.openapi.ui.TestDialogManager.Kind.YES_NO;
import static cn.ixtadex.codeghost.PanelDriver.option;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.ixtadex.codeghost.bridge.StandIn;
import cn.ixtadex.codeghost.ui.PromptPresets;
import cn.ixtadex.codeghost.ui.TranscriptSearch;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.standin.StandInHost;

import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job drives a real panel through PanelDriver, in a fresh temporary project folder.
 */
class SwingJobsTest {
    /**
     * Project root of the driver: files the agent writes appear here, and the assertions check
     * them.
     */
    @TempDir Path dir;

    /**
     * Counts literal occurrences of part. A limit of -1 keeps trailing empty pieces, so "a-b-"
     * split on "-" gives 3 pieces, meaning 2 matches.
     */
    private static int count(String text, String part) { return text.split(java.util.regex.Pattern.quote(part), -1).length - 1; }

    @Test
    void sendStreamsTheRunStopEndsALongOneAndRestoreBringsBackItsInput() {
        try (var d = new PanelDriver(dir)) {
            // Two input lines give two commands: a file write and a subtask.
            d.type("write notes.txt 你好\ntask 检查引用");
            d.pressEnter();
            // The run is already active right after Enter, before waiting for idle.
            assertTrue(d.running());
            d.awaitIdle();
            String shown = d.transcript();
            assertTrue(shown.contains("write notes.txt 你好") && shown.contains("正在分析任务") && shown.contains("文件已更新")
                    && shown.contains("子任务已记录：检查引用") && shown.contains("已收到任务（CodeGhost 运行时替身，未调用模型）"), shown);
            assertEquals("已完成", d.status());
            // "wait 40" keeps the run going long enough to stop it while its wait step is active.
            d.send("wait 40");
            d.await("the wait step", () -> d.status().equals("正在调用 wait"));
            d.click("停止本轮执行");
            d.awaitIdle();
            assertTrue(d.transcript().contains("任务已停止"), d.transcript());
            d.type("另一份草稿");
            // A non-empty draft makes restoring ask a yes/no question; answering yes replaces the
            // draft with the last sent input.
            d.on(YES_NO, r -> true);
            d.click("恢复上次输入");
            assertEquals("wait 40", d.inputText());
            // Exactly one confirmation was asked.
            assertEquals(1, d.asked(YES_NO).size());
        }
    }

    @Test
    void approvalCardDecidesOnceForTheSessionOrRejectsAndThePermissionMenuRevokesTheGrant() {
        try (var d = new PanelDriver(dir)) {
            d.click("执行权限");
            // The menu choice is stored in the settings and also changes the permission button's
            // label.
            d.clickMenu("每次更改前确认");
            assertEquals("confirm-changes", PanelDriver.settings().permissionMode);
            assertEquals("更改审批", d.buttonText("执行权限"));
            d.send("write a.txt 1\nwrite b.txt 2\nwrite c.txt 3\nmkdir d");
            // Approvals in order: allow the a.txt write once, grant the session for b.txt, and
            // reject mkdir. The c.txt write raises no card because the grant covers it.
            d.decide("允许一次");
            d.decide("本会话允许同类修改");
            d.decide("拒绝"); // c.txt is covered by the grant; mkdir asks
            d.awaitIdle();
            // c.txt was written under the grant, and the rejected mkdir created nothing.
            assertTrue(Files.exists(dir.resolve("c.txt")) && !Files.exists(dir.resolve("d")));
            d.run("write e.txt 5");
            assertTrue(Files.exists(dir.resolve("e.txt")));
            // The e.txt write ran without a card, so only the cards for a, b and mkdir were shown:
            // 3.
            assertEquals(3, count(d.transcript(), "待确认："), "the session grant reaches the next run");
            d.click("执行权限");
            d.clickMenu("撤销本会话的临时授权");
            assertEquals("已撤销本会话临时授权", d.status());
            d.send("write f.txt 6");
            d.decide("允许一次");
            d.awaitIdle();
            // After the grant is revoked, f.txt asks again, making the 4th card.
            assertEquals(4, count(d.transcript(), "待确认："));
        }
    }

    @Test
    void inPlanModeConfirmingThePlanRunsTheWriteAndRejectingEndsTheRunWithoutIt() {
        // This driver starts the panel in "plan" mode.
        try (var d = new PanelDriver(dir, StandIn.EXE.toString(), "plan")) {
            // Approve only a dialog titled as the plan confirmation.
            d.on(YES_NO, r -> r.title().equals("确认执行计划"));
            d.run("write a.txt hello");
            assertTrue(Files.exists(dir.resolve("a.txt")) && d.transcript().contains("文件已更新"), d.transcript());
            d.on(YES_NO, r -> false);
            d.run("write b.txt hello");
            assertFalse(Files.exists(dir.resolve("b.txt")));
            assertEquals(List.of("确认执行计划", "确认执行计划"), d.asked(YES_NO).stream().map(r -> r.title()).toList());
            // Rejecting the plan skips the write, yet the run still ends with the completed
            // status.
            assertEquals("已完成", d.status());
        }
    }

    @Test
    void promptsQueuedDuringARunAreReorderedDeletedEditedAndStarted() {
        try (var d = new PanelDriver(dir)) {
            d.send("wait 40");
            // While a run is active, both the enqueue button and Enter add to the queue instead of
            // sending.
            for (String item : List.of("一", "二")) { d.type("排队 " + item); d.click("加入待执行队列"); }
            d.type("排队 三");
            d.pressEnter();
            assertEquals(List.of("排队 一", "排队 二", "排队 三"), d.queue());
            d.click(d.panel(), "下移待执行任务", 0);
            d.click(d.panel(), "上移待执行任务", 2);
            // Trace: moving index 0 down gives 二,一,三; moving index 2 up gives 二,三,一.
            assertEquals(List.of("排队 二", "排队 三", "排队 一"), d.queue());
            d.click(d.panel(), "删除待执行任务", 1);
            d.click(d.panel(), "撤回到输入框编辑", 0);
            assertEquals("排队 二", d.inputText());
            // Deleting index 1 (三) leaves 二,一. Pulling index 0 back puts 二 into the input and
            // leaves 一 queued.
            assertEquals(List.of("排队 一"), d.queue());
            d.click("停止本轮执行");
            d.awaitIdle();
            assertEquals(List.of("排队 一"), d.queue(), "a stopped run does not start the queue");
            String session = d.panel().sessionId();
            d.on(YES_NO, r -> false);
            d.click("新建独立项目会话");
            // Declining the new-session dialog keeps both the session id and the queue.
            assertEquals(List.of(List.of("排队 一"), session), List.of(d.queue(), d.panel().sessionId()), "a declined new session keeps the queue");
            d.click("继续执行队列");
            d.awaitIdle();
            assertEquals(List.of(), d.queue());
            // Continuing starts the queued prompt, which empties the queue and echoes the prompt
            // in the reply.
            assertTrue(d.transcript().contains("未调用模型）：\n排队 一"), d.transcript());
        }
    }

    @Test
    void fileFolderAndSelectionReferencesReachThePromptAndCanBeRemoved() throws Exception {
        Files.createDirectories(dir.resolve("src"));
        Files.writeString(dir.resolve("src/App.java"), "class App {\n  int a;\n  int b;\n}\n");
        Files.createDirectories(dir.resolve("docs"));
        try (var d = new PanelDriver(dir)) {
            // The file chooser answers with App.java for the add-reference dialog and with the
            // docs folder for any other title.
            d.on(CHOOSE_FILES, r -> r.title().equals("添加项目文件引用") ? dir.resolve("src/App.java") : dir.resolve("docs"));
            d.click("添加项目文件引用");
            d.await("the file reference", () -> d.references().size() == 1);
            d.click("引用项目文件或目录，不自动发送");
            d.await("the folder reference", () -> d.references().size() == 2);
            var editor = StandInHost.openEditor(d.project, dir.resolve("src/App.java"), 0);
            StandInHost.onEdt(() -> editor.getSelectionModel().setSelection(12, 29));
            var action = ActionManager.getInstance().getAction("CodeGhost.SendSelection");
            var event = AnActionEvent.createEvent(action, d.project, Map.of(CommonDataKeys.EDITOR, editor));
            // The action must report itself enabled in update before it is performed with the
            // editor in its data context.
            StandInHost.onEdt(() -> { action.update(event); assertTrue(event.getPresentation().isEnabled()); action.actionPerformed(event); });
            d.await("the selection from the editor action", () -> d.references().size() == 3);
            // Offsets 0 to 11 cover only the first line, which gives the label 1–1.
            StandInHost.onEdt(() -> editor.getSelectionModel().setSelection(0, 11));
            d.await("the context bar's selection button", () -> d.enabled("将编辑器当前选区加入本次对话"));
            d.click("将编辑器当前选区加入本次对话");
            d.await("the selection from the context bar", () -> d.references().size() == 4);
            assertEquals(List.of("@src/App.java", "@docs", "@src/App.java:2–3", "@src/App.java:1–1"), d.references());
            d.click("移除引用：docs");
            d.click("管理本次对话的文件上下文");
            d.clickMenu("移除 @src/App.java:1–1");
            // A reference can be removed through its chip and through the file-context menu.
            assertEquals(List.of("@src/App.java", "@src/App.java:2–3"), d.references());
            d.run("看看引用");
            // The transcript joins references with 、 and writes the range with an ASCII hyphen,
            // while the chips use an en dash.
            assertTrue(d.transcript().contains("引用：src/App.java、src/App.java:2-3\n"), d.transcript());
            assertEquals(List.of(), d.references(), "sent references leave the draft");
            d.click(d.rows().getFirst(), "编辑", 0);
            // Editing the sent prompt brings back the references it was sent with.
            assertEquals(List.of("@src/App.java", "@src/App.java:2–3"), d.references(), "editing the last prompt brings back its references");
        }
    }

    @Test
    void aPromptQueuedDuringASuccessfulRunStartsByItself() {
        try (var d = new PanelDriver(dir)) {
            // A short wait, so the run ends by itself instead of being stopped.
            d.send("wait 3");
            d.type("接着做");
            d.click("加入待执行队列");
            assertEquals("已加入待执行队列 · 1 条", d.status());
            // After a successful run the queued prompt starts without any click, unlike after the
            // stop above.
            d.await("the queued prompt's run", () -> !d.panel().isRunning() && d.queue().isEmpty() && d.transcript().contains("未调用模型）：\n接着做"));
            assertEquals("已完成", d.status());
        }
    }

    @Test
    void theQueueStopsAt200PromptsAndOnePickAddsAtMost12References() throws Exception {
        List<Path> files = new java.util.ArrayList<>();
        for (int i = 0; i < 13; i++) files.add(Files.writeString(dir.resolve("f" + i + ".txt"), "x"));
        try (var d = new PanelDriver(dir)) {
            d.on(CHOOSE_FILES, r -> files);
            d.click("添加项目文件引用");
            // Picking 13 files is over the 12-reference cap for one pick, so the status shows the
            // limit and no file is added.
            assertEquals(List.of("单次最多引用 12 项", List.of()), List.of(d.status(), d.references()));
            d.send("wait 40");
            d.await("the wait step", () -> d.status().equals("正在调用 wait"));
            StandInHost.onEdt(() -> {
                var enqueue = PanelDriver.buttons(d.panel(), "加入待执行队列").getFirst();
                // 201 clicks on the EDT; doClick(0) skips the visible press delay.
                for (int i = 0; i <= 200; i++) { d.input().setText("任务 " + i); enqueue.doClick(0); }
            });
            assertEquals(200, d.queue().size());
            // The 201st prompt is refused, and its text stays in the input.
            assertEquals(List.of("待执行任务最多 200 条", "任务 200"), List.of(d.status(), d.inputText()));
        }
    }

    @Test
    void unsavedEditorChangesAreSavedBeforeARunOnlyWhenTheUserAgrees() throws Exception {
        Path file = dir.resolve("a.txt");
        Files.writeString(file, "旧内容\n");
        try (var d = new PanelDriver(dir)) {
            var editor = StandInHost.openEditor(d.project, file, 0);
            // The document now differs from the file on disk, which has not been saved.
            StandInHost.onEdt(() -> editor.getDocument().setText("新内容\n"));
            d.on(YES_NO, r -> false);
            d.send("read a.txt");
            assertFalse(d.running());
            // Declining the save dialog cancels the send: nothing runs, the input is kept and the
            // file on disk is unchanged.
            assertEquals(List.of("read a.txt", "旧内容\n"), List.of(d.inputText(), Files.readString(file)));
            d.on(YES_NO, r -> true);
            d.click("发送");
            d.awaitIdle();
            assertEquals("保存项目文件", d.asked(YES_NO).getLast().title());
            // Agreeing saves the editor first, so the run reads the new content.
            assertEquals("新内容\n", Files.readString(file));
            assertTrue(d.transcript().contains("已读取 1 行"), d.transcript());
        }
    }

    @Test
    void historyListsOpensPagesBackAndRefreshesAfterANewSession() throws Exception {
        PanelDriver.settingsFile(dir);
        try (var d = new PanelDriver(dir)) {
            d.run("第一问");
            d.run("第二问");
            d.click("新建独立项目会话");
            // A new session clears the session id and the transcript.
            assertEquals("", d.panel().sessionId());
            assertEquals("", d.transcript());
            // Every popup picks its first entry.
            d.on(POPUP, r -> 0);
            d.click("本项目历史会话");
            d.await("the history", () -> d.status().startsWith("已恢复项目会话"));
            assertEquals("已恢复项目会话 · 4 条本地记录", d.status());
            assertEquals("本项目历史会话", d.asked(POPUP).getFirst().title());
            // The first page shows only the later question.
            assertTrue(d.transcript().contains("第二问") && !d.transcript().contains("第一问"), d.transcript());
            d.click("加载更早消息");
            d.await("the older page", () -> d.transcript().contains("第一问"));
            // The older page brings back the first question, for four rows in all.
            assertEquals(4, d.rows().size());
            d.type("留着的草稿");
            d.click("重新读取当前会话");
            d.await("the refreshed page", () -> !d.transcript().contains("第一问"));
            // Refreshing reloads only the latest page, so the first question disappears, and the
            // draft in the input is kept.
            assertEquals("留着的草稿", d.inputText());
        }
    }

    @Test
    void transcriptCopiesEditsAndRetriesAMessageAndSearchFindsItsText() {
        try (var d = new PanelDriver(dir)) {
            d.run("你好 CodeGhost");
            // The first row is the user's message.
            var user = d.rows().getFirst();
            d.click(user, "复制", 0);
            assertEquals("你好 CodeGhost", CopyPasteManager.getInstance().getContents(DataFlavor.stringFlavor));
            d.click(user, "编辑", 0);
            assertEquals("你好 CodeGhost", d.inputText());
            // Editing replaced the empty draft without asking.
            assertTrue(d.asked(YES_NO).isEmpty(), "an empty draft is replaced without asking");
            d.type("别的草稿");
            d.on(YES_NO, r -> true);
            d.click(user, "重发", 0);
            d.awaitIdle();
            assertEquals(1, d.asked(YES_NO).size());
            // Retrying with a draft in place asks once, and the prompt is sent again, so the reply
            // echoes it twice.
            assertEquals(2, count(d.transcript(), "未调用模型）：\n你好 CodeGhost"), d.transcript());
            d.click("搜索当前已加载对话");
            var search = PanelDriver.edt(() -> PanelDriver.first(d.panel(), TranscriptSearch.class, s -> true));
            // The search ignores case: "codeghost" matches "CodeGhost".
            StandInHost.onEdt(() -> PanelDriver.first(search, JTextField.class, f -> true).setText("你好 codeghost"));
            var counter = PanelDriver.edt(() -> PanelDriver.first(search, JLabel.class, l -> true));
            // 4 matches: two user rows and the two replies that echo the prompt.
            assertEquals("1/4", PanelDriver.edt(counter::getText));
            d.click(search, "下一处", 0);
            assertEquals("2/4", PanelDriver.edt(counter::getText));
            d.click(search, "上一处", 0);
            d.click(search, "上一处", 0);
            // Going back twice from 2 lands on 1, then wraps around to 4.
            assertEquals("4/4", PanelDriver.edt(counter::getText));
        }
    }

    @Test
    void modelReasoningAndAgentChoosersSetTheRouteOfTheNextRun() throws Exception {
        PanelDriver.settingsFile(dir);
        try (var d = new PanelDriver(dir)) {
            // Popups are answered by title: model chooser, reasoning chooser, and the agent
            // chooser for any other title.
            d.on(POPUP, r -> switch (r.title()) {
                case "选择执行模型" -> option(r, "本地演示 · demo-large");
                case "模型思考设置" -> option(r, "高思考");
                default -> option(r, "代码审查");
            });
            d.send("wait 40");
            d.type("排队前的路由");
            // The prompt is queued before the model changes, so it keeps the earlier route.
            d.click("加入待执行队列");
            d.click("停止本轮执行");
            d.awaitIdle();
            d.click("沿用桌面模型");
            d.await("the model", () -> d.buttonText("执行模型：").equals("demo-large"));
            d.click(d.panel(), "撤回到输入框编辑", 0);
            d.pressEnter();
            d.awaitIdle();
            // The prompt pulled back from the queue and sent again does not report a local model.
            assertFalse(d.transcript().contains("模型：local"), "a task pulled back from the queue keeps the route it was queued with");
            d.click("沿用桌面模型");
            d.await("the model", () -> d.buttonText("执行模型：").equals("demo-large"));
            d.click("思考设置");
            d.await("the reasoning", () -> d.buttonText("思考设置").equals("高"));
            // The reasoning popup offers five levels, starting with the runtime default.
            assertEquals(List.of("跟随运行程序默认", "关闭思考", "低思考", "中思考", "高思考"),
                    d.asked(POPUP).getLast().options().stream().map(String::valueOf).toList());
            d.click("选择已启用的 Agent");
            d.await("the agent", () -> d.buttonText("当前 Agent：").equals("代码审查"));
            d.run("检查代码");
            String shown = d.transcript();
            // The run reports the chosen model with its route revision, the agent and the
            // reasoning level.
            assertTrue(shown.contains("模型：local / demo-large · 路由版本 r1") && shown.contains("Agent：reviewer") && shown.contains("思考：高"), shown);
            d.click("新开独立会话面板");
            d.awaitSettled();
            // The split tab starts with an empty transcript but the same model and reasoning
            // labels.
            assertEquals(List.of(2, "", "demo-large", "高"), List.of(d.tabs().length, d.transcript(), d.buttonText("执行模型："), d.buttonText("思考设置")),
                    "the split tab starts empty with the same route");
        }
    }

    @Test
    void slashCommandsPresetsAndTheAtHashBangShortcutsFillTheDraft() throws Exception {
        PanelDriver.settingsFile(dir);
        Files.writeString(dir.resolve("README.md"), "说明\n");
        try (var d = new PanelDriver(dir)) {
            d.click("插入项目指令");
            d.clickMenu("/review");
            // A slash command is inserted with a trailing space.
            assertEquals("/review ", d.inputText());
            d.type("");
            d.click("插入轻量任务提示词");
            d.clickMenu(PromptPresets.LIGHTWEIGHT.get(1).label());
            assertEquals(PromptPresets.LIGHTWEIGHT.get(1).prompt(), d.inputText());
            d.on(CHOOSE_FILES, r -> dir.resolve("README.md"));
            d.on(POPUP, r -> option(r, "代码审查"));
            d.focusInput();
            d.type("@");
            // Typing @ in the focused input opens the file chooser. The character is not left in
            // the input, and the picked file becomes a reference.
            d.await("the @ reference", () -> d.references().equals(List.of("@README.md")) && d.inputText().isEmpty());
            d.focusInput();
            d.type("#");
            // # opens the agent chooser and is also removed from the input.
            d.await("the # agent", () -> d.buttonText("当前 Agent：").equals("代码审查") && d.inputText().isEmpty());
            d.focusInput();
            d.type("!");
            // ! opens the preset menu; an item selected in the menu path shows that it is open.
            d.await("the ! presets", () -> javax.swing.MenuSelectionManager.defaultManager().getSelectedPath().length > 0);
            d.clickMenu(PromptPresets.LIGHTWEIGHT.get(2).label());
            // Choosing a preset fills the input with its prompt.
            assertEquals(PromptPresets.LIGHTWEIGHT.get(2).prompt(), d.inputText());
        }
    }
}
