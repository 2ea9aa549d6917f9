/*
 * Builds and drives a tabbed tool window named "CodeGhost", where each tab holds a CodeGhostPanel
 * and carries a panel id in its user data that links it to a persisted CodeGhostProjectState.Data
 * container (the root state or one of root.panels). The static entry points take panel ids and
 * action strings, find the matching tab through ToolWindowManager, and change both the live tab
 * contents and the persisted state. A content-manager listener tracks the selected panel, stops
 * the last tab from closing, and recreates a panel if the window empties. Tab moves set
 * Content.TEMPORARY_REMOVED_KEY so the listener skips its close bookkeeping. Failures are raised
 * as IllegalArgumentException with messages meant for the user.
 */
package cn.ixtadex.codeghost;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowContentUiType;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.impl.content.ToolWindowContentUi;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the tool window content and holds the static operations that other code calls by panel
 * id; DumbAware lets the window work while the IDE is indexing.
 */
public final class CodeGhostToolWindowFactory implements ToolWindowFactory, DumbAware {
    /**
     * Gives the persisted panel id stored on a tab, and throws for any tab that was not tagged by
     * createPanel.
     */
    public static String panelId(Content c) {
        String id = c.getUserData(PANEL_ID);
        if (id == null) throw new IllegalArgumentException("标签不属于 CodeGhost");
        return id;
    }

    /**
     * Sets up a reorderable tabbed window and registers the listener first, so tabs restored
     * afterwards already update selection state; then rebuilds the saved tabs, makes sure at least
     * one exists and reselects the saved one.
     */
    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        toolWindow.setContentUiType(ToolWindowContentUiType.TABBED, null);
        ToolWindowContentUi.setAllowTabsReordering(toolWindow, true);
        // Keeps the window open while it has no content, so contentRemoved can add a replacement
        // panel instead of the window hiding.
        toolWindow.setToHideOnEmptyContent(false);
        toolWindow.setTitleActions(List.of());
        toolWindow.getContentManager().addContentManagerListener(new ContentManagerListener() {
            @Override
            public void selectionChanged(@NotNull ContentManagerEvent event) {
                // Publishes the selected CodeGhostPanel under CodeGhostPanel.KEY, or null when the
                // selection is absent or is not such a panel.
                var selected = toolWindow.getContentManager().getSelectedContent();
                var selectedPanel = selected != null && selected.getComponent() instanceof CodeGhostPanel panel ? panel : null;
                project.putUserData(CodeGhostPanel.KEY, selectedPanel);
                // The saved id is only overwritten when something is selected, so a moment with no
                // selection does not clear it.
                if (selected != null) {
                    project.getService(CodeGhostProjectState.class).getState().selectedPanelId = selected.getUserData(PANEL_ID);
                }
            }

            @Override
            public void contentRemoveQuery(@NotNull ContentManagerEvent event) {
                // Tabs flagged as temporarily removed are being moved, not closed, so no veto and
                // no closed state is applied.
                if (Boolean.TRUE.equals(event.getContent().getUserData(Content.TEMPORARY_REMOVED_KEY))) return;
                // Consuming the event vetoes the removal, which keeps at least one tab open.
                if (toolWindow.getContentManager().getContentCount() <= 1) { event.consume(); return; }
                if (event.getContent().getComponent() instanceof CodeGhostPanel panel) {
                    // The panel may refuse to close through confirmClose; that also vetoes the
                    // removal.
                    if (!panel.confirmClose()) { event.consume(); return; }
                    // Records in the owning persisted container that the panel is closed and when,
                    // so it is not restored as open later.
                    var state = primaryState(project, event.getContent().getUserData(PANEL_ID));
                    state.panelOpen = false; state.closedAt = System.currentTimeMillis();
                }
            }

            @Override
            public void contentRemoved(@NotNull ContentManagerEvent event) {
                if (Boolean.TRUE.equals(event.getContent().getUserData(Content.TEMPORARY_REMOVED_KEY))) return;
                // After a real removal the closeable flags are recomputed, so a single remaining
                // tab loses its close button.
                updateCloseable(toolWindow);
                // If the window ended up empty a fresh panel is opened, but only while both the
                // project and the window are still alive.
                if (toolWindow.getContentManager().isEmpty() && !project.isDisposed() && !toolWindow.isDisposed())
                    openPanel(project, true);
            }
        });
        var state = project.getService(CodeGhostProjectState.class).getState();
        // The saved id is read before any tab is created because each createPanel selects its tab,
        // and selectionChanged then overwrites selectedPanelId.
        var selectedId = state.selectedPanelId;
        // Each container that PanelLifecycle.open returns becomes a tab; because every creation
        // selects its tab, the last one ends up selected until the loop below runs.
        for (var entry : PanelLifecycle.open(state)) createPanel(project, toolWindow, entry, true);
        if (toolWindow.getContentManager().isEmpty()) addPanel(project, toolWindow, true);
        for (var content : toolWindow.getContentManager().getContents())
            if (selectedId.equals(content.getUserData(PANEL_ID))) {
                toolWindow.getContentManager().setSelectedContent(content); break;
            }
    }

    /**
     * Opens a new tab in the existing window and shows it; throws if the window is not registered
     * yet or the project is disposed.
     */
    public static void openPanel(Project project, boolean select) {
        var window = ToolWindowManager.getInstance(project).getToolWindow("CodeGhost");
        if (window == null || project.isDisposed()) throw new IllegalArgumentException("CodeGhost 工具窗口尚未准备好，请重新打开。");
        addPanel(project, window, select);
        window.show();
    }

    /**
     * Creates a new persisted container and copies the route of the currently selected panel into
     * it, so a new tab starts from the same route as the tab the user is on.
     */
    private static void addPanel(Project project, ToolWindow window, boolean select) {
        var state = PanelLifecycle.create(project.getService(CodeGhostProjectState.class).getState());
        var current = window.getContentManager().getSelectedContent();
        if (current != null && current.getComponent() instanceof CodeGhostPanel panel) panel.copyRoute(state);
        createPanel(project, window, state, select);
    }

    /**
     * Builds a tab from a container: marks the container and its active conversation as open,
     * wraps the panel in content tagged with the container's id, and hands disposal to the content
     * so closing the tab disposes the panel.
     */
    private static void createPanel(Project project, ToolWindow window, CodeGhostProjectState.Data state, boolean select) {
        var active = ConversationLifecycle.active(state); active.panelOpen = true;
        // The callback passed to the panel lets it open another tab on its own.
        var panel = new CodeGhostPanel(project, active, () -> openPanel(project, true));
        state.panelOpen = true;
        var content = ContentFactory.getInstance().createContent(panel, PanelLifecycle.title(state), false);
        content.putUserData(PANEL_ID, state.panelId);
        content.setDisposer(panel);
        content.setCloseable(true);
        window.getContentManager().addContent(content);
        // The new tab is always selected, and callers such as openSession depend on that to get
        // the panel just created.
        window.getContentManager().setSelectedContent(content);
        updateCloseable(window);
    }

    /**
     * Returns a JSON list of the tagged tabs in display order and also saves that order as
     * panelOrder, which is why the move operations call it afterwards.
     */
    public static JsonArray panels(Project project) {
        var result = new JsonArray();
        var window = ToolWindowManager.getInstance(project).getToolWindow("CodeGhost");
        // getContentManagerIfCreated avoids forcing creation of the window's content, so a window
        // that was never opened yields an empty list.
        var manager = window == null ? null : window.getContentManagerIfCreated();
        if (manager == null) return result;
        for (var content : manager.getContents()) {
            var id = content.getUserData(PANEL_ID);
            if (id == null) continue;
            var item = new JsonObject();
            item.addProperty("id", id); item.addProperty("label", content.getDisplayName());
            item.addProperty("selected", content == manager.getSelectedContent());
            item.addProperty("closeable", content.isCloseable());
            result.add(item);
            // running and sessionId are only added for tabs whose component is a CodeGhostPanel.
            if (content.getComponent() instanceof CodeGhostPanel panel) {
                item.addProperty("running", panel.isRunning());
                item.addProperty("sessionId", panel.sessionId());
            }
        }
        project.getService(CodeGhostProjectState.class).getState().panelOrder =
                result.asList().stream().map(o -> o.getAsJsonObject().get("id").getAsString()).toList();
        return result;
    }

    /**
     * The id must be 1 to 256 letters, digits, underscores or hyphens, and the draft at most
     * 131072 characters.
     */
    public static void openSession(Project project, String sessionId, String draft,
                                   boolean branchHistory, boolean carryOverride) {
        if (!sessionId.matches("[A-Za-z0-9_-]{1,256}") || draft.length() > 131072)
            throw new IllegalArgumentException("会话身份无效");
        var window = ToolWindowManager.getInstance(project).getToolWindow("CodeGhost");
        if (window == null) throw new IllegalArgumentException("工具窗口尚未准备好");
        // A plain open with a blank draft, no branch and no carried override reuses what exists:
        // first a tab already showing the session, otherwise the current tab switches its
        // conversation to it.
        if (draft.isBlank() && !branchHistory && !carryOverride) {
            for (var content : window.getContentManager().getContents())
                if (content.getComponent() instanceof CodeGhostPanel panel && panel.sessionId().equals(sessionId)) {
                    window.getContentManager().setSelectedContent(content); window.show(); return;
                }
            var current = window.getContentManager().getSelectedContent();
            if (current != null && current.getComponent() instanceof CodeGhostPanel)
                { openConversation(project, current.getUserData(PANEL_ID), "", sessionId); return; }
        }
        // Every other case gets a new tab that copies the current route and starts with the
        // session and draft; for example, a draft of "fix" always leads here even if the session
        // is already open in a tab.
        var state = PanelLifecycle.create(project.getService(CodeGhostProjectState.class).getState());
        var current = window.getContentManager().getSelectedContent();
        if (current != null && current.getComponent() instanceof CodeGhostPanel panel) panel.copyRoute(state);
        state.sessionId = sessionId; state.draft = draft;
        createPanel(project, window, state, true);
        // Relies on createPanel having selected the new tab, so the selected content is the panel
        // just built.
        var created = (CodeGhostPanel) window.getContentManager().getSelectedContent().getComponent();
        created.prepareBranch(branchHistory, carryOverride);
    }

    /**
     * The panelId argument is matched against the panelId of each container's conversation
     * entries, and the first container that holds one gets its tab label refreshed.
     */
    public static void sessionTitle(Project project, String panelId, String title) {
        var window = ToolWindowManager.getInstance(project).getToolWindow("CodeGhost");
        var manager = window == null ? null : window.getContentManagerIfCreated();
        if (manager == null) return;
        for (var content : manager.getContents()) {
            var state = primaryState(project, content.getUserData(PANEL_ID));
            if (!ConversationLifecycle.entries(state).stream().anyMatch(entry -> entry.panelId.equals(panelId))) continue;
            content.setDisplayName(PanelLifecycle.title(state));
            return;
        }
    }

    /**
     * Selects a tab or, when close is set, asks the content manager to remove it, which runs the
     * confirm and veto logic in the listener.
     */
    public static void selectPanel(Project project, String id, boolean close) {
        var window = ToolWindowManager.getInstance(project).getToolWindow("CodeGhost");
        var manager = window == null ? null : window.getContentManagerIfCreated();
        if (manager != null) for (var content : manager.getContents()) if (id.equals(content.getUserData(PANEL_ID))) {
            if (!close) { manager.setSelectedContent(content); return; }
            if (manager.getContentCount() <= 1)
                throw new IllegalArgumentException("至少保留一个标签页，可在标签内新建对话。");
            // A matching tab that is not closeable does not return here, so the call ends with the
            // final exception.
            if (content.isCloseable()) { manager.removeContent(content, true); return; }
        }
        throw new IllegalArgumentException("会话面板已关闭，请重新选择");
    }

    /**
     * Dispatches tab-level actions by name; reopen does not need a panel id, while the other
     * actions look up tabs by panelId.
     */
    public static void panelAction(Project project, String action, String panelId, String value) {
        var window = ToolWindowManager.getInstance(project).getToolWindow("CodeGhost");
        if (window == null) throw new IllegalArgumentException("工具窗口尚未准备好。");
        var state = project.getService(CodeGhostProjectState.class).getState();
        // PanelLifecycle.reopen supplies the container to rebuild, and it opens as a new selected
        // tab.
        if (action.equals("reopen")) { createPanel(project, window, PanelLifecycle.reopen(state), true); return; }
        var manager = window.getContentManager();
        // Puts the source tab at the target's position; the index is read after the source is
        // removed, so with tabs A, B, C moving A before C removes A to give B, C, finds C at 1 and
        // gives B, A, C.
        if (action.equals("moveBefore")) {
            var contents = manager.getContents();
            var source = Arrays.stream(contents).filter(content -> panelId.equals(content.getUserData(PANEL_ID)))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("源标签已关闭"));
            var target = Arrays.stream(contents).filter(content -> value.equals(content.getUserData(PANEL_ID)))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("目标标签已关闭"));
            if (source == target) return;
            // Flag the tab so the remove listeners treat this as a move, not a close.
            source.putUserData(Content.TEMPORARY_REMOVED_KEY, true);
            try { manager.removeContent(source, false); manager.addContent(source, manager.getIndexOfContent(target));
                // The flag is cleared in finally so that a later real close of this tab is treated
                // as a close again.
                manager.setSelectedContent(source); } finally { source.putUserData(Content.TEMPORARY_REMOVED_KEY, null); }
            // Called only to save the new tab order.
            panels(project); return;
        }
        if (action.equals("duplicate")) {
            var source = primaryState(project, panelId); var sourceConversation = ConversationLifecycle.active(source);
            for (var content : manager.getContents()) if (panelId.equals(content.getUserData(PANEL_ID))
                    && content.getComponent() instanceof CodeGhostPanel panel) {
                // prepareConversationSwitch runs on the source panel before its draft, references
                // and attachments are copied into the new container.
                panel.prepareConversationSwitch(); var copy = PanelLifecycle.create(state); panel.copyRoute(copy);
                copy.sessionId = sourceConversation.sessionId; copy.draft = sourceConversation.draft;
                copy.referenceJson = sourceConversation.referenceJson; copy.draftAttachmentsJson = sourceConversation.draftAttachmentsJson;
                // Adds a three-character suffix and caps the result at 80 characters; a
                // 79-character title becomes 82 characters and is cut to 80, while shorter results
                // are kept whole.
                copy.panelTitle = (PanelLifecycle.title(source) + " 副本").substring(0, Math.min(80, PanelLifecycle.title(source).length()+3));
                createPanel(project, window, copy, true); return;
            }
            throw new IllegalArgumentException("标签页已关闭");
        }
        // Left and right become index steps of -1 and +1.
        if (action.equals("moveLeft") || action.equals("moveRight")) {
            movePanel(project, window, panelId, action.equals("moveLeft") ? -1 : 1); return;
        }
        if (action.equals("rename")) {
            // Whitespace at both ends is removed and control characters, line breaks included,
            // become spaces before the 1 to 80 character check.
            var name = value.strip().replaceAll("[\\r\\n\\p{Cntrl}]", " ");
            if (name.isBlank() || name.length() > 80) throw new IllegalArgumentException("窗口名称需为1到80字。");
            for (var content : manager.getContents()) if (panelId.equals(content.getUserData(PANEL_ID))
                    && content.getComponent() instanceof CodeGhostPanel) {
                // Both the persisted title and the visible tab label are updated, so the name
                // survives a restart.
                primaryState(project, panelId).panelTitle = name; content.setDisplayName(name); return;
            }
            throw new IllegalArgumentException("会话窗口已关闭。");
        }
        // From here only the two bulk close actions are allowed.
        if (!List.of("closeOthers", "closeEmpty").contains(action))
            throw new IllegalArgumentException("不支持的窗口操作。");
        // closeOthers needs the tab it keeps to still exist; without this check every tab would be
        // a candidate for closing.
        if (action.equals("closeOthers") && Arrays.stream(manager.getContents()).noneMatch(content ->
                panelId.equals(content.getUserData(PANEL_ID))))
            throw new IllegalArgumentException("当前窗口已关闭，请重新选择。");
        for (var content : manager.getContents()) {
            if (!(content.getComponent() instanceof CodeGhostPanel)) continue;
            // The tab count is read again on every pass, so at least one tab always survives; with
            // three empty tabs, closeEmpty removes two and keeps the last.
            var target = manager.getContentCount() > 1
                    && (action.equals("closeOthers") && !panelId.equals(content.getUserData(PANEL_ID))
                    || action.equals("closeEmpty") && PanelLifecycle.empty(
                    primaryState(project, content.getUserData(PANEL_ID))));
            // A removal that the listener vetoes, such as a declined confirmClose, stops the whole
            // bulk close.
            if (target && !manager.removeContent(content, true)) return;
        }
    }

    /**
     * Shifts a tab by delta positions; stepping past either end returns without change, so moving
     * the first tab left does nothing.
     */
    private static void movePanel(Project project, ToolWindow window, String panelId, int delta) {
        var manager = window.getContentManager(); var contents = manager.getContents();
        for (int index = 0; index < contents.length; index++) {
            var content = contents[index]; if (!panelId.equals(content.getUserData(PANEL_ID))) continue;
            int target = index + delta; if (target < 0 || target >= contents.length) return;
            // Flag the tab so the remove listeners treat this as a move, not a close.
            content.putUserData(Content.TEMPORARY_REMOVED_KEY, true);
            // Removing before adding keeps the target index correct: in A, B, C moving B right
            // removes it to give A, C, then adds it at 2 to give A, C, B.
            try { manager.removeContent(content, false); manager.addContent(content, target);
                manager.setSelectedContent(content); } finally { content.putUserData(Content.TEMPORARY_REMOVED_KEY, null); }
            panels(project); return;
        }
        throw new IllegalArgumentException("此标签已关闭，请重新选择。");
    }

    /**
     * Pushes a session rename or deletion to every live panel, then applies it to the persisted
     * sessions of every conversation in the root and all panel containers.
     */
    public static void sessionChanged(Project project, String sessionId, boolean deleted, String title) {
        var window = ToolWindowManager.getInstance(project).getToolWindow("CodeGhost");
        if (window != null && window.getContentManagerIfCreated() != null)
            for (var content : window.getContentManager().getContents()) if (content.getComponent() instanceof CodeGhostPanel panel)
                panel.sharedSessionChanged(sessionId, deleted, title);
        var root = project.getService(CodeGhostProjectState.class).getState();
        var containers = new ArrayList<CodeGhostProjectState.Data>(); containers.add(root); containers.addAll(root.panels);
        for (var container : containers) for (var state : ConversationLifecycle.all(container)) {
        if (deleted) state.sessions.removeIf(item -> item.id.equals(sessionId));
        else state.sessions.stream().filter(item -> item.id.equals(sessionId)).forEach(item -> item.title = title);
        // A conversation that was showing a deleted session loses its session id and title; on a
        // rename it only takes the new title.
        if (state.sessionId.equals(sessionId)) {
            if (deleted) { state.sessionId = ""; state.conversationTitle = ""; }
            else state.conversationTitle = title;
        }
        }
    }

    /**
     * Every tab is closeable only when more than one tab exists.
     */
    private static void updateCloseable(ToolWindow window) {
        var manager = window.getContentManager(); var contents = manager.getContents();
        for (var content : contents) content.setCloseable(manager.getContentCount() > 1);
    }

    /**
     * Searches the root first, then root.panels, for a container whose own id matches or that
     * holds a conversation entry with that id; the first match wins and no match throws.
     */
    private static CodeGhostProjectState.Data primaryState(Project project, String panelId) {
        var root = project.getService(CodeGhostProjectState.class).getState();
        var containers = new ArrayList<CodeGhostProjectState.Data>(); containers.add(root); containers.addAll(root.panels);
        return containers.stream().filter(state -> state.panelId.equals(panelId) || state.conversations.stream()
                .anyMatch(entry -> entry.panelId.equals(panelId))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("标签页已关闭"));
    }

    /**
     * Swaps the conversation shown in a tab by replacing its CodeGhostPanel inside the same
     * content rather than opening a new tab.
     */
    public static void openConversation(Project project, String panelId, String conversationId, String sessionId) {
        var window = ToolWindowManager.getInstance(project).getToolWindow("CodeGhost");
        if (window == null) throw new IllegalArgumentException("工作台尚未准备好");
        var state = primaryState(project, panelId);
        for (var content : window.getContentManager().getContents())
            if (state.panelId.equals(content.getUserData(PANEL_ID))
                    && content.getComponent() instanceof CodeGhostPanel panel) {
        panel.prepareConversationSwitch();
        // A conversation id must match an existing entry; failing that, a session id reuses the
        // entry already showing it or creates one from the active conversation; with neither, a
        // new conversation is always created.
        var target = !conversationId.isBlank() ? ConversationLifecycle.entries(state).stream()
                .filter(entry -> entry.conversationId.equals(conversationId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("对话窗口已关闭"))
                : !sessionId.isBlank() ? ConversationLifecycle.entries(state).stream()
                .filter(entry -> entry.sessionId.equals(sessionId)).findFirst()
                .orElseGet(() -> ConversationLifecycle.create(state, ConversationLifecycle.active(state)))
                : ConversationLifecycle.create(state, ConversationLifecycle.active(state));
        if (!sessionId.isBlank()) target.sessionId = sessionId;
        state.selectedConversationId = target.conversationId;
        // The old panel is disposed before the component and disposer are replaced, because
        // afterwards the content no longer owns it.
        Disposer.dispose(panel);
        var replacement = new CodeGhostPanel(project, target, () -> openPanel(project, true));
        content.setComponent(replacement); content.setDisposer(replacement);
        window.getContentManager().setSelectedContent(content);
        // The content object stays the same, so KEY is pointed at the replacement panel here
        // directly.
        project.putUserData(CodeGhostPanel.KEY, replacement);
        return;
    }
    throw new IllegalArgumentException("标签页已关闭");
    }

    /**
     * Lists the container's conversation entries as JSON, marking the one that
     * ConversationLifecycle.active returns as selected.
     */
    public static JsonArray conversations(Project project, String panelId) {
        var state = primaryState(project, panelId); var result = new JsonArray();
        for (var entry : ConversationLifecycle.entries(state)) {
            var item = new JsonObject(); item.addProperty("id", entry.conversationId);
            item.addProperty("label", ConversationLifecycle.title(entry));
            item.addProperty("sessionId", entry.sessionId);
            item.addProperty("selected", ConversationLifecycle.active(state) == entry);
            result.add(item);
        }
        return result;
    }

    /**
     * Dispatches conversation-level actions inside the container found from panelId.
     */
    public static void conversationAction(Project project, String panelId, String action, String id, String value) {
        var state = primaryState(project, panelId);
        if (action.equals("move")) { ConversationLifecycle.move(state, id, value); return; }
        if (action.equals("duplicate")) {
            var source = ConversationLifecycle.entries(state).stream()
                    .filter(entry -> entry.conversationId.equals(id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("对话窗口已关闭"));
            // Only conversations without a saved session can be duplicated here.
            if (!source.sessionId.isBlank()) throw new IllegalArgumentException("已保存会话请通过共享历史复制");
            var window = ToolWindowManager.getInstance(project).getToolWindow("CodeGhost");
            for (var content : window.getContentManager().getContents())
                if (state.panelId.equals(content.getUserData(PANEL_ID))
                        && content.getComponent() instanceof CodeGhostPanel panel)
                    panel.prepareConversationSwitch();
            var copy = ConversationLifecycle.duplicate(state, source);
            openConversation(project, panelId, copy.conversationId, ""); return;
        }
        if (action.equals("rename")) {
            var entry = ConversationLifecycle.entries(state).stream()
                    .filter(item -> item.conversationId.equals(id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("对话窗口已关闭"));
            var name = value.strip();
            // Renaming is limited to conversations without a saved session, with a 1 to 120
            // character name and no ISO control characters.
            if (!entry.sessionId.isBlank() || name.isBlank() || name.length() > 120
                    || name.chars().anyMatch(Character::isISOControl))
                throw new IllegalArgumentException("对话名称无效，已有历史请通过共享会话改名");
            entry.conversationTitle = name; return;
        }
        if (action.equals("reopen")) { openConversation(project, panelId,
                ConversationLifecycle.reopen(state).conversationId, ""); return; }
        if (!action.equals("close")) throw new IllegalArgumentException("对话窗口操作无效");
        var entry = ConversationLifecycle.entries(state).stream()
                .filter(candidate -> candidate.conversationId.equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("对话窗口已关闭"));
        // Closing the active conversation first switches the tab to another entry, or to a newly
        // created one when it was the only entry, so the tab never shows a closed conversation.
        if (entry == ConversationLifecycle.active(state))
            openConversation(project, panelId,
                    ConversationLifecycle.entries(state).stream()
                            .filter(candidate -> candidate != entry).findFirst()
                            .orElseGet(() -> ConversationLifecycle.create(state, entry)).conversationId, "");
        // The entry is marked closed with a time rather than removed, which keeps it available for
        // reopen.
        entry.conversationOpen = false; entry.conversationClosedAt = System.currentTimeMillis();
    }

    /**
     * Collects a process snapshot from each panel, skipping panels that return null, and tags each
     * one with its tab's id and label.
     */
    public static JsonArray processes(Project project) {
        var result = new JsonArray();
        var window = ToolWindowManager.getInstance(project).getToolWindow("CodeGhost");
        if (window == null || window.getContentManagerIfCreated() == null) return result;
        for (var content : window.getContentManager().getContents())
            if (content.getComponent() instanceof CodeGhostPanel panel) {
                var snapshot = panel.processSnapshot();
                if (snapshot == null) continue;
                snapshot.addProperty("panelId", content.getUserData(PANEL_ID));
                snapshot.addProperty("label", content.getDisplayName());
                result.add(snapshot);
            }
        return result;
    }

    /**
     * Stops a process in the tab with the given id; a missing window or tab gives the same message
     * asking for a refresh.
     */
    public static void stopProcess(Project project, String panelId, String processId) {
        var window = ToolWindowManager.getInstance(project).getToolWindow("CodeGhost");
        if (window == null || window.getContentManagerIfCreated() == null)
            throw new IllegalArgumentException("任务窗口已关闭，请刷新进程列表。");
        for (var content : window.getContentManager().getContents())
            if (panelId.equals(content.getUserData(PANEL_ID))
                    && content.getComponent() instanceof CodeGhostPanel panel) {
                panel.stopProcess(processId); return;
            }
        throw new IllegalArgumentException("任务窗口已关闭，请刷新进程列表。");
    }

    /**
     * User-data key that ties each tab to its persisted container id; every lookup by panel id
     * reads it.
     */
    private static final Key<String> PANEL_ID = Key.create("codeghost.panel.id");
}
