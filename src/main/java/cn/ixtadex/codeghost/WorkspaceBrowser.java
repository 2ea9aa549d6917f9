/*
 * Runs read-only lookups through the configured CodeGhost executable ('ide inspect' with a request
 * rooted at the project) and turns the replies into popup choosers for history sessions, models,
 * agents and reasoning levels. Every lookup goes through inspect, which allows one query at a
 * time, reports progress through Host.querying and handles the reply on the event dispatch thread.
 * A generation counter, bumped by each new query and by cancel, makes replies from abandoned
 * queries be ignored. Selections write into the shared project state Data and then notify the
 * host; runtime errors while reading a reply are reported as a status message.
 */
package cn.ixtadex.codeghost;

import static cn.ixtadex.codeghost.bridge.BridgeProtocol.text;

import cn.ixtadex.codeghost.bridge.InspectionConnection;
import cn.ixtadex.codeghost.bridge.WorkspaceQuery;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;

/**
 * 工作台事务控制器：负责本地读取和选择确认，不处理界面绘制。
 */
public final class WorkspaceBrowser implements AutoCloseable {
    /** 由工作台提供执行状态并接收读取结果。 */
    public interface Host {
        /**
         * While this is true, inspect starts nothing, so no lookup overlaps a running agent.
         */
        boolean agentRunning();
        /**
         * pending is true when a query starts and false on completion, cancel or a rejected
         * request; status is the text to show.
         */
        void querying(boolean pending, String status);
        void historyLoaded(JsonObject history, boolean supportsLoadMore, boolean restoreDraft);
        /** 模型或思考设置改变后通知界面刷新。 */
        void modelSelected();
    }

    /**
     * toString returns only the label, which the default list renderer displays; id holds a
     * session or agent id or, for models, a JSON string.
     */
    private record Choice(String label, String id) { @Override public String toString() { return label; } }
    /// 让模型、标题和会话 ID 永远按文本显示，不被解释为 HTML。
    private static ListCellRenderer<Object> literalRenderer() { var renderer = new DefaultListCellRenderer(); renderer.putClientProperty("html.disable", Boolean.TRUE); return renderer; }

    private final Project project;
    private final CodeGhostProjectState.Data state;
    private final Host host;
    private WorkspaceQuery query;
    private InspectionConnection connection;
    private boolean closed;
    /**
     * Incremented for each started query and on cancel; a reply is applied only while the number
     * captured at its start still equals it.
     */
    private int generation;

    public WorkspaceBrowser(Project project, CodeGhostProjectState.Data state, Host host) {
        this.project = project;
        this.state = state;
        this.host = host;
    }

    /**
     * True from the start of a query until its reply is applied or it is cancelled.
     */
    public boolean busy() {
        return query != null;
    }

    /** 设置读取所用的 inspector 连接。 */
    public void setConnection(InspectionConnection connection) {
        this.connection = connection;
    }

    /** 以弹出列表显示本项目的历史会话。 */
    public void history(JComponent anchor) {
        inspect("sessions", null, null, data -> {
            List<Choice> choices = new ArrayList<>();
            for (var item : data.getAsJsonArray("sessions")) {
                var session = item.getAsJsonObject();
                String id = text(session, "id");
                // Only ids of 1 to 256 letters, digits, '_' or '-' are offered; other sessions are
                // skipped without notice.
                if (id.matches("[A-Za-z0-9_-]{1,256}")) choices.add(new Choice(text(session, "title"), id));
            }
            if (choices.isEmpty()) {
                host.querying(false, "本项目暂无可恢复的历史会话");
                return;
            }
            String title = "本项目历史会话";
            // A missing 'omittedSessions' field throws here, and inspect reports it as invalid
            // local data.
            if (data.get("omittedSessions").getAsInt() > 0) title += "（最近 100 条）";
            JBPopupFactory.getInstance()
                    .createPopupChooserBuilder(choices)
                    .setTitle(title)
                    .setRenderer(literalRenderer())
                    .setItemChosenCallback(choice -> loadHistory(choice.id(), null))
                    .createPopup()
                    .showUnderneathOf(anchor);
        });
    }

    public void loadHistory(String sessionId, Integer before) {
        loadHistory(sessionId, before, false);
    }

    /**
     * before is passed into the request, and a non-null value reaches the host as
     * supportsLoadMore=true; restoreDraft is passed through unchanged.
     */
    public void loadHistory(String sessionId, Integer before, boolean restoreDraft) {
        inspect("history", sessionId, before, data -> {
            // A reply for another session throws before any state is touched and ends up as the
            // invalid-data status in inspect.
            if (!text(data, "sessionId").equals(sessionId)) throw new IllegalArgumentException("历史身份不匹配");
            // Switching sessions copies that session's provider, model, route revision and
            // reasoning from state.sessions; for an unknown id each becomes the empty string
            // instead of keeping the previous session's route.
            if (!state.sessionId.equals(sessionId)) {
                var known = state.sessions.stream()
                        .filter(s -> s.id.equals(sessionId))
                        .findFirst();
                state.providerId = known.map(s -> s.providerId).orElse("");
                state.model = known.map(s -> s.model).orElse("");
                state.routeRevision = known.map(s -> s.routeRevision).orElse("");
                state.reasoning = known.map(s -> s.reasoning).orElse("");
            }
            host.historyLoaded(data, before != null, restoreDraft);
            // The id is stored only after historyLoaded returns, so an exception from the host
            // leaves state.sessionId unchanged.
            state.sessionId = sessionId;
            CodeGhostProjectState.remember(state, text(data, "title"));
        });
    }

    /** 模型选择器列出配置中已启用供应商的模型。 */
    public void models(JComponent anchor) {
        inspect("configuration", null, null, data -> {
            List<Choice> choices = new ArrayList<>();
            for (var providerElement : data.getAsJsonArray("providers")) {
                var provider = providerElement.getAsJsonObject();
                // Disabled providers contribute no models; a provider without an 'enabled' field
                // throws and is reported as invalid data.
                if (!provider.get("enabled").getAsBoolean()) continue;
                for (var modelElement : provider.getAsJsonArray("models")) {
                    var model = modelElement.getAsJsonObject();
                    JsonObject value = new JsonObject();
                    value.addProperty("providerId", text(provider, "id"));
                    value.addProperty("model", text(model, "id"));
                    value.addProperty("routeRevision", text(model, "routeRevision"));
                    // The choice id is the serialized route, e.g.
                    // {"providerId":"p","model":"m","routeRevision":"r"}, which is parsed back
                    // when the item is chosen.
                    choices.add(new Choice(text(provider, "name") + " · " + text(model, "id"), value.toString()));
                }
            }
            if (choices.isEmpty()) {
                host.querying(false, "请先配置供应商与模型");
                return;
            }
            JBPopupFactory.getInstance().createPopupChooserBuilder(choices)
                    .setTitle("选择执行模型").setRenderer(literalRenderer())
                    .setItemChosenCallback(choice -> {
                        var value = JsonParser.parseString(choice.id()).getAsJsonObject();
                        state.providerId = text(value, "providerId");
                        state.model = text(value, "model");
                        state.routeRevision = text(value, "routeRevision");
                        // Reasoning is cleared because any earlier choice was offered for the
                        // previously selected model.
                        state.reasoning = "";
                        host.modelSelected();
                    })
                    .createPopup().showUnderneathOf(anchor);
        });
    }

    /** 始终包含默认 Agent，其后列出读取到的 Agent。 */
    public void agents(JComponent anchor, BiConsumer<String, String> selected) {
        inspect("agents", null, null, data -> {
            List<Choice> choices = new ArrayList<>();
            // The default entry has an empty id and is always first, so the popup opens even when
            // no agents are read; with only that entry, the title explains how to enable more.
            choices.add(new Choice("默认 Agent", ""));
            for (var item : data.getAsJsonArray("agents")) {
                var agent = item.getAsJsonObject();
                String id = text(agent, "id");
                if (id.matches("[A-Za-z0-9_-]{1,256}")) choices.add(new Choice(text(agent, "name"), id));
            }
            JBPopupFactory.getInstance().createPopupChooserBuilder(choices)
                    .setTitle(choices.size() == 1 ? "在桌面设置启用自定义 Agent 后可选择" : "选择 Agent")
                    .setRenderer(literalRenderer())
                    .setItemChosenCallback(choice -> selected.accept(choice.id(), choice.label()))
                    .createPopup().showUnderneathOf(anchor);
        });
    }

    public void reasoning(JComponent anchor) {
        inspect("configuration", null, null, data -> {
            JsonObject reasoning = new JsonObject();
            for (var providerElement : data.getAsJsonArray("providers")) {
                var provider = providerElement.getAsJsonObject();
                if (!text(provider, "id").equals(state.providerId)) continue;
                for (var modelElement : provider.getAsJsonArray("models")) {
                    var model = modelElement.getAsJsonObject();
                    // If several entries match the current provider and model, the last one's
                    // reasoning wins; with none, reasoning stays an empty object and only the
                    // default choice remains.
                    if (text(model, "id").equals(state.model) && model.has("reasoning")) reasoning = model.getAsJsonObject("reasoning");
                }
            }
            List<Choice> choices = new ArrayList<>();
            // Choice ids go into state.reasoning as they are: '' for the runner default, 'off',
            // 'on' or a level string; e.g. canDisable=true with levels [low, high] gives '',
            // 'off', 'low', 'high'.
            choices.add(new Choice("跟随运行程序默认", ""));
            String kind = text(reasoning, "kind");
            if (reasoning.has("canDisable") && reasoning.get("canDisable").getAsBoolean()) choices.add(new Choice("关闭思考", "off"));
            if (kind.equals("toggle")) choices.add(new Choice("开启思考", "on"));
            if (reasoning.has("levels")) for (var level : reasoning.getAsJsonArray("levels")) choices.add(new Choice(level.getAsString() + "思考", level.getAsString()));
            String title = choices.size() == 1 ? "跟随默认 · 可在桌面模型设置确认能力" : "模型思考设置";
            JBPopupFactory.getInstance().createPopupChooserBuilder(choices)
                    .setTitle(title).setRenderer(literalRenderer())
                    .setItemChosenCallback(choice -> {
                        state.reasoning = choice.id();
                        host.modelSelected();
                    })
                    .createPopup().showUnderneathOf(anchor);
        });
    }

    private void inspect(String operation, String sessionId, Integer before,
                         Consumer<JsonObject> consumer) {
        // Calls made while busy, after close or during an agent run are ignored without any status
        // update.
        if (closed || busy() || host.agentRunning()) return;
        var settings = CodeGhostSettings.getInstance().getState();
        // Both a chosen executable and a project base path are required, because the request is
        // rooted at the base path.
        if (settings.executable.isBlank() || project.getBasePath() == null) {
            host.querying(false, "请先在设置中选择配套 CodeGhost 运行程序并打开本地项目");
            return;
        }
        JsonObject envelope = WorkspaceQuery.request(Path.of(project.getBasePath()),
                operation, sessionId, before);
        // The captured number lets the reply detect that cancel or a newer query has replaced it.
        int queryGeneration = ++generation;
        query = new WorkspaceQuery(List.of(settings.executable, "ide", "inspect"), envelope,
                Duration.ofSeconds(180), reply -> ApplicationManager.getApplication().invokeLater(() -> {
                    // A stale reply returns before clearing query, so the slot of the current
                    // query is left alone.
                    if (closed || project.isDisposed() || queryGeneration != generation) return;
                    query = null;
                    // The status is set to ready or to the error text before the consumer runs, so
                    // the consumer can overwrite it, as history does when nothing is found.
                    host.querying(false, reply.success() ? "就绪" : reply.error());
                    if (reply.success()) {
                        try {
                            consumer.accept(reply.data());
                        } catch (RuntimeException exception) {
                            host.querying(false, "本地数据格式无效；原会话与文件未被修改");
                        }
                    }
                }), connection);
        // The pending status is set before start so that it comes before any reply; 'sessions' and
        // 'history' both use the history text.
        host.querying(true, switch (operation) {
            case "configuration" -> "正在读取已配置模型…";
            case "agents" -> "正在读取已启用的 Agent…";
            default -> "正在读取本地历史…";
        });
        query.start();
    }

    public void cancel() {
        // Bumped even when nothing is running, so a reply already queued through invokeLater is
        // discarded.
        generation++;
        if (query != null) {
            var current = query;
            query = null;
            // The field is cleared before close, so busy() is already false while the query shuts
            // down.
            current.close();
            host.querying(false, "已取消读取");
        }
    }

    @Override
    public void close() {
        // closed also stops later inspect calls and makes pending replies be dropped.
        closed = true;
        cancel();
    }
}
