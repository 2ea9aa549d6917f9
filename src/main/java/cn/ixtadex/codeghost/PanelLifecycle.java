/*
 * Applies the rules for the tab panels of a project. A primary Data object is itself a panel and
 * keeps the others in its panels list, with panelOrder and nextPanelNumber. At most 8 panels may
 * be open. create prunes closed empty panels and, when 63 are stored, evicts the oldest closed
 * panel with no unsent work. Panel numbers only grow, and reopen restores the most recently closed
 * panel, preferring one that still holds content.
 */
package cn.ixtadex.codeghost;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/** Open-panel lifecycle rules. */
public final class PanelLifecycle {
    public static final int MAX_OPEN_PANELS = 8;
    private PanelLifecycle() {}

    /**
     * The primary is listed only if open, and panels missing from panelOrder sort after the listed
     * ones.
     */
    public static List<CodeGhostProjectState.Data> open(CodeGhostProjectState.Data primary) {
        ArrayList<CodeGhostProjectState.Data> panels = new ArrayList<>();
        if (primary.panelOpen) panels.add(primary);
        for (CodeGhostProjectState.Data panel : primary.panels) if (panel.panelOpen) panels.add(panel);
        panels.sort(Comparator.comparingInt(panel -> {
            int index = primary.panelOrder.indexOf(panel.panelId);
            return index < 0 ? Integer.MAX_VALUE : index;
        }));
        return panels;
    }

    public static CodeGhostProjectState.Data create(CodeGhostProjectState.Data primary) {
        if (open(primary).size() >= MAX_OPEN_PANELS) {
            throw new IllegalArgumentException("最多同时打开8个对话窗口，请先关闭一个窗口。");
        }
        // Closed panels with no session and no unsent work are discarded first, so they never
        // count toward the 63-panel cap.
        primary.panels.removeIf(panel -> !panel.panelOpen && empty(panel));
        if (primary.panels.size() >= 63) {
            // Picks the oldest closed panel by closedAt; when every stored panel is open or has
            // unsent work, creation is refused rather than losing a draft.
            Optional<CodeGhostProjectState.Data> overflow = primary.panels.stream()
                .filter(panel -> !panel.panelOpen && !hasUnsentWork(panel))
                .min(Comparator.comparingLong(panel -> panel.closedAt));
            if (overflow.isEmpty()) {
                throw new IllegalArgumentException("已保留较多关闭草稿，请恢复并处理草稿后再新建。");
            }
            primary.panels.remove(overflow.get());
        }
        CodeGhostProjectState.Data panel = new CodeGhostProjectState.Data();
        panel.panelNumber = nextNumber(primary);
        panel.model = primary.model;
        panel.providerId = primary.providerId;
        panel.routeRevision = primary.routeRevision;
        panel.reasoning = primary.reasoning;
        // New panels share the primary's sessions list reference.
        panel.sessions = primary.sessions;
        primary.panels.add(panel);
        return panel;
    }

    private static int nextNumber(CodeGhostProjectState.Data primary) {
        // Takes the largest of nextPanelNumber, the primary's number and every stored panel's
        // number, then adds one. With next=3, primary 1 and a panel numbered 5, the result is 6,
        // so numbers are never reused.
        int number = Math.max(primary.nextPanelNumber, primary.panelNumber);
        for (CodeGhostProjectState.Data panel : primary.panels) {
            number = Math.max(number, panel.panelNumber);
        }
        primary.nextPanelNumber = number + 1;
        return primary.nextPanelNumber;
    }

    public static boolean empty(CodeGhostProjectState.Data panel) {
        // Recursive: a panel is empty only if it and all its conversations have no session id and
        // no unsent work.
        return panel.sessionId.isBlank()
            && !hasUnsentWork(panel)
            && panel.conversations.stream().allMatch(PanelLifecycle::empty);
    }

    private static boolean hasUnsentWork(CodeGhostProjectState.Data panel) {
        // The queue, attachment and reference fields are JSON array strings, and anything other
        // than the exact text "[]" counts as pending work.
        return !panel.draft.isBlank() || !panel.queueJson.equals("[]")
            || !panel.draftAttachmentsJson.equals("[]")
            || !panel.referenceJson.equals("[]")
            || panel.conversations.stream().anyMatch(PanelLifecycle::hasUnsentWork);
    }

    public static String title(CodeGhostProjectState.Data panel) {
        return panel.panelTitle.isBlank() ? "标签页 " + panel.panelNumber : panel.panelTitle;
    }

    public static CodeGhostProjectState.Data reopen(CodeGhostProjectState.Data primary) {
        if (open(primary).size() >= MAX_OPEN_PANELS) {
            throw new IllegalArgumentException("最多同时打开8个对话窗口。");
        }
        ArrayList<CodeGhostProjectState.Data> all = new ArrayList<>();
        all.add(primary);
        all.addAll(primary.panels);
        List<CodeGhostProjectState.Data> closed = all.stream()
            .filter(panel -> !panel.panelOpen && panel.closedAt > 0).toList();
        List<CodeGhostProjectState.Data> nonempty = closed.stream()
            .filter(panel -> !empty(panel)).toList();
        // Closed panels with content are preferred, and empty ones are considered only when none
        // have content.
        return (nonempty.isEmpty() ? closed : nonempty).stream()
            .max(Comparator.comparingLong(panel -> panel.closedAt))
            .map(panel -> { panel.panelOpen = true; panel.closedAt = 0L; return panel; })
            .orElseThrow(() -> new IllegalArgumentException("没有可恢复的已关闭窗口。"));
    }
}
