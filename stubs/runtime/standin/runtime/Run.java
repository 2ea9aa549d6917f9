/*
 * Stand-in for the CodeGhost runtime (not the real product): one "ide --stdio" run. Writes hello,
 * reads the request frame, then works on the workspace without a model: the prompt's own lines
 * "read <path>", "write <path> <text>", "mkdir <path>", "task <title>" and "wait <seconds>" are
 * carried out, and the reply reports what arrived (prompt, references, attachments, route, agent,
 * reasoning, steering). Writes follow the permission mode: read-only refuses, confirm-changes and
 * safe ask (ask-all also for reads) unless the session grants the tool, plan asks once for the
 * whole plan, fullauto asks nothing. Control frames (approval, plan, steer, cancel) arrive on a
 * reader thread; while it waits for the user it sends a heartbeat every 2 s. The session and what
 * the run changed are stored under .codeghost/.
 */
package standin.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Run {
    private static final Pattern OP = Pattern.compile("^(read|write|mkdir|task|wait)\\s+(\\S+)(?:\\s(.*))?$");
    private static final Set<String> GRANTABLE = Set.of("write_file", "replace_text", "create_dir");
    private static final class Cancelled extends RuntimeException {}
    private static final class Refused extends IOException { Refused(String message) { super(message); } }

    private final BlockingQueue<JsonObject> control = new LinkedBlockingQueue<>();
    private final List<String> steering = new CopyOnWriteArrayList<>();
    private final Set<String> grants = new HashSet<>();
    private final List<String> results = new ArrayList<>(), notes = new ArrayList<>();
    private volatile boolean cancelled, ended;
    private String requestId = "", mode = "";
    private int steps, approvals;
    private long additions, deletions;
    private boolean exact = true;
    private Store store;
    private JsonObject request, run;

    void main() throws IOException {
        Main.emit(Main.object("type", "hello", "engine", "CodeGhost", "protocolVersion", 1, "capabilities", Main.capabilities(Main.RUN)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do line = in.readLine(); while (line != null && line.isBlank());
        if (line == null) return;
        try {
            request = JsonParser.parseString(line).getAsJsonObject();
            requestId = text(request, "requestId");
            if (!text(request, "type").equals("request") || request.get("protocolVersion").getAsInt() != 1) throw new IllegalArgumentException();
            store = new Store(text(request, "workspace"));
        } catch (RuntimeException e) {
            emit("error", "message", "请求帧无效，任务未执行");
            emit("result", "success", false, "exitCode", 2, "text", "请求帧无效，任务未执行");
            return;
        }
        Thread reader = new Thread(() -> read(in), "control");
        reader.setDaemon(true); reader.start();
        execute();
        System.exit(0);
    }

    /** Control frames: steer is taken at once, cancel stops the run, the rest waits in the queue. */
    private void read(BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                JsonObject frame = JsonParser.parseString(line).getAsJsonObject();
                if (text(frame, "type").equals("steer")) {
                    steering.add(text(frame, "text"));
                    emit("notice", "kind", "info", "message", "已收到追加要求：" + text(frame, "text"));
                    continue;
                }
                if (text(frame, "type").equals("cancel")) cancelled = true;
                control.add(frame);
            }
        } catch (IOException | RuntimeException ignored) {}
        ended = true;
    }

    private void execute() {
        String prompt = text(request, "prompt");
        int tag = prompt.indexOf("<codeghost-context>");
        String own = (tag < 0 ? prompt : prompt.substring(0, tag).replaceFirst("\\n\\n[^\\n]*\\n?$", "")).strip();
        if (own.isEmpty()) own = prompt.strip();
        mode = text(request, "permissionMode");
        if (request.has("sessionGrants")) request.getAsJsonArray("sessionGrants").forEach(g -> grants.add(g.getAsString()));
        String sessionId = text(request, "sessionId");
        JsonObject session = sessionId.isEmpty() ? null : store.session(sessionId);
        if (session == null) session = store.newSession(sessionId.isEmpty() ? Store.id("s-") : sessionId,
                own.lines().findFirst().map(first -> first.length() > 40 ? first.substring(0, 40) + "…" : first).orElse("新会话"));
        JsonArray messages = session.getAsJsonArray("messages");
        messages.add(message("user", own));
        run = Main.object("runId", Store.id("r-"), "sessionId", text(session, "id"), "createdAt", Store.now(), "files", new JsonObject());
        emit("session", "sessionId", text(session, "id"));
        emit("start");
        emit("thinking", "text", "正在分析任务（运行时替身，不调用模型）");
        List<Matcher> ops = own.lines().map(String::strip).map(OP::matcher).filter(Matcher::matches).toList();
        String reply;
        boolean success = true;
        try {
            if (mode.equals("plan") && !plan(ops)) ops = List.of();
            for (Matcher op : ops) step(op.group(1), op.group(2), op.group(3) == null ? "" : op.group(3));
            reply = reply(own, prompt, tag);
            for (String line : reply.split("(?<=\n)")) emit("text", "text", line);
            emit("text", "text", reply, "mode", "replace");
            if (!run.getAsJsonObject("files").isEmpty())
                emit("notice", "kind", "file-stats", "additions", additions, "deletions", deletions, "exact", exact);
            emit("usage", "usage", Main.object("outputTokens", reply.length() / 4 + 1, "estimated", true));
        } catch (Cancelled stopped) {
            reply = "任务已停止；已发生的文件操作不会自动撤销";
            notes.add(reply);
            success = false;
        }
        notes.forEach(note -> messages.add(message("notice", note)));
        if (success) messages.add(message("assistant", reply));
        if (!run.getAsJsonObject("files").isEmpty()) store.saveRun(run);
        store.save(session);
        emit("result", "success", success, "exitCode", success ? 0 : 130, "text", reply, "sessionId", text(session, "id"));
    }

    /** Sends the plan for review and waits; false when the user rejects it. */
    private boolean plan(List<Matcher> ops) {
        StringBuilder plan = new StringBuilder("执行计划：");
        if (ops.isEmpty()) plan.append("\n- 只回复文本，不修改文件");
        for (Matcher op : ops) plan.append("\n- ").append(op.group(0));
        String planId = "plan-" + Store.id("");
        emit("notice", "kind", "plan-review", "planId", planId, "message", plan.toString());
        JsonObject answer = await("plan", "planId", planId);
        boolean approved = text(answer, "decision").equals("approve");
        String outcome = (approved ? "计划已确认" : "计划已拒绝，未执行任何操作") + (text(answer, "note").isBlank() ? "" : "（" + text(answer, "note") + "）");
        notes.add(outcome); results.add(outcome);
        return approved;
    }

    private void step(String op, String target, String rest) {
        if (cancelled) throw new Cancelled();
        String stepId = "step-" + (++steps);
        if (op.equals("task")) {
            String title = (target + " " + rest).strip(), batch = text(run, "runId");
            emit("notice", "kind", "subagent", "batchId", batch, "taskId", stepId, "title", title, "status", "running", "tools", 0, "summary", "");
            emit("notice", "kind", "subagent", "batchId", batch, "taskId", stepId, "title", title, "status", "completed", "tools", 0, "summary", "子任务已记录：" + title);
            results.add("子任务「" + title + "」：已完成");
            return;
        }
        if (op.equals("wait")) {
            emit("activity", "tool", "wait", "stepId", stepId, "preview", target + " 秒");
            for (int i = target.matches("\\d{1,2}") ? Integer.parseInt(target) : 0; i > 0; i--) if (poll(1000) == null) emit("heartbeat");
            emit("tool", "tool", "wait", "stepId", stepId, "success", true, "preview", target + " 秒", "summary", "等待结束");
            results.add("wait " + target + "：完成");
            return;
        }
        String tool = op.equals("read") ? "read_file" : op.equals("write") ? "write_file" : "create_dir", text = rest.replace("\\n", "\n");
        boolean read = op.equals("read"), write = op.equals("write");
        Path file = store.inside(target);
        if (file != null) target = store.root.relativize(file).toString().replace('\\', '/');
        emit("activity", "tool", tool, "stepId", stepId, "preview", target);
        try {
            if (file == null) throw new Refused("路径不在当前项目内");
            if (!read && mode.equals("read-only")) throw new Refused("只读模式，未修改文件");
            if (!grants.contains(tool) && (mode.equals("ask-all") || !read && Set.of("confirm-changes", "safe").contains(mode))
                    && !approve(tool, (read ? "读取 " : write ? "写入 " : "创建目录 ") + target, write ? target + "\n" + text : target, write && Files.exists(file))) {
                notes.add("已拒绝 " + tool + " · " + target);
                throw new Refused("已拒绝");
            }
            String summary, preview = target;
            if (read) {
                String content = Store.text(file);
                if (content == null) throw new Refused("文件不存在");
                preview = String.join("\n", content.lines().limit(20).toList());
                summary = "已读取 " + content.lines().count() + " 行";
            } else if (!write) {
                Files.createDirectories(file);
                summary = "目录已创建";
            } else {
                if (Files.isDirectory(file)) throw new Refused("目标是目录");
                String before = Store.text(file);
                Files.createDirectories(file.getParent());
                Files.writeString(file, text, StandardCharsets.UTF_8);
                JsonObject files = run.getAsJsonObject("files"), change = files.has(target) ? files.getAsJsonObject(target) : new JsonObject();
                if (!change.has("before")) change.add("before", before == null ? JsonNull.INSTANCE : new JsonPrimitive(before));
                change.addProperty("after", text);
                files.add(target, change);
                count(before == null ? "" : before, text);
                summary = "文件已更新";
            }
            emit("tool", "tool", tool, "stepId", stepId, "success", true, "preview", preview, "summary", summary,
                    "runId", write ? text(run, "runId") : null, "path", write ? target : null);
            results.add(op + " " + target + "：" + summary + (read ? "\n```\n" + preview + "\n```" : ""));
        } catch (IOException e) {
            String failure = e instanceof Refused ? e.getMessage() : "操作失败：" + e.getMessage();
            emit("tool", "tool", tool, "stepId", stepId, "success", false, "preview", target, "summary", failure);
            results.add(op + " " + target + "：" + failure);
        }
    }

    private boolean approve(String tool, String summary, String preview, boolean highRisk) {
        String approvalId = "approval-" + (++approvals);
        emit("approval", "approvalId", approvalId, "tool", tool, "summary", summary, "preview", preview,
                "sessionEligible", GRANTABLE.contains(tool), "highRisk", highRisk);
        String decision = text(await("approval", "approvalId", approvalId), "decision");
        if (decision.equals("approve-session") && GRANTABLE.contains(tool)) grants.add(tool);
        return decision.equals("approve") || decision.equals("approve-session");
    }

    /** Waits for the control frame of this type and id, sending heartbeats; cancel or stdin ending ends the run. */
    private JsonObject await(String type, String key, String id) {
        while (true) {
            if (ended && control.isEmpty()) throw new Cancelled();
            JsonObject frame = poll(2000);
            if (frame == null) emit("heartbeat");
            else if (text(frame, "type").equals(type) && text(frame, key).equals(id)) return frame;
        }
    }

    private JsonObject poll(long millis) {
        try {
            JsonObject frame = cancelled ? null : control.poll(millis, TimeUnit.MILLISECONDS);
            if (cancelled) throw new Cancelled();
            return frame;
        } catch (InterruptedException e) { throw new Cancelled(); }
    }

    private String reply(String own, String prompt, int tag) {
        StringBuilder out = new StringBuilder("已收到任务（CodeGhost 运行时替身，未调用模型）：\n").append(own).append('\n');
        List<String> references = new ArrayList<>();
        int end = prompt.indexOf("</codeghost-context>");
        if (tag >= 0 && end > tag) try {
            for (JsonElement e : JsonParser.parseString(prompt.substring(tag + 19, end)).getAsJsonArray()) {
                JsonObject item = e.getAsJsonObject();
                references.add(text(item, "path") + (text(item, "kind").equals("selection") ? ":" + text(item, "firstLine") + "-" + text(item, "lastLine") : text(item, "kind").equals("directory") ? "/" : ""));
            }
        } catch (RuntimeException ignored) {}
        line(out, "引用：", String.join("、", references));
        List<String> attachments = new ArrayList<>();
        if (request.has("attachments")) for (JsonElement e : request.getAsJsonArray("attachments")) {
            JsonObject item = e.getAsJsonObject();
            attachments.add(Path.of(text(item, "path")).getFileName() + (item.has("preview") ? "（含预览 " + text(item, "preview").length() + " 字符）" : ""));
        }
        line(out, "附件：", String.join("、", attachments));
        String route = text(request, "providerId") + " / " + text(request, "model");
        line(out, "模型：", route.equals(" / ") ? "" : route + (text(request, "routeRevision").isEmpty() ? "" : " · 路由版本 " + text(request, "routeRevision")));
        line(out, "Agent：", text(request, "agentProfileId"));
        line(out, "思考：", text(request, "reasoning"));
        line(out, "权限：", mode);
        line(out, "操作结果：\n- ", String.join("\n- ", results));
        line(out, "追加要求：", String.join("；", steering));
        return out.toString();
    }

    private static void line(StringBuilder out, String label, String value) { if (!value.isEmpty()) out.append(label).append(value).append('\n'); }

    /** Line additions and deletions through a longest common subsequence; estimated for large files. */
    private void count(String before, String after) {
        String[] a = before.lines().toArray(String[]::new), b = after.lines().toArray(String[]::new);
        if ((long) a.length * b.length > 4_000_000) { additions += b.length; deletions += a.length; exact = false; return; }
        int[][] common = new int[a.length + 1][b.length + 1];
        for (int i = a.length - 1; i >= 0; i--) for (int j = b.length - 1; j >= 0; j--)
            common[i][j] = a[i].equals(b[j]) ? common[i + 1][j + 1] + 1 : Math.max(common[i + 1][j], common[i][j + 1]);
        additions += b.length - common[0][0]; deletions += a.length - common[0][0];
    }

    /** An event with requestId and the given key/value pairs. */
    private void emit(String type, Object... pairs) {
        JsonObject event = Main.object("type", type, "requestId", requestId);
        event.asMap().putAll(Main.object(pairs).asMap());
        Main.emit(event);
    }

    private static JsonObject message(String role, String text) { return Main.object("role", role, "text", text); }

    private static String text(JsonObject object, String key) { return Inspect.text(object, key); }
}
