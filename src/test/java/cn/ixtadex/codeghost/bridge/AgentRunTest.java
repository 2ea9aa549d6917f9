/*
 * Agent runs through AgentProcess against the real runtime stand-in on a temporary workspace:
 * streaming to a successful result, the three approval decisions and a session grant, cancel,
 * steering, plan review, and a missing capability stopping the request before it is sent.
 */
package cn.ixtadex.codeghost.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.ixtadex.codeghost.ContextDraft;
import cn.ixtadex.codeghost.SessionPermissions;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts a StandIn.Run on its own temporary workspace inside try-with-resources, so the
 * process is closed even when an assertion fails.
 */
class AgentRunTest {
    @TempDir Path workspace;

    /**
     * Shorthand for reading a string field of an event through BridgeProtocol.text.
     */
    private static String text(JsonObject event, String key) { return BridgeProtocol.text(event, key); }

    @Test
    void runStreamsItsEventsAndEndsSuccessfulWithASession() throws Exception {
        Files.writeString(workspace.resolve("App.java"), "class App {}\n");
        ContextDraft draft = new ContextDraft();
        // Capturing App.java into the draft makes the prompt carry a reference to it, which the
        // result text later names.
        draft.addAll(List.of(ContextDraft.capture(workspace, workspace.resolve("App.java"), false, null, 0, 0)));
        // The escaped sequence in the source reaches the runtime as a literal backslash-n, which
        // the write turns into a line break. The file then holds two lines, and file-stats reports
        // 2 additions. demo-1, the thinking value, local and r1 come back in the result text.
        BridgeRequest request = new BridgeRequest(workspace, draft.prompt("整理说明\nwrite docs/README.md 第一行\\n第二行\ntask 检查引用"),
                "", true, "fullauto", List.of(), "demo-1", "", "高", List.of(), "local", "r1", Map.of());
        try (var run = new StandIn.Run(request)) {
            // The events are read in emission order: session, start, thinking, the write_file
            // activity, tool, two subagent updates, file-stats, text, usage and result.
            String sessionId = text(run.next("session"), "sessionId");
            run.next("start"); run.next("thinking");
            assertEquals("write_file", text(run.next("activity"), "tool"));
            JsonObject tool = run.next("tool");
            assertEquals("文件已更新", text(tool, "summary"));
            assertEquals("docs/README.md", text(tool, "path"));
            assertFalse(text(tool, "runId").isEmpty());
            assertEquals("running", text(run.next("subagent"), "status"));
            assertEquals("completed", text(run.next("subagent"), "status"));
            assertEquals(2, run.next("file-stats").get("additions").getAsInt());
            // Only the last streamed text event is checked; a replace mode means it is a full
            // snapshot rather than a delta.
            assertEquals("replace", text(run.all("text").getLast(), "mode"), "the snapshot ends the streamed text");
            assertTrue(run.next("usage").getAsJsonObject("usage").get("outputTokens").getAsInt() > 0);
            JsonObject result = run.next("result");
            assertEquals(sessionId, text(result, "sessionId"));
            assertTrue(text(result, "text").contains("引用：App.java") && text(result, "text").contains("local / demo-1 · 路由版本 r1")
                    && text(result, "text").contains("思考：高"), text(result, "text"));
            assertEquals(new AgentProcess.Exit(true, false, "已完成"), run.exit());
            // Every event carries the requestId that the process snapshot reports.
            String requestId = text(run.process.processSnapshot(), "requestId");
            assertTrue(run.events.stream().allMatch(e -> text(e, "requestId").equals(requestId)));
            assertEquals("第一行\n第二行", Files.readString(workspace.resolve("docs/README.md")));
        }
    }

    @Test
    void approvalsApproveOnceForTheSessionOrRejectAndTheGrantSkipsTheNextOne() throws Exception {
        // The grant is recorded here as well, so that the next run can be started with
        // grants.tools(sessionId).
        SessionPermissions grants = new SessionPermissions();
        String sessionId;
        // confirm-changes asks before each change. The one-time approval of a.txt and the session
        // approval of b.txt cover c.txt, so the third question is the mkdir, which is rejected:
        // the tool results are [true, true, true, false].
        try (var run = new StandIn.Run(StandIn.request(workspace, "write a.txt 1\nwrite b.txt 2\nwrite c.txt 3\nmkdir d", "", "confirm-changes", List.of()))) {
            sessionId = text(run.next("session"), "sessionId");
            JsonObject first = run.next("approval");
            assertEquals("write_file", text(first, "tool"));
            assertTrue(first.get("sessionEligible").getAsBoolean());
            run.process.approve(text(first, "approvalId"), "approve");
            JsonObject second = run.next("approval");
            grants.allow(sessionId, text(second, "tool"));
            run.process.approve(text(second, "approvalId"), "approve-session");
            JsonObject third = run.next("approval");
            assertEquals("create_dir", text(third, "tool"), "c.txt must not be asked again within the run");
            run.process.approve(text(third, "approvalId"), "reject");
            assertTrue(run.exit().success());
            assertEquals(List.of(true, true, true, false), run.all("tool").stream().map(e -> e.get("success").getAsBoolean()).toList());
            assertEquals("已拒绝", text(run.all("tool").getLast(), "summary"));
        }
        assertTrue(Files.exists(workspace.resolve("c.txt")));
        assertFalse(Files.exists(workspace.resolve("d")));
        // Resuming the same session with the granted tools lets e.txt be written without any
        // approval event.
        try (var run = new StandIn.Run(StandIn.request(workspace, "write e.txt 5", sessionId, "confirm-changes", grants.tools(sessionId)))) {
            assertTrue(run.exit().success());
            assertTrue(run.all("approval").isEmpty());
            assertEquals(sessionId, text(run.next("session"), "sessionId"));
        }
        assertEquals("5", Files.readString(workspace.resolve("e.txt")));
    }

    @Test
    void cancelWhileWaitingEndsAsCancelled() throws Exception {
        // In ask-all mode the write waits for approval; cancelling there ends the run as
        // cancelled. The result still names a session, and a.txt is never written.
        try (var run = new StandIn.Run(StandIn.request(workspace, "write a.txt 1", "", "ask-all", List.of()))) {
            run.next("approval");
            run.process.cancel();
            AgentProcess.Exit exit = run.exit();
            assertTrue(exit.cancelled() && !exit.success(), exit.toString());
            assertFalse(text(run.next("result"), "sessionId").isEmpty());
        }
        assertFalse(Files.exists(workspace.resolve("a.txt")));
    }

    @Test
    void steeringReachesTheRunningTask() throws Exception {
        try (var run = new StandIn.Run(StandIn.request(workspace, "write a.txt 1", "", "safe", List.of()))) {
            JsonObject approval = run.next("approval");
            // The steer is sent while the run waits on the approval. It is acknowledged with an
            // info event and shows up in the final result after the approval.
            run.process.steer("顺便更新文档");
            assertEquals("已收到追加要求：顺便更新文档", text(run.next("info"), "message"));
            run.process.approve(text(approval, "approvalId"), true);
            assertTrue(text(run.next("result"), "text").contains("追加要求：顺便更新文档"));
            assertTrue(run.exit().success());
        }
    }

    /** The idle limit is shorter than the wait, so only the heartbeats keep the run alive. */
    @Test
    void planModeWaitsForThePlanDecision() throws Exception {
        // The idle limit is 3 seconds, and the sleep of 4500 ms exceeds it by 1.5 seconds. Nothing
        // is written until the plan is approved, and no approval is asked afterwards.
        try (var run = new StandIn.Run(StandIn.request(workspace, "write plan.txt 已执行", "", "plan", List.of()), Duration.ofSeconds(3), Map.of())) {
            JsonObject plan = run.next("plan-review");
            assertTrue(text(plan, "message").contains("write plan.txt 已执行"));
            Thread.sleep(4500);
            assertFalse(run.ended());
            assertFalse(Files.exists(workspace.resolve("plan.txt")));
            run.process.plan(text(plan, "planId"), "approve", "");
            assertTrue(run.exit().success());
            assertTrue(run.all("approval").isEmpty());
        }
        assertEquals("已执行", Files.readString(workspace.resolve("plan.txt")));
    }

    @Test
    void missingCapabilityStopsTheRequestBeforeItIsSent() throws Exception {
        // The request names the reviewer profile, while the environment variable removes the
        // agent-profiles capability. The run therefore fails before sending: no events arrive and
        // no .codeghost directory is created.
        BridgeRequest request = new BridgeRequest(workspace, "write a.txt 1", "", true, "fullauto", List.of(), "", "reviewer", "", List.of(), "", "", Map.of());
        try (var run = new StandIn.Run(request, Duration.ofSeconds(90), Map.of("CODEGHOST_STANDIN_WITHOUT", "agent-profiles"))) {
            assertEquals(new AgentProcess.Exit(false, false, "请更新 CodeGhost 运行程序以使用 Agent 配置，当前任务尚未发送"), run.exit());
            assertTrue(run.events.isEmpty());
        }
        assertFalse(Files.exists(workspace.resolve(".codeghost")));
    }
}
