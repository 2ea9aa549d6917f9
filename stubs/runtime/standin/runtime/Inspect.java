/*
 * Stand-in for the CodeGhost runtime (not the real product): "ide inspect". Answers each request
 * line on stdin with one response line until stdin ends. Operations: sessions, history (paged with
 * before), configuration and agents from .codeghost/settings.json, and workspace with the payload
 * actions sessionInfo, sessionRename, sessionArchive, sessionDelete, diff, review (restore),
 * worktrees, worktreeCreate and worktreeRemove (through git). Anything else fails request_invalid.
 */
package standin.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

final class Inspect {
    private Inspect() {}

    static void main() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            JsonObject response;
            try { response = Main.object("protocolVersion", 1, "success", true, "data", answer(JsonParser.parseString(line).getAsJsonObject())); }
            catch (RuntimeException e) {
                response = Main.object("protocolVersion", 1, "success", false, "failure", Main.object("code", e instanceof Store.Failure f ? f.code : "request_invalid"));
            }
            Main.emit(response);
        }
    }

    static JsonObject answer(JsonObject request) {
        if (!request.has("protocolVersion") || request.get("protocolVersion").getAsInt() != 1) throw new Store.Failure("request_invalid");
        Store store = new Store(text(request, "workspace"));
        String operation = text(request, "operation");
        JsonObject payload = request.has("payload") && request.get("payload").isJsonObject() ? request.getAsJsonObject("payload") : new JsonObject();
        JsonObject data = Main.object("operation", operation, "networkRequests", 0);
        switch (operation) {
            case "sessions" -> {
                JsonArray sessions = new JsonArray();
                List<JsonObject> all = store.all("sessions", "updatedAt");
                for (JsonObject s : all.subList(0, Math.min(100, all.size()))) sessions.add(summary(s));
                data.add("sessions", sessions);
                data.addProperty("omittedSessions", Math.max(0, all.size() - 100));
            }
            case "history" -> history(store, request, data);
            case "configuration" -> {
                if (payload.has("action")) throw new Store.Failure("request_invalid");
                JsonArray providers = new JsonArray();
                for (JsonElement element : store.list("providers")) {
                    if (!element.isJsonObject() || !element.getAsJsonObject().has("models") || !element.getAsJsonObject().get("models").isJsonArray())
                        throw new Store.Failure("configuration_invalid");
                    JsonObject provider = element.getAsJsonObject().deepCopy();
                    if (!provider.has("enabled")) provider.addProperty("enabled", true);
                    providers.add(provider);
                }
                data.add("providers", providers);
            }
            case "agents" -> data.add("agents", store.list("agents"));
            case "workspace" -> workspace(store, payload, data);
            default -> throw new Store.Failure("request_invalid");
        }
        return data;
    }

    private static void history(Store store, JsonObject request, JsonObject data) {
        JsonObject session = store.session(text(request, "sessionId"));
        if (session == null) throw new Store.Failure("session_unavailable");
        JsonArray messages = session.getAsJsonArray("messages");
        JsonElement size = store.settings().get("historyPage");
        int page = size != null && size.isJsonPrimitive() ? Math.max(1, size.getAsInt()) : 20;
        int end = request.has("before") ? Math.min(request.get("before").getAsInt(), messages.size()) : messages.size();
        int start = Math.max(0, end - page);
        JsonArray slice = new JsonArray();
        for (int i = start; i < end; i++) {
            JsonObject message = messages.get(i).getAsJsonObject().deepCopy();
            String text = text(message, "text");
            message.addProperty("truncated", text.length() > 20_000);
            if (text.length() > 20_000) message.addProperty("text", text.substring(0, 20_000));
            slice.add(message);
        }
        data.addProperty("sessionId", text(session, "id"));
        data.addProperty("title", text(session, "title"));
        data.add("messages", slice);
        data.addProperty("totalMessages", messages.size());
        if (start > 0) data.addProperty("before", start); else data.add("before", null);
    }

    private static void workspace(Store store, JsonObject payload, JsonObject data) {
        String action = text(payload, "action");
        data.addProperty("action", action);
        switch (action) {
            case "sessionInfo", "sessionRename", "sessionArchive", "sessionDelete" -> {
                JsonObject session = store.session(text(payload, "sessionId"));
                String revision = text(payload, "revision");
                if (session == null || !revision.isEmpty() && !revision.equals(text(session, "revision"))) throw new Store.Failure("session_unavailable");
                if (action.equals("sessionRename")) {
                    String title = text(payload, "title").strip();
                    if (title.isEmpty() || title.length() > 200) throw new Store.Failure("request_invalid");
                    session.addProperty("title", title); store.save(session);
                } else if (action.equals("sessionArchive")) {
                    session.addProperty("archived", !payload.has("archived") || payload.get("archived").getAsBoolean()); store.save(session);
                } else if (action.equals("sessionDelete")) {
                    store.delete(text(session, "id"));
                    data.addProperty("deleted", true);
                }
                summary(session).entrySet().forEach(e -> data.add(e.getKey().equals("id") ? "sessionId" : e.getKey(), e.getValue()));
            }
            case "diff", "review" -> {
                if (action.equals("review") && !text(payload, "decision").equals("restore")) throw new Store.Failure("request_invalid");
                String path = text(payload, "path");
                JsonObject change = change(store, text(payload, "runId"), path);
                Path file = store.inside(path);
                String before = change.get("before").isJsonNull() ? null : change.get("before").getAsString();
                String current = Store.text(file);
                if (action.equals("diff")) {
                    data.add("file", Main.object("path", path, "status", before == null ? "added" : current == null ? "deleted" : "modified", "before", before, "after", current));
                } else {
                    String after = change.get("after").isJsonNull() ? null : change.get("after").getAsString();
                    if (current == null ? after != null : !current.equals(after)) throw new Store.Failure("review_conflict");
                    try { if (before == null) Files.deleteIfExists(file); else Files.writeString(file, before); }
                    catch (IOException e) { throw new Store.Failure("storage_unavailable"); }
                    data.addProperty("path", path); data.addProperty("restored", true);
                }
            }
            case "worktrees" -> {
                JsonArray list = new JsonArray();
                for (String line : git(store, "worktree", "list", "--porcelain").split("\n")) {
                    if (line.startsWith("worktree ")) list.add(Main.object("path", line.substring(9), "main", list.isEmpty()));
                    else if (line.startsWith("HEAD ") || line.startsWith("branch "))
                        list.get(list.size() - 1).getAsJsonObject().addProperty(line.startsWith("HEAD") ? "head" : "branch", line.replaceFirst("^\\S+ (refs/heads/)?", ""));
                }
                data.add("worktrees", list);
            }
            case "worktreeCreate", "worktreeRemove" -> {
                String path = text(payload, "path");
                if (path.isEmpty() || !Path.of(path).isAbsolute()) throw new Store.Failure("request_invalid");
                Path target = Path.of(path).normalize();
                if (action.equals("worktreeCreate")) {
                    String branch = Store.id("codeghost/worktree-");
                    git(store, "worktree", "add", "-b", branch, target.toString());
                    data.addProperty("branch", branch);
                } else {
                    if (target.equals(store.root)) throw new Store.Failure("request_invalid");
                    git(store, "worktree", "remove", target.toString());
                }
                data.addProperty("path", target.toString());
            }
            default -> throw new Store.Failure("request_invalid");
        }
    }

    /** The change of a path in the given run, or in the newest run that changed it. */
    private static JsonObject change(Store store, String runId, String path) {
        if (store.inside(path) == null) throw new Store.Failure("request_invalid");
        List<JsonObject> runs = new ArrayList<>();
        if (!runId.isEmpty()) { JsonObject run = store.run(runId); if (run != null) runs.add(run); } else runs.addAll(store.all("runs", "createdAt"));
        for (JsonObject run : runs) {
            JsonObject files = run.getAsJsonObject("files");
            if (files.has(path)) return files.getAsJsonObject(path);
        }
        throw new Store.Failure("session_unavailable");
    }

    /** Runs git in the workspace; not a repository fails request_invalid, a refused command review_conflict. */
    private static String git(Store store, String... args) {
        try {
            Process process = new ProcessBuilder(Stream.concat(Stream.of("git", "-C", store.root.toString()), Stream.of(args)).toList()).redirectErrorStream(true).start();
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(60, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new Store.Failure("read_timeout"); }
            if (process.exitValue() == 0) return output;
            throw new Store.Failure(output.contains("not a git repository") ? "request_invalid" : "review_conflict");
        } catch (IOException e) { throw new Store.Failure("request_invalid"); }
        catch (InterruptedException e) { throw new Store.Failure("read_timeout"); }
    }

    private static JsonObject summary(JsonObject session) {
        JsonObject item = new JsonObject();
        for (String key : List.of("id", "title", "updatedAt", "archived", "revision")) item.add(key, session.get(key));
        return item;
    }

    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}
