/*
 * Web workbench jobs around a run, driven through CodeGhostPanel.webMessage as WorkbenchView joins
 * it (see WebDriver): send with its streamed events, and stop; approvals and plan review; the queue
 * during a run; the message actions; a new session.
 */
package cn.ixtadex.codeghost;

import static cn.ixtadex.codeghost.WebDriver.texts;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TestDialogManager.Kind;

import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a fresh temporary directory and its own WebDriver, closed by try-with-resources,
 * so queues, sessions and files do not leak between tests.
 */
class WebRunTest {
    @TempDir Path dir;

    @Test void sendStreamsTheRunAndStopEndsIt() throws Exception {
        // a.txt is written before the driver opens, so the read tool's preview can contain its
        // first line.
        Files.writeString(dir.resolve("a.txt"), "alpha\nbeta\n");
        try (WebDriver d = new WebDriver(dir)) {
            JsonObject idle = d.last();
            // Both capability flags are checked on the idle snapshot, before any send.
            assertFalse(idle.get("supportsSync").getAsBoolean());
            assertFalse(idle.get("supportsCodeIntelligence").getAsBoolean());
            // The next calls expect the run's events in this order: the turn echoing the prompt,
            // the session, the tool with its preview, the result, and a successful finish.
            d.ok(d.post("send", "text", "read a.txt"));
            assertEquals("read a.txt", d.next("turn").get("text").getAsString());
            String session = d.next("session").get("sessionId").getAsString();
            assertTrue(d.next("tool").get("preview").getAsString().contains("alpha"));
            assertTrue(d.next("result").get("success").getAsBoolean());
            assertTrue(d.next("finished").get("success").getAsBoolean());
            // Waits until the run is over and the snapshot carries the same session id as the
            // session event.
            d.snapshot(s -> !s.get("running").getAsBoolean() && s.get("sessionId").getAsString().equals(session));

            // The 30-second wait keeps the run busy so that stop has something to end. The
            // activity filter ensures the wait tool has actually started.
            d.ok(d.post("send", "text", "wait 30"));
            d.next("activity", e -> e.get("tool").getAsString().equals("wait"));
            d.snapshot(s -> s.get("running").getAsBoolean());
            d.post("stop");
            assertFalse(d.next("finished").get("success").getAsBoolean());
            // The stop is recorded in the session's JSON file under .codeghost/sessions, named by
            // the session id captured earlier.
            assertTrue(Files.readString(dir.resolve(".codeghost/sessions/" + session + ".json")).contains("任务已停止"));
        }
    }

    @Test void approvalsAndPlanDecisionReachTheRuntime() throws Exception {
        try (WebDriver d = new WebDriver(dir)) {
            // Each of the four writes asks for approval, except those covered by a session grant.
            d.ok(d.post("send", "text", "write a.txt A\nwrite b.txt B\nwrite c.txt C\nwrite d.txt D"));
            String first = d.next("approval").get("approvalId").getAsString();
            // An unknown approval id is refused with an error, and the real first approval stays
            // pending.
            assertEquals("审批已失效", d.error(d.post("approval", "approvalId", "approval-9", "value", "approve")));
            // a.txt is rejected, b.txt approved once and c.txt approved for the session. The grant
            // covers d.txt and the later e.txt, so the files exist as [false, true, true, true,
            // true] and only three approval events appear.
            d.post("approval", "approvalId", first, "value", "reject");
            d.post("approval", "approvalId", d.next("approval").get("approvalId").getAsString(), "value", "approve");
            JsonObject third = d.next("approval");
            assertTrue(third.get("sessionEligible").getAsBoolean());
            d.post("approval", "approvalId", third.get("approvalId").getAsString(), "value", "approve-session");
            assertTrue(d.next("finished").get("success").getAsBoolean());
            d.ok(d.post("send", "text", "write e.txt E"));
            d.next("finished");
            assertEquals(List.of(false, true, true, true, true), List.of("a", "b", "c", "d", "e").stream().map(f -> Files.exists(dir.resolve(f + ".txt"))).toList());
            assertEquals(3, d.events().stream().filter(e -> e.get("type").getAsString().equals("approval")).count());

            // The setting is changed on the EDT through d.edt. In plan mode the write waits for a
            // plan-review notice instead of an approval.
            d.edt(() -> CodeGhostSettings.getInstance().getState().permissionMode = "plan");
            d.ok(d.post("send", "text", "write p.txt P"));
            String plan = d.next("notice", e -> e.get("kind").getAsString().equals("plan-review")).get("planId").getAsString();
            // The note given with the decision reappears in parentheses in the result text, and
            // the write then runs.
            d.post("planDecision", "planId", plan, "decision", "approve", "note", "先备份");
            assertTrue(d.next("result").get("text").getAsString().contains("计划已确认（先备份）"));
            assertEquals("P", Files.readString(dir.resolve("p.txt")));
        }
    }

    @Test void queueIsReorderedEditedSteeredAndStarted() throws Exception {
        try (WebDriver d = new WebDriver(dir)) {
            // The long wait keeps the run busy, so the next four sends are queued instead of
            // started.
            d.ok(d.post("send", "text", "wait 30"));
            d.next("activity");
            for (String text : List.of("s1", "m1", "m2", "x1")) d.ok(d.post("send", "text", text));
            d.snapshot(s -> texts(s, "queue").equals(List.of("s1", "m1", "m2", "x1")));
            // Moving index 0 down by one turns [s1, m1, m2, x1] into [m1, s1, m2, x1]. Removing
            // index 3 drops x1, giving [m1, s1, m2].
            d.post("queueMove", "index", 0, "direction", 1);
            d.post("queueRemove", "index", 3);
            d.snapshot(s -> texts(s, "queue").equals(List.of("m1", "s1", "m2")));
            // Editing index 2 takes m2 out of the queue and restores it as the draft, leaving [m1,
            // s1].
            d.post("queueEdit", "index", 2);
            assertEquals("m2", d.next("draftRestored").get("text").getAsString());
            // Steering index 1 sends s1 to the running task as an added request, so the queue is
            // left as [m1] while the draft still holds m2.
            d.post("queueSteer", "index", 1);
            d.next("notice", e -> e.toString().contains("已收到追加要求：s1"));
            d.snapshot(s -> texts(s, "queue").equals(List.of("m1")) && s.get("draft").getAsString().equals("m2"));

            // While busy, this send is queued as [m1, wait 20]. queueSendNow at index 1 asks to
            // confirm, ends the current run without success and starts wait 20 at once.
            d.ok(d.post("send", "text", "wait 20"));
            d.post("queueSendNow", "index", 1);
            assertFalse(d.next("finished").get("success").getAsBoolean());
            assertEquals("wait 20", d.next("turn").get("text").getAsString());
            assertTrue(PanelDriver.asked(Kind.YES_NO).getLast().message().contains("立即处理"));
            d.next("activity");
            // After the stop, m1 stays queued rather than starting by itself; queueStart then runs
            // it and empties the queue.
            d.post("stop");
            d.next("finished");
            d.snapshot(s -> !s.get("running").getAsBoolean() && texts(s, "queue").equals(List.of("m1")));
            d.post("queueStart");
            assertEquals("m1", d.next("turn").get("text").getAsString());
            assertTrue(d.next("finished").get("success").getAsBoolean());
            d.snapshot(s -> texts(s, "queue").isEmpty());
        }
    }

    @Test void messageActionsEditRetryCopyExportOpenAndLink() throws Exception {
        Files.writeString(dir.resolve("a.txt"), "one\ntwo\nthree\n");
        Path export = dir.resolve("out.md");
        try (WebDriver d = new WebDriver(dir)) {
            // editLast restores the last prompt as the draft. retryLast asks to confirm and then
            // sends that prompt again as a new turn.
            d.ok(d.post("send", "text", "hello"));
            d.next("finished");
            d.post("editLast");
            assertEquals("hello", d.next("draftRestored").get("text").getAsString());
            d.snapshot(s -> s.get("draft").getAsString().equals("hello"));
            d.post("retryLast");
            assertEquals("hello", d.next("turn").get("text").getAsString());
            assertTrue(d.next("finished").get("success").getAsBoolean());
            assertTrue(PanelDriver.asked(Kind.YES_NO).getLast().message().contains("重新发送"));

            d.ok(d.post("copy", "text", "复制我"));
            assertEquals("复制我", CopyPasteManager.getInstance().getContents(DataFlavor.stringFlavor));
            // Answers SAVE_FILE dialogs with the export path and every other dialog with YES.
            d.answer = r -> r.kind() == Kind.SAVE_FILE ? export : Messages.YES;
            d.ok(d.post("export", "title", "会话", "content", "# 会话\n"));
            assertEquals("# 会话\n", Files.readString(export));
            d.ok(d.post("openFile", "path", "a.txt", "line", 2));
            // Editor state is read on the EDT through d.edt.
            assertEquals(List.of("a.txt", 1), d.edt(() -> {
                var editor = FileEditorManager.getInstance(d.project).getSelectedTextEditor();
                return List.of(FileDocumentManager.getInstance().getFile(editor.getDocument()).getName(),
                        editor.getDocument().getLineNumber(editor.getContentComponent().getCaretPosition()));
            }));
            // The https address is handed to a BROWSE request, which await polls for. A plain http
            // address is refused with an error instead.
            d.post("link", "url", "https://example.com/doc");
            d.await(() -> PanelDriver.asked(Kind.BROWSE).stream().filter(r -> r.message().equals("https://example.com/doc")).findFirst().orElse(null), "browse");
            assertEquals("链接地址不受支持", d.error(d.post("link", "url", "http://example.com")));
        }
    }

    @Test void newSessionAsksBeforeDroppingTheQueue() throws Exception {
        try (WebDriver d = new WebDriver(dir)) {
            // The stop leaves the queued prompt later in place once the run has ended.
            d.ok(d.post("send", "text", "wait 30"));
            String session = d.next("session").get("sessionId").getAsString();
            d.ok(d.post("send", "text", "later"));
            d.post("stop");
            d.next("finished");
            d.snapshot(s -> !s.get("running").getAsBoolean() && texts(s, "queue").equals(List.of("later")));
            // Declining the confirmation cancels new with an error, and the current session id is
            // kept.
            d.answer = r -> Messages.NO;
            assertEquals("已取消新建，原对话已保留。", d.error(d.post("new")));
            assertEquals(session, d.last().get("sessionId").getAsString());
            // Even after detaching, so that no session is open, the non-empty queue still triggers
            // the question, and declining still cancels.
            d.post("detachSession", "sessionId", session);
            assertEquals("已取消新建，原对话已保留。", d.error(d.post("new")), "declining also counts without a session");
            // Accepting drops the queue, clears the page, empties the session id and restores the
            // default title.
            d.answer = r -> Messages.YES;
            d.ok(d.post("new"));
            d.next("clear");
            d.snapshot(s -> s.get("sessionId").getAsString().isEmpty() && texts(s, "queue").isEmpty() && s.get("title").getAsString().equals("新会话"));
        }
    }
}
