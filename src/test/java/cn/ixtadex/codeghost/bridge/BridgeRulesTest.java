/*
 * Rules of the bridge classes that a fault would break: frame reading and field access, request
 * validation with its Chinese messages, ending a child's whole process tree, and the inspection
 * connection restarting a dead process and letting only the query in flight cancel it.
 */
package cn.ixtadex.codeghost.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BridgeRulesTest {
    @TempDir Path workspace;

    /** A reader of n characters "a" followed by a newline, without holding them in memory. */
    private static BufferedReader line(int n) {
        return new BufferedReader(new Reader() {
            // Counts the n + 1 characters left; the one written as the count hits zero is the
            // newline, so n = 2 gives "aa\n", then -1.
            private int left = n + 1;
            @Override public int read(char[] buffer, int offset, int length) {
                if (left == 0) return -1;
                int count = Math.min(length, left);
                for (int i = 0; i < count; i++) buffer[offset + i] = --left == 0 ? '\n' : 'a';
                return count;
            }
            @Override public void close() {}
        });
    }

    @Test
    void framesAreReadWithinTheBoundAndFieldsReadAsText() throws IOException {
        // CRLF ends a frame like LF, a blank line is an empty frame, and text without a final
        // newline is still a frame.
        BufferedReader reader = new BufferedReader(new StringReader("{\"a\":1}\r\n\nlast"));
        assertEquals("{\"a\":1}", BridgeProtocol.readFrame(reader));
        assertEquals("", BridgeProtocol.readFrame(reader));
        assertEquals("last", BridgeProtocol.readFrame(reader));
        assertNull(BridgeProtocol.readFrame(reader));
        // The bound is inclusive: a line of exactly MAX_FRAME_CHARS comes back whole, and one
        // character more is an IOException rather than a cut frame.
        assertEquals(BridgeProtocol.MAX_FRAME_CHARS, BridgeProtocol.readFrame(line(BridgeProtocol.MAX_FRAME_CHARS)).length());
        assertThrows(IOException.class, () -> BridgeProtocol.readFrame(line(BridgeProtocol.MAX_FRAME_CHARS + 1)));
        JsonObject frame = BridgeProtocol.parse("{\"n\":7,\"nil\":null,\"o\":{},\"s\":\"文本\"}");
        // text gives a number as its string and an empty string for JSON null, an object or a
        // missing key.
        assertEquals(List.of("7", "", "", "文本", ""), List.of("n", "nil", "o", "s", "missing").stream().map(k -> BridgeProtocol.text(frame, k)).toList());
        // A valid JSON value that is not an object and text that is not JSON at all get different
        // messages.
        assertEquals("运行时帧不是 JSON 对象", assertThrows(IllegalArgumentException.class, () -> BridgeProtocol.parse("[1]")).getMessage());
        assertEquals("运行时帧不是有效 JSON", assertThrows(IllegalArgumentException.class, () -> BridgeProtocol.parse("{")).getMessage());
    }

    @Test
    void requestFrameRefusesInvalidInputWithAMessageAndStartSendsNothing() {
        // Builds the frame with a valid id and returns the refusal's message; a request that
        // builds without throwing fails the assertion.
        Function<BridgeRequest, String> refusal = request -> assertThrows(IllegalArgumentException.class, () -> request.frame("req-1")).getMessage();
        // The frame must carry x/.. resolved to the plain workspace path, and the preview map is
        // keyed by attachment path.
        BridgeRequest valid = new BridgeRequest(workspace.resolve("x/.."), "任务", "", true, "safe", List.of("write_file"), "", "", "",
                List.of("/tmp/a.png"), "", "", Map.of("/tmp/a.png", "data:image/png;base64,AA"));
        JsonObject frame = valid.frame("req-1");
        assertEquals(workspace.toString(), BridgeProtocol.text(frame, "workspace"));
        // An empty session id, model and reasoning are left out of the frame rather than sent as
        // empty strings.
        assertFalse(frame.has("sessionId") || frame.has("model") || frame.has("reasoning"));
        assertEquals("data:image/png;base64,AA", BridgeProtocol.text(frame.getAsJsonArray("attachments").get(0).getAsJsonObject(), "preview"));
        // The request id is checked too: a space makes it invalid, while req-1 passes.
        assertEquals("任务身份无效，未发送", assertThrows(IllegalArgumentException.class, () -> valid.frame("bad id")).getMessage());
        // Each request below breaks one rule: relative workspace, session id with a slash, the
        // delete_file grant, reasoning medium, 13 attachments against a limit of 12.
        assertEquals("请先打开本地项目", refusal.apply(new BridgeRequest(Path.of("rel"), "任务", "", true, "safe", List.of(), "", "", "", List.of(), "", "", Map.of())));
        assertEquals("会话身份无效，请新建会话", refusal.apply(new BridgeRequest(workspace, "任务", "s/1", true, "safe", List.of(), "", "", "", List.of(), "", "", Map.of())));
        assertEquals("会话授权范围无效", refusal.apply(new BridgeRequest(workspace, "任务", "", true, "safe", List.of("delete_file"), "", "", "", List.of(), "", "", Map.of())));
        assertEquals("思考设置无效，请重新选择", refusal.apply(new BridgeRequest(workspace, "任务", "", true, "safe", List.of(), "", "", "medium", List.of(), "", "", Map.of())));
        assertEquals("附件最多 12 个", refusal.apply(new BridgeRequest(workspace, "任务", "", true, "safe", List.of(), "", "", "",
                Collections.nCopies(13, "/tmp/a.png"), "", "", Map.of())));
        // MAX_FRAME_CHARS / 3 + 1 characters are fewer than the bound, yet refused: counted three
        // each they reach at least MAX_FRAME_CHARS + 1.
        BridgeRequest huge = new BridgeRequest(workspace, "长".repeat(BridgeProtocol.MAX_FRAME_CHARS / 3 + 1), "", true, "safe", List.of(), "", "", "", List.of(), "", "", Map.of());
        assertEquals("任务内容过大，请减少引用或附件", refusal.apply(huge));
        AtomicBoolean completed = new AtomicBoolean();
        // A blank prompt must be refused by start itself, synchronously, and the exit callback
        // must not fire.
        AgentProcess process = new AgentProcess(new BridgeConfig(List.of(StandIn.EXE.toString(), "ide", "--stdio"), Duration.ofSeconds(5),
                Duration.ofSeconds(5), Duration.ofSeconds(5)), new BridgeRequest(workspace, " ", "", true, "safe", List.of(), "", "", "", List.of(), "", "", Map.of()),
                event -> {}, exit -> completed.set(true));
        assertEquals("请输入任务", assertThrows(IllegalArgumentException.class, process::start).getMessage());
        assertFalse(completed.get());
    }

    /** The middle shell exits after a second, leaving its sleep orphaned: only capture() still knows it. */
    @Test
    void stopEndsTheChildAndEveryDescendantSeenAndIsSafeTwice() throws Exception {
        // The subshell backgrounds a sleep, prints its pid, sleeps a second and exits, orphaning
        // that sleep; the outer shell starts another sleep and waits.
        Process process = new ProcessBuilder("bash", "-c", "(sleep 300 & echo $!; sleep 1); sleep 300 & wait").start();
        long orphan = Long.parseLong(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().strip());
        OwnedProcess owned = new OwnedProcess(process);
        // capture runs inside that first second, while the orphan-to-be is still a descendant.
        owned.capture();
        ProcessHandle grandchild = ProcessHandle.of(orphan).orElseThrow();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (process.descendants().anyMatch(h -> h.pid() == orphan) && System.nanoTime() < deadline) Thread.sleep(100);
        // Confirms the orphan is no longer reachable through descendants, so only what capture
        // recorded can end it.
        assertFalse(process.descendants().anyMatch(h -> h.pid() == orphan), "the orphan left the tree");
        List<ProcessHandle> tree = process.descendants().toList();
        owned.stop();
        owned.stop();
        // Waiting on the orphan's exit shows stop ended a process that had already left the tree.
        grandchild.onExit().get(5, TimeUnit.SECONDS);
        assertFalse(process.isAlive());
        assertTrue(tree.stream().noneMatch(ProcessHandle::isAlive));
    }

    private static JsonObject request(Path workspace) {
        JsonObject request = JsonParser.parseString("{\"operation\":\"sessions\"}").getAsJsonObject();
        request.addProperty("workspace", workspace.toString());
        return request;
    }

    @Test
    void connectionRestartsADeadProcessAndOnlyTheQueryInFlightCancels() throws Exception {
        try (var connection = new InspectionConnection()) {
            connection.configure(true);
            // Reads one request line, answers with the shell's own pid and exits, so the kept
            // process is dead after every query.
            List<String> oneShot = List.of("bash", "-c", "read line; echo \"{\\\"pid\\\":$$}\"");
            String first = BridgeProtocol.text(connection.query(oneShot, request(workspace), this, () -> false), "pid");
            Thread.sleep(200);
            String second = BridgeProtocol.text(connection.query(oneShot, request(workspace), this, () -> false), "pid");
            // A different pid shows the connection started a new process instead of failing on the
            // dead one.
            assertNotEquals(first, second);
            Object owner = new Object();
            // This process reads the request and never answers, so the query blocks on another
            // thread under owner.
            var stuck = CompletableFuture.supplyAsync(() -> {
                try { return connection.query(List.of("bash", "-c", "read line; sleep 60"), request(workspace), owner, () -> false); }
                catch (Exception e) { throw new RuntimeException(e); }
            });
            Thread.sleep(500);
            // Cancelling for an owner that has no query in flight must leave the stuck query
            // running.
            connection.cancel(new Object());
            Thread.sleep(300);
            assertFalse(stuck.isDone());
            connection.cancel(owner);
            var failure = assertThrows(ExecutionException.class, () -> stuck.get(5, TimeUnit.SECONDS));
            // ExecutionException wraps the lambda's RuntimeException, which wraps the IOException
            // that query threw.
            assertTrue(failure.getCause().getCause() instanceof IOException, failure.toString());
        }
    }
}
