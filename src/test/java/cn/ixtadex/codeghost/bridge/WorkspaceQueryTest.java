/*
 * Workspace queries against the real runtime stand-in: history (paged with before), sessions and
 * the settings-file configuration, both with a process started per query and through an enabled
 * InspectionConnection that keeps one process; a failure code reaches the caller as its message.
 */
package cn.ixtadex.codeghost.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class WorkspaceQueryTest {
    @TempDir Path workspace;

    /** Three runs in one session leave six messages; the settings file sets pages of four. */
    private String session() throws Exception {
        // The settings file sets a history page of four and one provider, model and agent, which
        // the configuration and agents queries must return unchanged.
        Files.createDirectories(workspace.resolve(".codeghost"));
        Files.writeString(workspace.resolve(".codeghost/settings.json"), """
                {"historyPage": 4,
                 "providers": [{"id": "local", "name": "本地", "models": [{"id": "demo-1", "routeRevision": "r1",
                   "reasoning": {"kind": "levels", "canDisable": true, "levels": ["低", "高"]}}]}],
                 "agents": [{"id": "reviewer", "name": "代码审查"}]}""");
        // An empty id starts a new session; each later run passes the id from the previous run's
        // session event, so all three prompts share one session.
        String sessionId = "";
        for (String prompt : List.of("第一问", "第二问", "第三问")) {
            try (var run = new StandIn.Run(StandIn.request(workspace, prompt, sessionId, "fullauto", List.of()))) {
                // The session event is read only after exit, from events the run has already
                // queued.
                assertTrue(run.exit().success());
                sessionId = BridgeProtocol.text(run.next("session"), "sessionId");
            }
        }
        return sessionId;
    }

    /**
     * false starts a process per query; true sends every query through one process kept by the
     * connection.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void historySessionsAndConfigurationPerQueryOrThroughTheConnection(boolean persistent) throws Exception {
        String sessionId = session();
        try (var connection = new InspectionConnection()) {
            connection.configure(persistent);
            JsonObject sessions = StandIn.query(WorkspaceQuery.request(workspace, "sessions", null, null), connection).data();
            // The session's id and its title, the first prompt, come back as the first listed
            // session.
            assertEquals(sessionId, BridgeProtocol.text(sessions.getAsJsonArray("sessions").get(0).getAsJsonObject(), "id"));
            assertEquals("第一问", BridgeProtocol.text(sessions.getAsJsonArray("sessions").get(0).getAsJsonObject(), "title"));
            JsonObject latest = StandIn.query(WorkspaceQuery.request(workspace, "history", sessionId, null), connection).data();
            // Six messages with pages of four: the latest page is the last four, alternating user
            // and assistant, with before set to 2; passing 2 back returns the page that starts
            // with the first prompt, and its before is JSON null since no earlier page exists.
            assertEquals(6, latest.get("totalMessages").getAsInt());
            assertEquals(List.of("user", "assistant", "user", "assistant"), latest.getAsJsonArray("messages").asList().stream()
                    .map(m -> BridgeProtocol.text(m.getAsJsonObject(), "role")).toList());
            assertEquals(2, latest.get("before").getAsInt());
            JsonObject older = StandIn.query(WorkspaceQuery.request(workspace, "history", sessionId, 2), connection).data();
            assertEquals("第一问", BridgeProtocol.text(older.getAsJsonArray("messages").get(0).getAsJsonObject(), "text"));
            assertTrue(older.get("before").isJsonNull());
            JsonObject configuration = StandIn.query(WorkspaceQuery.request(workspace, "configuration", null, null), connection).data();
            JsonObject model = configuration.getAsJsonArray("providers").get(0).getAsJsonObject().getAsJsonArray("models").get(0).getAsJsonObject();
            // routeRevision and the reasoning levels come straight from the settings file.
            assertEquals("r1", BridgeProtocol.text(model, "routeRevision"));
            assertEquals(List.of("低", "高"), model.getAsJsonObject("reasoning").getAsJsonArray("levels").asList().stream().map(l -> l.getAsString()).toList());
            JsonObject agents = StandIn.query(WorkspaceQuery.request(workspace, "agents", null, null), connection).data();
            assertEquals("代码审查", BridgeProtocol.text(agents.getAsJsonArray("agents").get(0).getAsJsonObject(), "name"));
        }
    }

    @Test
    void failureCodeBecomesItsMessage() throws Exception {
        // A null connection runs the query in its own process; an unknown session id fails with a
        // message telling the user to refresh the history list.
        WorkspaceQuery.Reply unknown = StandIn.query(WorkspaceQuery.request(workspace, "history", "s-missing", null), null);
        assertFalse(unknown.success());
        assertEquals("此会话已变化或不属于当前项目，请刷新历史列表。", unknown.error());
        Files.createDirectories(workspace.resolve(".codeghost"));
        // Unfinished JSON in the settings file makes the configuration query fail with its own
        // message rather than an exception.
        Files.writeString(workspace.resolve(".codeghost/settings.json"), "{ 未写完");
        assertEquals("模型配置暂不可读，请检查模型设置后重试。",
                StandIn.query(WorkspaceQuery.request(workspace, "configuration", null, null), null).error());
    }
}
