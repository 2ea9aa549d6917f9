/*
 * Turns the pending prompt queue into JSON text for saving and rebuilds it from that text,
 * checking every restored prompt against size limits and against the panel's own attachment files.
 */
package cn.ixtadex.codeghost;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** Serializes and validates the pending queue. */
public final class WorkbenchPersistence {
    private static final Gson GSON = new Gson();

    private WorkbenchPersistence() {
    }

    public static String saveQueue(List<PendingPrompts.Prompt> queue) {
        String state = GSON.toJson(queue);
        // The same 2,000,000-character cap is enforced on restore, so anything saved here can be
        // read back.
        if (state.length() > 2_000_000) {
            throw new IllegalArgumentException("待执行任务过多，请先执行或移除部分内容");
        }
        return state;
    }

    public static List<PendingPrompts.Prompt> restoreQueue(String state, WorkbenchAttachment attachment) {
        if (state == null || state.length() > 2_000_000) {
            throw new IllegalArgumentException("队列记录无效");
        }
        // Text that is not a JSON array makes Gson throw instead of producing an empty queue.
        JsonArray values = JsonParser.parseString(state).getAsJsonArray();
        if (values.size() > PendingPrompts.LIMIT) throw new IllegalArgumentException("队列记录过多");
        List<PendingPrompts.Prompt> restored = new ArrayList<>();
        for (JsonElement value : values) {
            PendingPrompts.Prompt prompt = GSON.fromJson(value, PendingPrompts.Prompt.class);
            // One bad prompt rejects the whole queue: text must be non-blank and at most 131,072
            // characters, with at most 12 references and every attachment path owned by this
            // panel.
            if (prompt.text().isBlank() || prompt.text().length() > 128 * 1024
                    || prompt.references().size() > ContextDraft.MAX_REFERENCES
                    || prompt.attachmentPaths().stream().anyMatch(path -> !attachment.owns(path))) {
                throw new IllegalArgumentException("队列附件或内容已不可用，请重新添加");
            }
            restored.add(prompt);
        }
        return List.copyOf(restored);
    }
}
