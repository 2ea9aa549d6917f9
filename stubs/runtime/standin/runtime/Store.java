/*
 * Stand-in for the CodeGhost runtime (not the real product): the workspace's .codeghost/ folder.
 * settings.json is written by the user (providers with their models, agents); sessions/<id>.json
 * hold a session's title, revision and messages; runs/<runId>.json hold each file a run changed with
 * its text before and after, so diff and review-restore can find them. Failure carries a protocol
 * failure code.
 */
package standin.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

final class Store {
    static final class Failure extends RuntimeException { final String code; Failure(String code) { super(code); this.code = code; } }
    static final String ID = "[A-Za-z0-9_-]{1,256}";
    final Path root;
    final Path dir;

    Store(String workspace) {
        Path path = workspace.isEmpty() ? null : Path.of(workspace);
        if (path == null || !path.isAbsolute() || !Files.isDirectory(path)) throw new Failure("request_invalid");
        root = path.normalize(); dir = root.resolve(".codeghost");
    }

    static String id(String prefix) { return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12); }
    static String now() { return Instant.now().toString(); }

    /** The user's settings.json; an empty object when there is none, configuration_invalid when unreadable. */
    JsonObject settings() {
        Path file = dir.resolve("settings.json");
        if (!Files.isRegularFile(file)) return new JsonObject();
        try { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }
        catch (IOException | RuntimeException e) { throw new Failure("configuration_invalid"); }
    }

    JsonArray list(String key) {
        JsonElement value = settings().get(key);
        if (value == null) return new JsonArray();
        if (!value.isJsonArray()) throw new Failure("configuration_invalid");
        return value.getAsJsonArray();
    }

    JsonObject session(String id) {
        if (id == null || !id.matches(ID)) throw new Failure("session_unavailable");
        return read(dir.resolve("sessions").resolve(id + ".json"));
    }

    JsonObject newSession(String id, String title) {
        return Main.object("id", id, "title", title, "createdAt", now(), "updatedAt", now(), "archived", false, "revision", 0, "messages", new JsonArray());
    }

    /** Saves the session with a new revision and update time. */
    void save(JsonObject session) {
        session.addProperty("revision", session.get("revision").getAsInt() + 1);
        session.addProperty("updatedAt", now());
        write(dir.resolve("sessions").resolve(session.get("id").getAsString() + ".json"), session);
    }

    void delete(String id) {
        try { Files.deleteIfExists(dir.resolve("sessions").resolve(id + ".json")); } catch (IOException e) { throw new Failure("storage_unavailable"); }
    }

    /** Sessions or runs, the most recently updated or created first. */
    List<JsonObject> all(String folder, String time) {
        List<JsonObject> all = new ArrayList<>();
        Path path = dir.resolve(folder);
        if (Files.isDirectory(path)) try (var files = Files.list(path)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) { JsonObject item = read(file); if (item != null) all.add(item); }
        } catch (IOException e) { throw new Failure("storage_unavailable"); }
        all.sort(Comparator.comparing((JsonObject item) -> Instant.parse(item.get(time).getAsString())).reversed());
        return all;
    }

    JsonObject run(String runId) { return runId.matches(ID) ? read(dir.resolve("runs").resolve(runId + ".json")) : null; }

    void saveRun(JsonObject run) { write(dir.resolve("runs").resolve(run.get("runId").getAsString() + ".json"), run); }

    /** A relative path inside the workspace and outside .codeghost/, also once links are followed; else null. */
    Path inside(String requested) {
        try {
            if (requested.isBlank() || Path.of(requested).isAbsolute()) return null;
            Path path = root.resolve(requested).normalize(), existing = path;
            while (!Files.exists(existing)) existing = existing.getParent();
            return path.startsWith(root) && !path.equals(root) && !path.startsWith(dir) && existing.toRealPath().startsWith(root.toRealPath()) ? path : null;
        } catch (IOException | RuntimeException e) { return null; }
    }

    static String text(Path file) {
        try { return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null; }
        catch (IOException e) { return null; }
    }

    private static JsonObject read(Path file) {
        try { return Files.isRegularFile(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : null; }
        catch (IOException | RuntimeException e) { throw new Failure("storage_unavailable"); }
    }

    /** Writes through a temporary file, so a reader never sees half a record. */
    private static void write(Path file, JsonObject value) {
        try {
            Files.createDirectories(file.getParent());
            Path temp = Files.createTempFile(file.getParent(), ".tmp", ".json");
            Files.writeString(temp, value.toString());
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) { throw new Failure("storage_unavailable"); }
    }
}
