/*
 * Web workbench jobs on stored sessions and workspace data, driven through CodeGhostPanel.webMessage
 * as WorkbenchView joins it (see WebDriver), with the runtime stand-in's .codeghost/ store and git:
 * history paging, refresh and detach; opening a session (plain, reattach and retry branches);
 * session info, rename, archive and delete; the diff and review restore of a run's change; worktrees.
 */
package cn.ixtadex.codeghost;

import static cn.ixtadex.codeghost.WebDriver.obj;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TestDialogManager.Kind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test uses its own temporary directory and WebDriver. Session files and git state are read
 * from that directory.
 */
class WebSessionTest {
    @TempDir Path dir;

    /** Runs the prompts one after another in the tracked page; returns the session id. */
    static String run(WebDriver d, String... prompts) {
        // Stays null when no prompts are given. With several prompts, only the last session id is
        // returned.
        String session = null;
        for (String prompt : prompts) {
            // Each prompt must report its session and finish successfully before the next one is
            // sent, so the prompts never overlap.
            d.ok(d.post("send", "text", prompt));
            session = d.next("session").get("sessionId").getAsString();
            assertTrue(d.next("finished").get("success").getAsBoolean());
        }
        return session;
    }

    /**
     * The payload's alternating names and values are packed into one object by obj. The result is
     * sent as an inspect message with operation workspace, and the checked reply is returned.
     */
    static JsonObject workspace(WebDriver d, Object... payload) {
        return d.ok(d.post("inspect", "operation", "workspace", "payload", obj(payload)));
    }

    static List<String> roles(JsonObject history) {
        // Lists the role of every message in the history page's data, in page order.
        return history.getAsJsonObject("data").getAsJsonArray("messages").asList().stream().map(m -> m.getAsJsonObject().get("role").getAsString()).toList();
    }

    static String first(JsonObject history) {
        // Returns the text of the page's first message and fails on an empty page.
        return history.getAsJsonObject("data").getAsJsonArray("messages").get(0).getAsJsonObject().get("text").getAsString();
    }

    @Test void historyPagesRefreshesAndDetaches() throws Exception {
        try (WebDriver d = new WebDriver(dir)) {
            // Both prompts share one session, so the history holds four messages: a user and an
            // assistant message for each prompt.
            String session = run(d, "first", "second");
            JsonArray sessions = d.ok(d.post("inspect", "operation", "sessions")).getAsJsonArray("sessions");
            assertEquals(session, sessions.get(0).getAsJsonObject().get("id").getAsString());
            // Detaching clears the page but keeps the draft, which the status text reports.
            d.post("detachSession", "sessionId", session);
            d.next("clear");
            d.snapshot(s -> s.get("sessionId").getAsString().isEmpty() && s.get("status").getAsString().contains("输入草稿已保留"));

            // A null before asks for the latest page. That page starts at message index 2, the
            // second prompt, and returns 2 as the cursor for older messages. It replaces the view,
            // so prepend is false.
            d.post("history", "sessionId", session, "before", null);
            JsonObject latest = d.next("history");
            assertFalse(latest.get("prepend").getAsBoolean());
            assertEquals(2, latest.getAsJsonObject("data").get("before").getAsInt());
            assertEquals("second", first(latest));
            d.snapshot(s -> s.get("sessionId").getAsString().equals(session));
            // Passing the cursor 2 loads messages 0 and 1, which are prepended. A null before in
            // that reply means no older messages remain.
            d.post("history", "sessionId", session, "before", 2);
            JsonObject older = d.next("history");
            assertTrue(older.get("prepend").getAsBoolean());
            assertEquals(List.of("user", "assistant"), roles(older));
            assertTrue(first(older).equals("first") && older.getAsJsonObject("data").get("before").isJsonNull());

            d.post("draft", "text", "keep");
            d.snapshot(s -> s.get("draft").getAsString().equals("keep"));
            // refresh reloads the latest page as a replacement and leaves the draft untouched.
            d.post("refresh");
            assertFalse(d.next("history").get("prepend").getAsBoolean());
            assertEquals("keep", d.last().get("draft").getAsString());
        }
    }

    @Test void openSessionSwitchesOrBranchesWithReattachAndRetry() throws Exception {
        try (WebDriver d = new WebDriver(dir)) {
            String session = run(d, "first");
            // new starts an empty conversation, so opening the stored session switches the tab
            // back to it. The test waits for the panel's session id and then follows the page,
            // leaving two conversations.
            d.ok(d.post("new"));
            d.post("openSession", "sessionId", session, "draft", "", "retry", false, "reattachRequired", false);
            d.await(() -> d.panel().sessionId().equals(session) ? true : null, "conversation switch");
            d.attach();
            assertTrue(d.next("history").toString().contains("first"));
            assertEquals(2, d.last().getAsJsonArray("conversations").size());

            // With reattachRequired, the history loads, a notice asks for the original files
            // again, and the given draft is restored.
            d.ok(d.post("openSession", "sessionId", session, "draft", "附件稿", "retry", false, "reattachRequired", true));
            d.attach();
            d.next("history");
            d.next("notice", e -> e.toString().contains("重新附加原文件"));
            assertEquals("附件稿", d.last().get("draft").getAsString());

            // With retry, the draft is sent again as a turn. The two opens of an already open
            // session each add a tab, ending with three.
            d.ok(d.post("openSession", "sessionId", session, "draft", "再来", "retry", true, "reattachRequired", false));
            d.attach();
            d.next("history");
            assertEquals("再来", d.next("turn").get("text").getAsString());
            assertTrue(d.next("finished").get("success").getAsBoolean());
            assertEquals(3, d.last().getAsJsonArray("panels").size());
        }
    }

    @Test void sessionInfoRenameArchiveAndDelete() throws Exception {
        try (WebDriver d = new WebDriver(dir)) {
            String session = run(d, "first");
            Path file = dir.resolve(".codeghost/sessions/" + session + ".json");
            JsonObject info = workspace(d, "action", "sessionInfo", "sessionId", session);
            assertEquals("first", info.get("title").getAsString());
            // Each change sends the revision just read from sessionInfo, which is why the info is
            // fetched again before the archive and the delete.
            workspace(d, "action", "sessionRename", "sessionId", session, "revision", info.get("revision").getAsString(), "title", "改名");
            d.snapshot(s -> s.get("title").getAsString().equals("改名"));
            assertTrue(Files.readString(file).contains("改名"));

            info = workspace(d, "action", "sessionInfo", "sessionId", session);
            // Archiving the open session clears the page, and an archived session cannot be opened
            // until it is restored.
            workspace(d, "action", "sessionArchive", "sessionId", session, "revision", info.get("revision").getAsString(), "archived", true, "title", "改名");
            d.next("clear");
            d.snapshot(s -> s.get("sessionId").getAsString().isEmpty());
            assertEquals("请先恢复已归档对话。", d.error(d.post("openSession", "sessionId", session, "draft", "", "retry", false, "reattachRequired", false)));

            info = workspace(d, "action", "sessionInfo", "sessionId", session);
            assertTrue(info.get("archived").getAsBoolean());
            // The delete asks to confirm, then removes the session file and drops the session from
            // the list.
            workspace(d, "action", "sessionDelete", "sessionId", session, "revision", info.get("revision").getAsString(), "title", "");
            assertTrue(PanelDriver.asked(Kind.YES_NO).getLast().message().contains("删除后无法从列表恢复"));
            assertFalse(Files.exists(file));
            assertTrue(d.ok(d.post("inspect", "operation", "sessions")).getAsJsonArray("sessions").isEmpty());
        }
    }

    @Test void openDiffShowsARunsChangeAndReviewRestoresIt() throws Exception {
        Files.writeString(dir.resolve("a.txt"), "old\n");
        try (WebDriver d = new WebDriver(dir)) {
            // fullauto lets the write run without approval. The tool event that carries a runId
            // names the change to diff and restore.
            d.edt(() -> CodeGhostSettings.getInstance().getState().permissionMode = "fullauto");
            d.ok(d.post("send", "text", "write a.txt new"));
            String runId = d.next("tool", e -> e.has("runId")).get("runId").getAsString();
            d.next("finished");
            // The DIFF request shows the content before the run and after it. The new content has
            // no trailing newline because the prompt wrote the word new alone.
            d.ok(d.post("openDiff", "runId", runId, "path", "a.txt"));
            assertEquals(List.of("old\n", "new"), PanelDriver.asked(Kind.DIFF).getLast().options());
            // Restoring asks to confirm and then puts the old content back.
            assertTrue(workspace(d, "action", "review", "decision", "restore", "runId", runId, "path", "a.txt").get("restored").getAsBoolean());
            assertTrue(PanelDriver.asked(Kind.YES_NO).getLast().message().contains("撤回会还原"));
            assertEquals("old\n", Files.readString(dir.resolve("a.txt")));
        }
    }

    @Test void worktreesAreCreatedListedAndRemoved(@TempDir Path other) throws Exception {
        Files.writeString(dir.resolve("a.txt"), "a");
        // A worktree needs a repository with a commit. The author name and email are passed with
        // -c so the commit works without any global git setup.
        git("init", "-q"); git("add", "a.txt"); git("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "init");
        // toRealPath resolves links, so the string compared against the chosen path matches
        // exactly.
        Path tree = Files.createDirectories(other.resolve("wt")).toRealPath();
        try (WebDriver d = new WebDriver(dir)) {
            // Answers the directory chooser with the prepared tree and every other dialog with
            // YES.
            d.answer = r -> r.kind() == Kind.CHOOSE_FILES ? tree : Messages.YES;
            String path = d.ok(d.post("chooseDirectory")).get("path").getAsString();
            assertEquals(tree.toString(), path);
            assertTrue(workspace(d, "action", "worktreeCreate", "path", path).get("branch").getAsString().startsWith("codeghost/worktree-"));
            assertTrue(PanelDriver.asked(Kind.YES_NO).getLast().message().contains("创建工作副本"));
            assertTrue(workspace(d, "action", "worktrees").getAsJsonArray("worktrees").toString().contains(path));
            // Removing the worktree deletes its directory.
            workspace(d, "action", "worktreeRemove", "path", path);
            assertFalse(Files.exists(tree));
        }
    }

    private void git(String... args) throws Exception {
        // Every command runs against the test directory through -C, whatever the current working
        // directory is.
        var command = new java.util.ArrayList<>(List.of("git", "-C", dir.toString())); command.addAll(List.of(args));
        // inheritIO shows git's output in the test log. A non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
