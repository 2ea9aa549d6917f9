/*
 * Web workbench jobs on tabs, conversations and processes, driven through CodeGhostPanel.webMessage
 * as WorkbenchView joins it (see WebDriver): split and new panels, select, close and every tab
 * action; new conversation, switching and every conversation action (a switch replaces the tab's
 * panel and page, so the driver follows the new page); listing and stopping a tab's process.
 */
package cn.ixtadex.codeghost;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.ui.TestDialogManager.Kind;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test opens its own WebDriver on a fresh temporary directory inside try-with-resources. The
 * panel test therefore starts from a single tab: it reads p1 as the first and only id before
 * posting anything.
 */
class WebPanelsTest {
    @TempDir Path dir;

    /** The ids (or labels) of the snapshot's tabs or conversations, in order. */
    static List<String> list(JsonObject snapshot, String key, String field) {
        // Maps every object in the snapshot's array under key to the string value of field,
        // keeping the array order. A missing key or field raises an exception rather than giving
        // an empty list, so a malformed snapshot fails the test at once.
        return snapshot.getAsJsonArray(key).asList().stream().map(JsonElement::getAsJsonObject).map(o -> o.get(field).getAsString()).toList();
    }

    /**
     * Returns the id of the first element whose selected flag is true, even when key names
     * conversations. orElseThrow makes a snapshot with nothing selected fail with
     * NoSuchElementException instead of returning null.
     */
    static String selected(JsonObject snapshot, String key) {
        return snapshot.getAsJsonArray(key).asList().stream().map(JsonElement::getAsJsonObject).filter(o -> o.get("selected").getAsBoolean()).findFirst().orElseThrow().get("id").getAsString();
    }

    /** Waits until the tabs are these ids in this order. */
    static void tabs(WebDriver d, String... ids) { d.snapshot(s -> list(s, "panels", "id").equals(List.of(ids))); }

    @Test void panelsSplitSelectCloseAndTabActions() throws Exception {
        try (WebDriver d = new WebDriver(dir)) {
            // Read from the latest snapshot before any message, so p1 is the starting tab.
            String p1 = list(d.last(), "panels", "id").getFirst();
            d.ok(d.post("split"));
            d.ok(d.post("newPanel"));
            // split and newPanel each add one tab, so the test waits for three; in that snapshot
            // the new ids sit after p1 in order, giving p2 at index 1 and p3 at index 2.
            List<String> ids = list(d.snapshot(s -> s.getAsJsonArray("panels").size() == 3), "panels", "id");
            String p2 = ids.get(1), p3 = ids.get(2);
            // The reply to selectPanel is not passed to ok; the selection is checked through the
            // snapshot instead.
            d.post("selectPanel", "panelId", p1);
            d.snapshot(s -> selected(s, "panels").equals(p1));
            d.ok(d.post("panelAction", "action", "rename", "panelId", p1, "label", "主窗口"));
            // moveRight swaps p1 with its right neighbour: [p1, p2, p3] becomes [p2, p1, p3].
            // label is sent empty for actions that take no text.
            d.ok(d.post("panelAction", "action", "moveRight", "panelId", p1, "label", ""));
            tabs(d, p2, p1, p3);
            // For moveBefore, the label field carries the target tab id: p3 goes before p2, so
            // [p2, p1, p3] becomes [p3, p2, p1].
            d.ok(d.post("panelAction", "action", "moveBefore", "panelId", p3, "label", p2));
            tabs(d, p3, p2, p1);
            // moveLeft swaps p1 with its left neighbour: [p3, p2, p1] becomes [p3, p1, p2].
            d.ok(d.post("panelAction", "action", "moveLeft", "panelId", p1, "label", ""));
            tabs(d, p3, p1, p2);
            // Closing p3 leaves [p1, p2]. reopen then brings p3 back at the end rather than at its
            // old first position.
            d.post("closePanel", "panelId", p3);
            tabs(d, p1, p2);
            d.ok(d.post("panelAction", "action", "reopen", "panelId", p1, "label", ""));
            tabs(d, p1, p2, p3);

            // The draft goes to the selected tab p1. That gives p1, and later its duplicate p4,
            // content, so closeEmpty removes only the untouched p2 and p3.
            d.post("draft", "text", "keep");
            d.ok(d.post("panelAction", "action", "duplicate", "panelId", p1, "label", ""));
            JsonObject four = d.snapshot(s -> s.getAsJsonArray("panels").size() == 4);
            // p1 keeps the label it was renamed to through every move. p2 and p3 keep their
            // default labels numbered 2 and 3, and the duplicate takes p1's label plus a suffix.
            assertEquals(List.of("主窗口", "标签页 2", "标签页 3", "主窗口 副本"), list(four, "panels", "label"));
            String p4 = list(four, "panels", "id").get(3);
            d.ok(d.post("panelAction", "action", "closeEmpty", "panelId", p1, "label", ""));
            tabs(d, p1, p4);
            d.ok(d.post("panelAction", "action", "closeOthers", "panelId", p1, "label", ""));
            tabs(d, p1);
            // Closing the last remaining tab is refused with this error, so a tab always remains.
            assertEquals("至少保留一个标签页，可在标签内新建对话。", d.error(d.post("closePanel", "panelId", p1)));
        }
    }

    @Test void conversationsNewSwitchAndActions() throws Exception {
        try (WebDriver d = new WebDriver(dir)) {
            // c1 is the conversation selected in the starting tab.
            String c1 = selected(d.last(), "conversations");
            // Creating a conversation replaces the tab's panel, so it goes through replace. The
            // new conversation c2 is appended after c1 and becomes the selected one.
            String c2 = replace(d, null, "newConversation");
            assertEquals(List.of(c1, c2), list(d.last(), "conversations", "id"));
            // For conversation actions, targetId is overloaded. rename uses it as the new label,
            // and move uses it as the id to place before: c2 moves ahead of c1.
            d.ok(d.post("conversationAction", "action", "rename", "conversationId", c2, "targetId", "草稿二"));
            d.ok(d.post("conversationAction", "action", "move", "conversationId", c2, "targetId", c1));
            d.snapshot(s -> list(s, "conversations", "label").equals(List.of("草稿二", "新对话")));

            // A switch also replaces the page; passing c1 as the expected value checks that the
            // switch landed on it.
            replace(d, c1, "conversationSwitch", "conversationId", c1);
            // duplicate appends c3 at the end and selects it, so the order becomes [c2, c1, c3].
            // Its label is c1's default label plus the copy suffix.
            String c3 = replace(d, null, "conversationAction", "action", "duplicate", "conversationId", c1, "targetId", "");
            assertEquals(List.of(c2, c1, c3), list(d.last(), "conversations", "id"));
            assertEquals("新对话 副本", d.last().getAsJsonArray("conversations").get(2).getAsJsonObject().get("label").getAsString());
            // Closing c2 leaves [c1, c3]. reopen, posted with c3's id, brings c2 back and selects
            // it, which replaces the page once more.
            d.ok(d.post("conversationAction", "action", "close", "conversationId", c2, "targetId", ""));
            d.snapshot(s -> list(s, "conversations", "id").equals(List.of(c1, c3)));
            replace(d, c2, "conversationAction", "action", "reopen", "conversationId", c3, "targetId", "");
        }
    }

    /** Posts a message that replaces the tab's panel and page, follows the new page, and checks (or returns) its selected conversation. */
    static String replace(WebDriver d, String expected, String type, Object... fields) {
        // Holds the current panel so that replacement can be detected by object identity after the
        // post.
        CodeGhostPanel old = d.panel();
        d.post(type, fields);
        // The supplier yields null until d.panel() returns a different object, which keeps await
        // waiting; the label names what is awaited.
        d.await(() -> d.panel() != old ? true : null, "replaced panel");
        // attach must come before reading d.last(); otherwise the selected conversation would be
        // read from the old page.
        d.attach();
        String now = selected(d.last(), "conversations");
        // A null expected value skips the check, and the method only returns the new selection.
        if (expected != null) assertEquals(expected, now);
        return now;
    }

    @Test void processesAreListedAndStopped() throws Exception {
        try (WebDriver d = new WebDriver(dir)) {
            // A 30-second wait keeps a run, and so a process, alive while it is listed. The
            // activity event shows the run has started.
            d.ok(d.post("send", "text", "wait 30"));
            d.next("activity");
            // Only one run exists, so the first item of the processes reply is this tab's run.
            JsonObject item = d.ok(d.post("processes")).getAsJsonArray("items").get(0).getAsJsonObject();
            assertTrue(item.get("running").getAsBoolean() && item.get("pid").getAsLong() > 0);
            String panel = item.get("panelId").getAsString();
            assertEquals(list(d.last(), "panels", "id").getFirst(), panel);
            // A requestId that does not match the running request is refused with an error, so a
            // stale request cannot stop whatever runs now.
            assertEquals("此任务已结束或发生变化，未停止其他任务。", d.error(d.post("stopPanelProcess", "panelId", panel, "requestId", "other")));
            // With the matching requestId, the stop goes through a YES_NO confirmation, and the
            // run then finishes without success.
            d.ok(d.post("stopPanelProcess", "panelId", panel, "requestId", item.get("requestId").getAsString()));
            assertTrue(PanelDriver.asked(Kind.YES_NO).getLast().message().contains("停止此窗口的当前任务"));
            assertFalse(d.next("finished").get("success").getAsBoolean());
        }
    }
}
