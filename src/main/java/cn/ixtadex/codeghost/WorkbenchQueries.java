/*
 * Runs panel requests one at a time: add queues a request, next hands out the oldest one when
 * nothing is running, and complete frees the slot. Identical read requests are merged so that one
 * result answers every waiting id, while each write gets its own entry and is never merged.
 */
package cn.ixtadex.codeghost;

import cn.ixtadex.codeghost.bridge.BridgeProtocol;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Bounds and coalesces workbench-local panel queries while one bridge request is running. */
public final class WorkbenchQueries {
    public record Job(JsonObject message, List<String> ids, boolean mutation) {}

    /**
     * Insertion order gives first-in, first-out processing; read keys are the request JSON with
     * its id removed.
     */
    private final LinkedHashMap<String, Job> queued = new LinkedHashMap<>();
    private Job active;
    private long writeSerial;

    public static boolean mutation(JsonObject message) {
        JsonObject payload = message.has("payload") && message.get("payload").isJsonObject()
                ? message.getAsJsonObject("payload") : new JsonObject();
        String action = BridgeProtocol.text(payload, "action");
        // The status and preview exclusion applies only to codeWorkspace, because && binds more
        // tightly than ||.
        return action.matches("^(save|delete|toggle|select|sessionRename|sessionMove|sessionPin|sessionArchive|sessionDelete|sessionFork|worktreeCreate|worktreeRemove).*")
                || action.equals("review") || action.equals("refreshModels") || action.equals("createProvider")
                || action.equals("codeWorkspace")
                && !List.of("status", "preview").contains(BridgeProtocol.text(payload, "command"));
    }

    public void add(JsonObject message) {
        boolean writer = mutation(message);
        JsonObject normalized = message.deepCopy();
        normalized.remove("id");
        // Writes get a fresh serial key, so two identical writes still run twice.
        String key = writer ? "write:" + (++writeSerial) : normalized.toString();
        String id = BridgeProtocol.text(message, "id");
        // A read equal to the running read joins it, so two reads with ids a and b share one job
        // that answers both.
        if (!writer && active != null && !active.mutation() && normalized.equals(withoutId(active.message()))) {
            active.ids().add(id);
            return;
        }
        Job existing = queued.get(key);
        if (existing != null) {
            existing.ids().add(id);
            return;
        }
        // The cap counts distinct queued jobs; merged ids never count against it.
        if (queued.size() >= 16) throw new IllegalArgumentException("本地操作较多，请稍后重试。");
        queued.put(key, new Job(message.deepCopy(), new ArrayList<>(List.of(id)), writer));
    }

    private static JsonObject withoutId(JsonObject original) {
        JsonObject copy = original.deepCopy();
        copy.remove("id");
        return copy;
    }

    public Job next() {
        if (active != null || queued.isEmpty()) return null;
        var iterator = queued.entrySet().iterator();
        active = iterator.next().getValue();
        iterator.remove();
        return active;
    }

    public void complete() {
        active = null;
    }

    public boolean mutating() {
        return active != null && active.mutation();
    }

    /**
     * Only waiting jobs are removed and returned; the running job stays until complete is called.
     */
    public List<Job> clear() {
        ArrayList<Job> jobs = new ArrayList<>(queued.values());
        queued.clear();
        return jobs;
    }
}
