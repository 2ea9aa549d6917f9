/*
 * Runs one agent task as a child process that speaks line-framed JSON over stdin and stdout, and
 * reports exactly one Exit to the completion callback. start() schedules watch() on the watchdog
 * every 100 ms and hands run() to the worker pool. run() may first probe the executable, then
 * launches the real command, drains stderr on another worker and passes each parsed frame to
 * accept(). accept() requires a hello handshake and checks capabilities before it sends the
 * request frame, then forwards later events. Control messages are queued as writes on the same
 * pool, and every outcome funnels into finish(), where the first caller wins and both executors
 * are shut down.
 */
package cn.ixtadex.codeghost.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** 单次任务的进程、协议和超时生命周期所有者。 */
public final class AgentProcess implements AutoCloseable {
    private final BridgeConfig config;
    private final BridgeRequest request;
    private final String requestId;
    private final Consumer<JsonObject> events;
    private final Consumer<Exit> completion;
    /**
     * Set only in finish(); reading loops, send() and write() check it so nothing is read or
     * written after the outcome is reported.
     */
    private final AtomicBoolean finished = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Holds the first stop reason; compareAndSet from null makes later stop() calls no-ops, and
     * complete() and watch() report this text.
     */
    private final AtomicReference<String> stopReason = new AtomicReference<>();
    /**
     * Three fixed threads: run() and drainError() each hold one for their whole life, leaving one
     * for writes. The queue of 8 plus AbortPolicy bounds pending writes, and send() turns a
     * rejection into a failed Exit.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            3, 3, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
            runnable -> daemon(runnable, "codeghost-ide-io"), new ThreadPoolExecutor.AbortPolicy());
    private final ScheduledThreadPoolExecutor watchdog = new ScheduledThreadPoolExecutor(
            1, runnable -> daemon(runnable, "codeghost-ide-watchdog"));
    /**
     * During verifyRuntime this briefly holds the --help probe, so processSnapshot() and watch()
     * may see that process instead of the task.
     */
    private volatile Process process;
    private volatile OwnedProcess owned;
    private volatile boolean hello;
    /**
     * Holds the first "result" frame; accept() rejects any frame after it as out of order.
     */
    private volatile JsonObject result;
    private volatile long startedAt;
    /**
     * Refreshed by every received frame, heartbeats included; watch() compares it against the idle
     * limit only after the handshake.
     */
    private volatile long lastEventAt;
    /**
     * Nonzero means a stop was requested; it makes complete() report cancellation and makes
     * steer() refuse.
     */
    private volatile long stoppedAt;
    /**
     * Time watch() first saw the process dead, with zero meaning not yet seen.
     */
    private volatile long exitedAt;

    public record Exit(boolean success, boolean cancelled, String message) {}

    public AgentProcess(BridgeConfig config, BridgeRequest request, Consumer<JsonObject> events,
                        Consumer<Exit> completion) {
        this.config = config;
        this.request = request;
        this.requestId = request.newRequestId();
        this.events = events;
        this.completion = completion;
        // Cancelled write and probe deadlines are removed from the watchdog queue instead of
        // piling up until they would have fired.
        this.watchdog.setRemoveOnCancelPolicy(true);
    }

    public void start() {
        if (!started.compareAndSet(false, true) || finished.get()) {
            throw new IllegalStateException("任务进程不能重复启动");
        }
        // Builds the frame before any thread is scheduled, so an exception from request.frame
        // reaches the caller of start() and no timer is left running; the frame itself is rebuilt
        // and sent after the handshake.
        request.frame(requestId);
        startedAt = System.nanoTime();
        lastEventAt = startedAt;
        // First check runs 100 ms after start and then 100 ms after each previous check ends.
        watchdog.scheduleWithFixedDelay(this::watch, 100, 100, TimeUnit.MILLISECONDS);
        workers.execute(this::run);
    }

    public JsonObject processSnapshot() {
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("requestId", requestId);
        snapshot.addProperty("model", request.model());
        snapshot.addProperty("running", !finished.get());
        JsonArray children = new JsonArray();
        Process captured = process;
        if (captured != null && captured.isAlive()) {
            snapshot.addProperty("pid", captured.pid());
            // At most 64 descendants are listed, and only while the captured process is alive.
            captured.descendants().limit(64).forEach(child -> {
                JsonObject item = new JsonObject();
                item.addProperty("pid", child.pid());
                item.addProperty("running", child.isAlive());
                child.info().startInstant().ifPresent(time ->
                        item.addProperty("startedAt", time.toString()));
                children.add(item);
            });
        }
        snapshot.add("children", children);
        return snapshot;
    }

    private void run() {
        try {
            // A probe timeout calls finish() from the watchdog, so finished is checked before
            // launching the real command.
            verifyRuntime();
            if (finished.get()) {
                return;
            }
            ProcessBuilder builder = new ProcessBuilder(config.command()).directory(request.workspace().toFile());
            builder.environment().putAll(config.environment());
            process = builder.start();
            // watch() may have seen the dead probe until this assignment; its time is dropped here.
            exitedAt = 0;
            owned = new OwnedProcess(process);
            // close() or the watchdog may have finished the task while the process was starting;
            // finish() then ran with no owned process, so it is stopped here.
            if (finished.get()) {
                owned.stop();
                return;
            }
            // Keeps reading stderr so the child cannot block on a full error pipe.
            workers.execute(this::drainError);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Ends on end of stream (readFrame returns null) or once finished is set; a parse
                // failure surfaces as a RuntimeException and is caught below.
                while (!finished.get() && (line = BridgeProtocol.readFrame(reader)) != null) {
                    accept(BridgeProtocol.parse(line));
                }
            }
            // After stdout closes, waits up to 3 s for the exit code instead of leaving it to
            // watch(), which would wait 4 s after seeing the process dead.
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                finish(new Exit(false, false, "输出已关闭，但运行进程没有退出；未确认任务完成"));
            } else {
                complete(process.exitValue());
            }
        } catch (IOException e) {
            finish(new Exit(false, stoppedAt != 0,
                    "CodeGhost 运行通道不可用；请选择支持 IDEA 的新版运行程序，任务未自动重发"));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            finish(new Exit(false, true, "运行已中断，未确认任务完成"));
        } catch (RuntimeException e) {
            finish(new Exit(false, false, "运行时返回无效数据，已隔离本次执行"));
        }
    }

    /**
     * Probes only when the command is exactly [executable, "ide", "--stdio"]; any other shape
     * skips the check. The probe must print at most 65536 bytes (one extra byte is read to detect
     * overflow), exit with 0 within 1 s and mention "codeghost ide --stdio".
     */
    private void verifyRuntime() throws IOException, InterruptedException {
        if (config.command().size() != 3 || !config.command().get(1).equals("ide")
                || !config.command().get(2).equals("--stdio")) {
            return;
        }
        process = new ProcessBuilder(config.command().getFirst(), "--help")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        owned = new OwnedProcess(process);
        // If the probe runs past the startup limit, finish() reports a timeout and stops it
        // through owned.
        ScheduledFuture<?> deadline = watchdog.schedule(() ->
                finish(new Exit(false, false, "运行时兼容检查超时；未发送任务")),
                config.startup().toMillis(), TimeUnit.MILLISECONDS);
        try {
            byte[] output = process.getInputStream().readNBytes(65537);
            if (output.length > 65536 || !process.waitFor(1, TimeUnit.SECONDS)
                    || process.exitValue() != 0 || !new String(output, StandardCharsets.UTF_8)
                    .contains("codeghost ide --stdio")) {
                throw new IOException("所选程序不支持 IDEA 协议");
            }
        } finally {
            deadline.cancel(false);
            owned.stop();
            // watch() may have recorded the probe's death in exitedAt; it is cleared here and again
            // in run() once the real process is assigned, so that time never counts against it.
            exitedAt = 0;
        }
    }

    /**
     * The first frame must be hello, and each capability check ends the task without sending the
     * request when a needed capability is missing. For example, permissionMode "plan" needs both
     * "scoped-approval" and "plan-review", and a non-blank agentProfileId needs "agent-profiles".
     */
    private void accept(JsonObject message) throws IOException {
        lastEventAt = System.nanoTime();
        String type = BridgeProtocol.text(message, "type");
        if (!hello) {
            if (!"hello".equals(type)) {
                throw new IOException("缺少运行时握手");
            }
            if (request.permissionMode() != null && (!message.has("capabilities")
                    || !message.getAsJsonArray("capabilities").contains(new JsonPrimitive("scoped-approval")))) {
                finish(new Exit(false, false, "当前运行程序不支持细粒度审批，请更新到 CodeGhost v0.0.3.9 或更新版本；任务未发送"));
                return;
            }
            if (request.agentProfileId() != null && !request.agentProfileId().isBlank() && (!message.has("capabilities")
                    || !message.getAsJsonArray("capabilities").contains(new JsonPrimitive("agent-profiles")))) {
                finish(new Exit(false, false, "请更新 CodeGhost 运行程序以使用 Agent 配置，当前任务尚未发送"));
                return;
            }
            // hello is set only after the permission and profile checks pass; the remaining checks
            // run with it already true.
            hello = true;
            if (request.providerId() != null && !request.providerId().isBlank()
                    && (!message.has("capabilities")
                    || !message.getAsJsonArray("capabilities").contains(new JsonPrimitive("model-route")))) {
                finish(new Exit(false, false, "请更新 CodeGhost 运行程序，当前版本无法固定模型连接；任务尚未发送"));
                return;
            }
            if (!request.attachmentPaths().isEmpty() && (!message.has("capabilities")
                    || !message.getAsJsonArray("capabilities").contains(new JsonPrimitive("attachments")))) {
                finish(new Exit(false, false, "请更新 CodeGhost 运行程序以发送图片附件；任务尚未发送"));
                return;
            }
            if (request.reasoning() != null && !request.reasoning().isBlank()
                    && (!message.has("capabilities")
                    || !message.getAsJsonArray("capabilities").contains(new JsonPrimitive("reasoning-control")))) {
                finish(new Exit(false, false, "请更新 CodeGhost 运行程序以使用插件思考设置，当前任务尚未发送"));
                return;
            }
            if ("plan".equals(request.permissionMode()) && (!message.has("capabilities")
                    || !message.getAsJsonArray("capabilities").contains(new JsonPrimitive("plan-review")))) {
                finish(new Exit(false, false, "当前程序不支持计划确认，请重新识别 CodeGhost。"));
                return;
            }
            if ("fullauto".equals(request.permissionMode()) && (!message.has("capabilities")
                    || !message.getAsJsonArray("capabilities").contains(new JsonPrimitive("autonomous-execution")))) {
                finish(new Exit(false, false, "当前运行程序尚未支持插件自主执行，请更新 CodeGhost 并重新识别；任务未发送。"));
                return;
            }
            // The request frame is sent once, only after every required capability has been
            // confirmed.
            send(request.frame(requestId));
            return;
        }
        // After the handshake, a second hello or any frame after the result breaks the protocol,
        // and the IOException ends run() as a failure.
        if ("hello".equals(type) || result != null) {
            throw new IOException("运行时事件顺序无效");
        }
        if ("result".equals(type)) {
            result = message;
        }
        // Heartbeats only refresh lastEventAt; everything else, including the result frame,
        // reaches the events consumer.
        if (!"heartbeat".equals(type)) {
            events.accept(message);
        }
    }

    /**
     * Discards stderr in 4096-byte chunks until end of stream or finish; the stream closing under
     * it is logged at debug level only.
     */
    private void drainError() {
        try (InputStream error = process.getErrorStream()) {
            byte[] buffer = new byte[4096];
            while (error.read(buffer) != -1 && !finished.get()) {
                // 只隔离诊断输出，不让 stderr 进入用户可见协议状态。
            }
        } catch (IOException ignored) {
            System.getLogger(AgentProcess.class.getName())
                    .log(System.Logger.Level.DEBUG, "运行时诊断流已关闭");
        }
    }

    public void approve(String approvalId, boolean approved) {
        approve(approvalId, approved ? "approve" : "reject");
    }

    /**
     * approvalId must be 1 to 256 letters, digits, '_' or '-', and decision must be approve,
     * approve-session or reject; both are validated before anything is queued.
     */
    public void approve(String approvalId, String decision) {
        if (approvalId == null || !approvalId.matches("[A-Za-z0-9_-]{1,256}")) {
            throw new IllegalArgumentException("审批身份无效");
        }
        JsonObject response = control("approval");
        response.addProperty("approvalId", approvalId);
        if (!Set.of("approve", "approve-session", "reject").contains(decision)) {
            throw new IllegalArgumentException("审批决定无效");
        }
        response.addProperty("decision", decision);
        send(response);
    }

    public void cancel() {
        stop("任务已停止；已发生的文件操作不会自动撤销", true);
    }

    /**
     * A null planId, decision or note throws NullPointerException from matches, Set.contains or
     * length rather than IllegalArgumentException.
     */
    public void plan(String planId, String decision, String note) {
        if (!planId.matches("[A-Za-z0-9_-]{1,256}")
                || !Set.of("approve", "reject").contains(decision) || note.length() > 4000) {
            throw new IllegalArgumentException("计划确认内容无效");
        }
        JsonObject response = control("plan"); response.addProperty("planId", planId);
        response.addProperty("decision", decision); response.addProperty("note", note); send(response);
    }

    /**
     * Steering is refused before the handshake and once a stop has begun; text must be non-blank
     * and at most 4000 characters.
     */
    public void steer(String text) {
        if (text.isBlank() || text.length() > 4000 || !hello || stoppedAt != 0) {
            throw new IllegalArgumentException("当前无法追加要求");
        }
        JsonObject response = control("steer"); response.addProperty("text", text); send(response);
    }

    /**
     * Before the handshake nothing has been sent, so the task finishes at once. After it, a cancel
     * message is sent and watch() gives the process 8 s to exit before finishing on its own.
     */
    private void stop(String reason, boolean cancelled) {
        if (finished.get() || !stopReason.compareAndSet(null, reason)) {
            return;
        }
        stoppedAt = System.nanoTime();
        if (!hello) {
            finish(new Exit(false, cancelled, reason));
            return;
        }
        send(control("cancel"));
    }

    private JsonObject control(String type) {
        JsonObject object = new JsonObject();
        object.addProperty("type", type);
        object.addProperty("requestId", requestId);
        return object;
    }

    /**
     * Execution is rejected when all threads are busy and 8 writes are already queued, or after
     * shutdown; the finished check reports only the first case as an overload.
     */
    private void send(JsonObject message) {
        if (finished.get()) {
            return;
        }
        try {
            workers.execute(() -> write(message));
        } catch (RejectedExecutionException e) {
            if (!finished.get()) {
                finish(new Exit(false, false, "控制消息过多，已停止本次运行；任务未自动重发"));
            }
        }
    }

    private void write(JsonObject message) {
        if (finished.get()) {
            return;
        }
        long started = System.nanoTime();
        // The elapsed-time guard keeps the deadline from finishing the task if it fires early.
        ScheduledFuture<?> deadline = watchdog.schedule(() -> {
            if (System.nanoTime() - started >= Duration.ofSeconds(3).toNanos()) {
                finish(new Exit(false, false, "运行时控制写入超时，任务未自动重发"));
            }
        }, 3, TimeUnit.SECONDS);
        try {
            OutputStream output = process.getOutputStream();
            // Locking the stream keeps concurrent writes from interleaving bytes within a line.
            synchronized (output) {
                output.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
        } catch (IOException e) {
            finish(new Exit(false, false, "无法向运行时发送控制消息，任务未自动重发"));
        } finally {
            deadline.cancel(false);
        }
    }

    /**
     * Checks run in priority order: startup deadline before the handshake, the 8 s stop grace
     * period, the total run limit, then the idle limit after the handshake. With a total limit of
     * 10 minutes, a cancel is sent at 10 minutes, and if the process has not exited by 8 s later
     * the task finishes as cancelled.
     */
    private void watch() {
        if (finished.get()) {
            return;
        }
        long now = System.nanoTime();
        if (owned != null) {
            owned.capture();
        }
        if (!hello && now - startedAt > config.startup().toNanos()) {
            finish(new Exit(false, false, "启动超时；请确认使用支持 IDEA 协议的 CodeGhost 运行时"));
        } else if (stoppedAt != 0 && now - stoppedAt > Duration.ofSeconds(8).toNanos()) {
            finish(new Exit(false, true, stopReason.get() + "；协作停止超时，已结束本轮进程树，停止结果未完全确认"));
        } else if (now - startedAt > config.total().toNanos()) {
            stop("已达到单次运行时长上限，未自动重发任务", false);
        } else if (hello && now - lastEventAt > config.idle().toNanos()) {
            stop("运行通道长时间无响应，未自动重发任务", false);
        }
        // Runs even when a timeout branch above fired; finish() ignores any second call.
        if (process != null && !process.isAlive()) {
            if (exitedAt == 0) {
                exitedAt = now;
            }
            // If run() has not completed the task within 4 s after the process is first seen dead,
            // the watchdog completes it from the exit code.
            if (now - exitedAt > Duration.ofSeconds(4).toNanos()) {
                complete(process.exitValue());
            }
        }
    }

    /**
     * A requested stop always reports cancelled, even when the stop came from a time limit rather
     * than cancel(). Success needs process exit code 0, result success true and result exitCode 0;
     * for example exit 0 with result exitCode 1 reports the task as not completed.
     */
    private void complete(int exitCode) {
        if (stoppedAt != 0) {
            finish(new Exit(false, true, stopReason.get()));
        } else if (result == null) {
            finish(new Exit(false, false, "运行进程已退出，但没有完整结果；未确认完成，可继续原会话"));
        } else {
            boolean success = exitCode == 0 && result.get("success").getAsBoolean()
                    && result.get("exitCode").getAsInt() == 0;
            finish(new Exit(success, false, success ? "已完成" : "本轮未完成，请查看执行记录后继续"));
        }
    }

    /**
     * Stops the owned process before the callback, and shuts down both executors in finally even
     * if the callback throws; shutdownNow also interrupts the worker or watchdog thread that may
     * be running this call.
     */
    private void finish(Exit exit) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        try {
            if (owned != null) {
                owned.stop();
            }
            completion.accept(exit);
        } finally {
            watchdog.shutdownNow();
            workers.shutdownNow();
        }
    }

    @Override
    public void close() {
        // Closing while the task runs reports it as cancelled; after finish() it does nothing.
        finish(new Exit(false, true, "项目已关闭，本轮执行已终止；完整记录保存在 CodeGhost 本地"));
    }

    /**
     * Daemon threads keep these pools from holding the JVM open.
     */
    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
