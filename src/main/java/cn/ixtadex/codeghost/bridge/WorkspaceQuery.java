/*
 * Runs one workspace read either through an enabled InspectionConnection or by starting the
 * command as a child process, and reports exactly one Reply to the completion callback. start()
 * arms a daemon watchdog that fails the query when the timeout elapses and polls capture() on the
 * child process and connection every 100 ms, then runs the read on a separate daemon thread. The
 * worker, the timeout and close() all compete through finish(), whose atomic flag lets only the
 * first caller stop the watchdog and process and deliver its reply. A reply counts as a success
 * only if the response passes the protocol, exit-code and scope checks in validate().
 */
package cn.ixtadex.codeghost.bridge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** One bounded, watchdog-protected workspace read, via the inspection connection or a spawned process. */
public final class WorkspaceQuery implements AutoCloseable {
    /**
     * A reply succeeds exactly when data is non-null; every failure path in this class builds it
     * with null data and a user-facing error message.
     */
    public record Reply(JsonObject data, String error) { public boolean success() { return data != null; } }

    private final List<String> command;
    private final JsonObject request;
    private final Duration timeout;
    private final Consumer<Reply> completion;
    private final InspectionConnection connection;
    private final AtomicBoolean finished = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * One daemon thread carries both the timeout task and the 100 ms capture poll, so the
     * shutdownNow() in finish() cancels both at once.
     */
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "codeghost-query-watchdog"); thread.setDaemon(true); return thread; });
    /**
     * Volatile because the worker thread assigns it while the watchdog thread and finish() read
     * it.
     */
    private volatile OwnedProcess owned;
    public WorkspaceQuery(List<String> command, JsonObject request, Duration timeout,
                   Consumer<Reply> completion) { this(command, request, timeout, completion, null); }
    public WorkspaceQuery(List<String> command, JsonObject request, Duration timeout,
                   Consumer<Reply> completion, InspectionConnection connection) {
        // The command and request are copied so later changes by the caller cannot alter what is
        // sent or what validate() compares against.
        this.command = List.copyOf(command); this.request = request.deepCopy(); this.timeout = timeout;
        this.completion = completion; this.connection = connection; }

    /**
     * Builds a version-1 request after rejecting bad input: unknown operations, relative
     * workspaces, a history call without a session id of 1 to 256 characters from [A-Za-z0-9_-],
     * or a negative before, or any before outside history. For example ("history", "s_1", 5)
     * yields workspace, operation, sessionId and before 5; for other operations the session id is
     * never added.
     */
    public static JsonObject request(Path workspace, String operation, String sessionId, Integer before) {
        if (!Set.of("sessions", "history", "models", "agents", "configuration").contains(operation)
                || !workspace.isAbsolute() || (operation.equals("history")
                && (sessionId == null || !sessionId.matches("[A-Za-z0-9_-]{1,256}")))
                || before != null && (before < 0 || !operation.equals("history")))
            throw new IllegalArgumentException("本地查询范围无效");
        JsonObject request = new JsonObject(); request.addProperty("protocolVersion", 1);
        request.addProperty("workspace", workspace.normalize().toString());
        request.addProperty("operation", operation); if (operation.equals("history")) request.addProperty("sessionId", sessionId);
        if (before != null) request.addProperty("before", before); return request;
    }

    public void start() {
        // Allowed once only, and never after close() has already finished the query.
        if (!started.compareAndSet(false, true) || finished.get()) throw new IllegalStateException("本地查询不能重复启动");
        watchdog.schedule(() -> finish(new Reply(null,
                "本地读取超时，未发送模型请求")), timeout.toMillis(), TimeUnit.MILLISECONDS);
        // The poll reads the fields each tick because owned is set later by the worker thread.
        watchdog.scheduleWithFixedDelay(() -> { OwnedProcess current = owned; if (current != null) current.capture();
            InspectionConnection persistent = connection; if (persistent != null) persistent.capture(); }, 100, 100, TimeUnit.MILLISECONDS);
        Thread thread = new Thread(this::run, "codeghost-workspace-query"); thread.setDaemon(true); thread.start();
    }

    private void run() {
        try {
            if (finished.get()) return;
            // When the connection is used, its response is validated with exit code 0, since there
            // is no child process.
            if (connection != null && connection.enabled()) { validate(connection.query(command, request, this, finished::get), 0); return; }
            // The child runs in the request's workspace directory, and its stderr is discarded so
            // it cannot fill a pipe while only stdout is read.
            Process process = new ProcessBuilder(command)
                    .directory(Path.of(BridgeProtocol.text(request, "workspace")).toFile())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Stopping here covers a finish() that ran before owned was assigned and therefore
            // found nothing to stop.
            owned = new OwnedProcess(process); if (finished.get()) { owned.stop(); return; }
            OutputStream output = process.getOutputStream();
            // The request goes out as one line, and closing stdin tells the child that no more
            // input follows.
            output.write((request + "\n").getBytes(StandardCharsets.UTF_8)); output.close();
            final JsonObject response;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String frame = BridgeProtocol.readFrame(reader);
                // A missing frame parses as JSON null, and getAsJsonObject then throws, so that
                // case ends in the generic failure below.
                response = JsonParser.parseString(frame == null ? "null" : frame).getAsJsonObject();
                // Exactly one frame is accepted; any second frame fails the query.
                if (BridgeProtocol.readFrame(reader) != null) throw new IllegalArgumentException("查询返回多余数据");
            }
            // After stdout is consumed, the child has three seconds to exit before the read counts
            // as failed.
            if (!process.waitFor(3, TimeUnit.SECONDS)) throw new IllegalArgumentException("查询程序未退出");
            validate(response, process.exitValue());
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before reporting the failure.
            Thread.currentThread().interrupt(); finish(new Reply(null, "本地读取已中断"));
        } catch (Exception ignored) {
            finish(new Reply(null, "本地读取未完成，请重试；若仍失败，请在环境设置重新识别程序。"));
        }
    }

    private void validate(JsonObject response, int exitCode) {
        if (!response.has("protocolVersion") || response.get("protocolVersion").getAsInt() != 1
                || !response.has("success") || !response.get("success").getAsJsonPrimitive().isBoolean()) {
            finish(new Reply(null, "程序返回的协议不兼容，请重新识别 CodeGhost。")); return;
        }
        if (!response.get("success").getAsBoolean()) { finish(new Reply(null, failureMessage(response))); return; }
        if (exitCode != 0 || !response.has("data") || !response.get("data").isJsonObject()) {
            finish(new Reply(null, "本地读取未完成，请重试。")); return;
        }
        JsonObject data = response.getAsJsonObject("data");
        // The data must echo the requested operation, and networkRequests must be 1 only for a
        // configuration request whose payload object has action refreshModels, otherwise 0.
        // Requests built by request() carry no payload, so they always expect 0.
        if (!BridgeProtocol.text(data, "operation").equals(BridgeProtocol.text(request, "operation"))
                || !data.has("networkRequests") || data.get("networkRequests").getAsInt() != (BridgeProtocol
                    .text(request, "operation").equals("configuration") && request.has("payload")
                    && request.get("payload").isJsonObject() && BridgeProtocol
                    .text(request.getAsJsonObject("payload"), "action").equals("refreshModels") ? 1 : 0)) {
            throw new IllegalArgumentException("查询结果范围无效");
        }
        finish(new Reply(data, null));
    }

    /**
     * A missing or non-object failure field gives an empty code, which maps to the default
     * message, as does any unknown code.
     */
    public static String failureMessage(JsonObject response) {
        String code = response.has("failure") && response.get("failure").isJsonObject()
                ? BridgeProtocol.text(response.getAsJsonObject("failure"), "code") : "";
        return switch (code) {
            case "session_unavailable" -> "此会话已变化或不属于当前项目，请刷新历史列表。";
            case "read_timeout" -> "首次启动或本地读取用时较长，请重试。";
            case "storage_unavailable" -> "本地记录暂时无法读取，请重试；仍失败可运行本地诊断。";
            case "credentials_unavailable" -> "系统凭据暂不可用，请重新打开 CodeGhost 后重试。";
            case "configuration_invalid" -> "模型配置暂不可读，请检查模型设置后重试。";
            case "review_conflict" -> "文件或记录已变化，请刷新后重试；没有覆盖外部修改。";
            case "workspace_busy" -> "项目正在执行其他操作，请等待结束后重试。";
            case "request_invalid" -> "当前操作与运行程序不兼容，请重新识别程序。";
            default -> "本地读取未完成，请重试或运行本地诊断。";
        };
    }

    private void finish(Reply reply) {
        if (!finished.compareAndSet(false, true)) return;
        watchdog.shutdownNow(); if (owned != null) owned.stop();
        // The connection is cancelled only on failure, and the callback runs on whichever thread
        // won the race: worker, watchdog or close() caller.
        if (!reply.success() && connection != null) connection.cancel(this); completion.accept(reply);
    }

    /**
     * Has no effect when the query already finished.
     */
    @Override public void close() { finish(new Reply(null, "已取消本地读取")); }
}
