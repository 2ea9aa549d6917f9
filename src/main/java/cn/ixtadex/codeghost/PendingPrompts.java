/*
 * Holds an ordered queue of up to 200 prompts waiting to be sent, each with its references, model
 * and routing settings. Every change increments revision, so a holder can detect that the list
 * changed since it last read it. items returns a copy, so edits go only through the mutators. None
 * of the methods are synchronized.
 */
package cn.ixtadex.codeghost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Bounded pending-prompt queue. */
public final class PendingPrompts {
    public static final int LIMIT = 200;

    public record Prompt(String text, List<ContextDraft.Reference> references,
        String model, String permission, String reasoning, String profileId,
        List<String> attachmentPaths, String providerId, String routeRevision,
        Map<String, String> attachmentPreviews) {
        public Prompt(String text, List<ContextDraft.Reference> references,
            String model, String permission, String reasoning, String profileId) {
            // The shorter constructors default to no attachments, empty provider and route, and no
            // previews.
            this(text, references, model, permission, reasoning, profileId, List.of());
        }

        public Prompt(String text, List<ContextDraft.Reference> references,
            String model, String permission, String reasoning, String profileId,
            List<String> attachmentPaths) {
            this(text, references, model, permission, reasoning, profileId,
                attachmentPaths, "", "", Map.of());
        }

        public Prompt {
            // Defensive copies make each Prompt immutable; List.copyOf and Map.copyOf throw on
            // null collections or null elements.
            references = List.copyOf(references);
            attachmentPaths = List.copyOf(attachmentPaths);
            attachmentPreviews = Map.copyOf(attachmentPreviews);
        }
    }

    private final List<Prompt> items = new ArrayList<>();
    private long revision;
    public long revision() { return revision; }
    public void add(Prompt item) {
        if (items.size() >= LIMIT) throw new IllegalArgumentException("待执行任务最多 " + LIMIT + " 条");
        // Blank prompt text is rejected, and a rejected add leaves revision unchanged.
        if (item.text().isBlank()) throw new IllegalArgumentException("任务不能为空");
        items.add(item);
        revision++;
    }
    public List<Prompt> items() { return List.copyOf(items); }
    /**
     * Switching to a history session is refused while prompts are still queued.
     */
    public void requireEmptyForHistory() {
        if (!items.isEmpty()) {
            throw new IllegalArgumentException("请先完成或移除待执行任务，再切换历史会话");
        }
    }
    public void remove(int index) { items.remove(index); revision++; }
    public void clear() { items.clear(); revision++; }
    public void move(int index, int offset) {
        int target = index + offset;
        // A move that would go past either end is ignored and doesn't increment revision.
        if (target < 0 || target >= items.size()) return;
        Collections.swap(items, index, target);
        revision++;
    }

    public void moveToFront(int index) {
        // A stale index is reported with a refresh message instead of an index exception.
        if (index < 0 || index >= items.size()) {
            throw new IllegalArgumentException("待执行任务已变化，请刷新后重试。");
        }
        items.addFirst(items.remove(index));
        revision++;
    }
}
