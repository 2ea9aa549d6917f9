/*
 * Applies the rules for the conversations kept under one tab. A primary Data object holds the
 * others in its conversations list, along with conversationOrder and selectedConversationId.
 * entries yields the open conversations in the saved order, and active resolves the current one
 * from that list. create, duplicate and reopen mutate the primary and its children, and move
 * rewrites the order. At most 32 conversations may be open, and creation stops once 63 extra ones
 * are stored.
 */
package cn.ixtadex.codeghost;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Validated open-conversation lifecycle. */
public final class ConversationLifecycle {
    public static final int MAX_CONVERSATIONS = 32;
    private ConversationLifecycle() {}

    /**
     * The primary is always first; the returned list is new, so callers can change it without
     * touching primary.conversations.
     */
    public static List<CodeGhostProjectState.Data> all(CodeGhostProjectState.Data primary) {
        ArrayList<CodeGhostProjectState.Data> all = new ArrayList<>();
        all.add(primary);
        all.addAll(primary.conversations);
        return all;
    }

    public static List<CodeGhostProjectState.Data> entries(CodeGhostProjectState.Data primary) {
        return all(primary).stream().filter(conversation -> conversation.conversationOpen)
            .sorted(Comparator.comparingInt(conversation -> {
                // IDs missing from conversationOrder sort after all listed ones, and the stable
                // sort keeps them in all() order.
                int index = primary.conversationOrder.indexOf(conversation.conversationId);
                return index < 0 ? Integer.MAX_VALUE : index;
            })).toList();
    }

    public static CodeGhostProjectState.Data active(CodeGhostProjectState.Data primary) {
        List<CodeGhostProjectState.Data> entries = entries(primary);
        if (entries.isEmpty()) {
            // When nothing is open, the primary is forced open and returned, so callers always get
            // an open conversation.
            primary.conversationOpen = true;
            return primary;
        }
        // An unknown or stale selected id falls back to the first entry in the saved order.
        return entries.stream().filter(conversation ->
            conversation.conversationId.equals(primary.selectedConversationId)).findFirst()
            .orElse(entries.get(0));
    }

    public static CodeGhostProjectState.Data create(
        CodeGhostProjectState.Data primary, CodeGhostProjectState.Data template) {
        if (entries(primary).size() >= MAX_CONVERSATIONS) {
            throw new IllegalArgumentException("一个标签最多保留32个对话，请先关闭不用的对话。");
        }
        // Counts closed and open children alike, so closed conversations still use up room.
        if (primary.conversations.size() >= 63) {
            throw new IllegalArgumentException("已保留较多关闭对话，请恢复并处理草稿后再创建。");
        }
        CodeGhostProjectState.Data conversation = new CodeGhostProjectState.Data();
        conversation.panelNumber = primary.panelNumber;
        conversation.providerId = template.providerId;
        conversation.model = template.model;
        conversation.routeRevision = template.routeRevision;
        conversation.reasoning = template.reasoning;
        // The new conversation shares the primary's sessions list reference rather than getting
        // its own.
        conversation.sessions = primary.sessions;
        primary.conversations.add(conversation);
        // The new conversation becomes the selection, which active then returns.
        primary.selectedConversationId = conversation.conversationId;
        return conversation;
    }

    public static CodeGhostProjectState.Data reopen(CodeGhostProjectState.Data primary) {
        if (entries(primary).size() >= MAX_CONVERSATIONS) {
            throw new IllegalArgumentException("打开的对话已达上限");
        }
        // Picks the most recently closed conversation by conversationClosedAt, and the primary is
        // also a candidate.
        CodeGhostProjectState.Data closed = all(primary).stream()
            .filter(conversation -> !conversation.conversationOpen)
            .max(Comparator.comparingLong(conversation -> conversation.conversationClosedAt))
            .orElseThrow(() -> new IllegalArgumentException("没有可恢复的已关闭对话"));
        closed.conversationOpen = true;
        return closed;
    }

    public static CodeGhostProjectState.Data duplicate(
        CodeGhostProjectState.Data primary, CodeGhostProjectState.Data source) {
        // Only conversations without a saved session id are duplicated here.
        if (!source.sessionId.isBlank()) {
            throw new IllegalArgumentException("已保存会话必须通过共享存储分支");
        }
        // create copies the source's route settings and selects the copy; the draft fields and
        // title are filled in afterwards.
        CodeGhostProjectState.Data copy = create(primary, source);
        copy.draft = source.draft;
        copy.referenceJson = source.referenceJson;
        copy.draftAttachmentsJson = source.draftAttachmentsJson;
        copy.conversationTitle = title(source) + " 副本";
        return copy;
    }

    public static void move(CodeGhostProjectState.Data primary, String movedId, String targetId) {
        ArrayList<String> ids = new ArrayList<>(entries(primary).stream()
            .map(conversation -> conversation.conversationId).toList());
        if (!ids.contains(movedId) || !ids.contains(targetId)) {
            throw new IllegalArgumentException("对话排序目标已变化");
        }
        if (movedId.equals(targetId)) return;
        ids.remove(movedId);
        // Inserts at the target's index after the moved id is removed. With [a,b,c], moving c onto
        // a gives [c,a,b], and moving a onto c gives [b,a,c].
        ids.add(ids.indexOf(targetId), movedId);
        // The new order lists only open conversations, so ids of closed ones are dropped from it.
        primary.conversationOrder = ids;
    }

    public static String title(CodeGhostProjectState.Data conversation) {
        // Falls back from an explicit title, to "新对话" for unsaved conversations, then to the
        // matching session's title, then to "历史对话".
        if (!conversation.conversationTitle.isBlank()) return conversation.conversationTitle;
        if (conversation.sessionId.isBlank()) return "新对话";
        return conversation.sessions.stream()
            .filter(session -> session.id.equals(conversation.sessionId))
            .map(session -> session.title).findFirst().orElse("历史对话");
    }
}
