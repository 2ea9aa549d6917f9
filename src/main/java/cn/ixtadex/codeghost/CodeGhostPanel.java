/*
 * Hosts one project chat session with a command-line agent inside an IDE tool window, and shows it
 * in one of two forms: a Swing view with a header, a transcript and a composer, or a web workbench
 * (WorkbenchView) that gets JSON snapshots and events. A prompt becomes a BridgeRequest and runs
 * in an AgentProcess. Streamed events go into a ConversationBuffer and webEvents, and an 80 ms
 * Swing timer drains them into the transcript or the web view. Prompts sent while a run is active
 * wait in PendingPrompts and start one by one from completed(). Web requests run one at a time as
 * WorkspaceQuery processes, only after runtime discovery has finished. Drafts, the queue,
 * attachments and references are written back into the shared CodeGhostProjectState.Data so they
 * survive closing and reopening the panel.
 */
package cn.ixtadex.codeghost;

import cn.ixtadex.codeghost.bridge.AgentProcess;
import cn.ixtadex.codeghost.bridge.BridgeConfig;
import cn.ixtadex.codeghost.bridge.BridgeProtocol;
import cn.ixtadex.codeghost.bridge.BridgeRequest;
import cn.ixtadex.codeghost.bridge.InspectionConnection;
import cn.ixtadex.codeghost.bridge.WorkspaceQuery;
import cn.ixtadex.codeghost.ui.ApprovalCard;
import cn.ixtadex.codeghost.ui.ChatTranscript;
import cn.ixtadex.codeghost.ui.CompactComposer;
import cn.ixtadex.codeghost.ui.ContextBar;
import cn.ixtadex.codeghost.ui.ExecutionStatusBar;
import cn.ixtadex.codeghost.ui.PromptPresets;
import cn.ixtadex.codeghost.ui.TranscriptSearch;
import cn.ixtadex.codeghost.ui.WrappingFlowLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextArea;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.AttributedCharacterIterator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Implements Disposable so the message-bus connection and the editor selection listener registered
 * in watchEditorContext are released with the panel. dispose() also saves state, stops the timer
 * and cancels any running process.
 */
public final class CodeGhostPanel extends JPanel implements Disposable {
    /**
     * The constructor stores each new panel under this key, and dispose() clears it only while it
     * still points to that panel. The most recently built panel for a project is therefore the one
     * found through it.
     */
    public static final Key<CodeGhostPanel> KEY = Key.create("codeghost.panel");

    private final Project project;
    /**
     * A persisted state object that many handlers write to directly: session id, title, draft,
     * model route, queue, attachment and reference JSON. persistWorkbenchState keeps the JSON
     * fields of this object up to date.
     */
    private final CodeGhostProjectState.Data state;
    private final ChatTranscript transcript;
    private final JBTextArea input = new JBTextArea(3, 0);
    private final JBScrollPane conversationScroll;
    private final WorkspaceBrowser browser;
    private final JButton older = new JButton("加载更早消息");
    private final JButton latest = new JButton("回到最新");
    private final JLabel sessionTitle = new JLabel("新会话");
    private final JLabel runIndicator = new JLabel("●");
    private final ExecutionStatusBar execution = new ExecutionStatusBar();
    /**
     * The queue of prompts accepted while a run was active; renderQueue shows its size against
     * 200, and persistWorkbenchState saves it whenever its revision changes.
     */
    private final PendingPrompts pending = new PendingPrompts();
    private final JPanel queuePanel = new JPanel();
    /**
     * The preferred height is capped at 126 scaled pixels, so a long queue scrolls inside this
     * pane instead of pushing the composer down.
     */
    private final JBScrollPane queueScroll = new JBScrollPane(queuePanel) { public Dimension getPreferredSize() { return new Dimension(0, Math.min(JBUI.scale(126), queuePanel.getPreferredSize().height)); } };
    private final JButton startQueue = new JButton(icon("Play"));
    private final TranscriptSearch search;
    private final Runnable split;
    /**
     * Set by the web queueSendNow action when it stops a run. completed() reads and clears it so
     * the prompt moved to the front starts even though that run was stopped.
     */
    private boolean runQueuedAfterStop;
    private final JButton refresh = new JButton(icon("RefreshCw"));
    private final JButton reasoning = new JButton(icon("Brain"));
    /**
     * The paging cursor from the last history payload, used to load the page before it. Null means
     * there are no older messages, which hides the older button.
     */
    private Integer historyBefore;
    private final JPanel conversation = new JPanel(new CardLayout());
    private final JPanel referenceList = new JPanel();
    /**
     * Caps the reference list at 84 scaled pixels high, so many references scroll instead of
     * growing the composer.
     */
    private final JBScrollPane referenceScroll = new JBScrollPane(referenceList) { public Dimension getPreferredSize() { return new Dimension(0, Math.min(JBUI.scale(84), referenceList.getPreferredSize().height)); } };
    private final ContextDraft draft = new ContextDraft();
    private final ContextBar contextBar;
    private final JLabel status = new JLabel("就绪");
    private final JLabel omissions = new JLabel();
    private final JButton send = new JButton(icon("Send"));
    private final JButton enqueue = new JButton(icon("Send"));
    private final JButton stop = new JButton(icon("Square"));
    private final JButton cancelQuery = new JButton(icon("X"));
    private final JButton lightweight = new JButton(icon("Sparkles"));
    private final JButton agentProfile = new JButton(icon("Hash"));
    private final JButton referenceButton = new JButton(icon("AtSign"));
    private final JPanel primaryAction = new JPanel(new CardLayout());
    private final JButton fresh = new JButton(icon("Plus"));
    private final JButton restore = new JButton(icon("RotateCcw"));
    private final JButton history = new JButton(icon("History"));
    private final JButton permissions = new JButton(icon("Lock"));
    /**
     * The model label is capped at 96 scaled pixels wide, so a long model id cannot widen the
     * control row.
     */
    private final JButton model = new JButton() { public Dimension getPreferredSize() { Dimension size = super.getPreferredSize(); return new Dimension(Math.min(JBUI.scale(96), size.width), size.height); } };
    /**
     * Tool permissions granted "for this session". They are keyed by session id, read by
     * makeRequest through grants.tools, and cleared when the permission mode, the settings or the
     * panel change.
     */
    private final SessionPermissions grants = new SessionPermissions();
    private final ApprovalCard approval = new ApprovalCard(this::decide);
    /**
     * Holds streamed text, tool and notice events between timer ticks. It is filled from onEvent,
     * decide and showApproval, and emptied only by flush, useNativeWorkbench and history or
     * new-session resets.
     */
    private final ConversationBuffer output = new ConversationBuffer();
    /**
     * An 80 ms Swing timer that drives flush, the execution clock and flushWorkbench. All UI
     * output from a run appears through it rather than per event.
     */
    private final Timer timer;
    /**
     * Non-null exactly while a run is in progress. Almost every action checks it before touching
     * the session, and volatile lets the browser host and callbacks read it outside the EDT.
     */
    private volatile AgentProcess active;

    /**
     * Set first in dispose() so that ui() callbacks and deferred work already queued become
     * no-ops.
     */
    private volatile boolean disposed;
    /**
     * Turns true when any tool event in the current run reports failure, and stays true until the
     * next startPrompt. completed() then shows a warning state instead of plain success.
     */
    private volatile boolean toolWarning;
    /**
     * Identifies the approval request currently shown. decide() and the web approval message
     * refuse to act when it is null or does not match.
     */
    private String approvalId;
    private String approvalTool;
    /**
     * True only when the shown approval offers a session-wide grant and a session id exists,
     * because grants are stored per session.
     */
    private boolean sessionEligible;
    /**
     * True from the stop button until completed(). While it is set, submit, startPrompt,
     * runNextPrompt and repeated stop clicks do nothing.
     */
    private boolean stopping;
    /**
     * Bumped for each started run. Callbacks capture the value and drop anything that arrives once
     * a newer run has begun.
     */
    private long runGeneration;
    /**
     * A running total of characters left out of the transcript in this session; it resets on a new
     * session or a full history load.
     */
    private long omittedCharacters;
    /**
     * The text of the last started prompt, or of the last user message from a full history load.
     * It feeds the restore button, session titles and the web edit and retry actions.
     */
    private String lastPrompt = "";
    private List<ContextDraft.Reference> lastReferences = List.of();
    private String profileId = "";
    private boolean composingInput;
    /**
     * Bumped whenever the draft's references are replaced or cleared. Background reference
     * captures compare it and drop results that belong to an older draft.
     */
    private int draftGeneration;
    private WorkbenchView workbench;
    /**
     * Holds the Swing layout moved aside when the web workbench takes over, so useNativeWorkbench
     * can put it back.
     */
    private JPanel nativeWorkbench;
    /**
     * Set by the web view's ready message; until then flushWorkbench sends nothing, because the
     * page could not receive it.
     */
    private boolean webReady;
    /**
     * Remembers every event delivered to the web view. A reloaded page gets the history replayed
     * on ready, and the native fallback rebuilds its transcript from it.
     */
    private final WorkbenchReplay webReplay = new WorkbenchReplay();
    private WorkbenchAttachment attachmentStore;
    /**
     * The attachments of the current draft, in order, each a JSON object that may include file
     * content.
     */
    private final List<JsonObject> webAttachments = new ArrayList<>();
    /**
     * Every known attachment keyed by its stored path, including those of queued prompts. The
     * draft, the queue and persisted JSON refer to attachments by path and resolve them here.
     */
    private final Map<String, JsonObject> webAttachmentCatalog = new HashMap<>();
    /**
     * A synchronized list because onEvent adds events from the process callback while
     * flushWorkbench and useNativeWorkbench drain it under the same lock.
     */
    private final List<JsonObject> webEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * The one workspace query currently in flight. While it is non-null, submit, startPrompt and
     * the draining of further queries all wait.
     */
    private WorkspaceQuery webQuery;
    private final WorkbenchQueries webQueries = new WorkbenchQueries();
    /**
     * The JSON text of the last snapshot sent. flushWorkbench sends a new snapshot only when the
     * text differs, and ready clears this to force a full resend.
     */
    private String webSnapshot = "";
    /**
     * True while RuntimeLocator.discover runs on a pooled thread. Further discovery calls only add
     * their reply ids, and submissions and queries wait.
     */
    private boolean discovering;
    /**
     * Set once discovery has ended, whether it succeeded or failed. Queued submissions and queries
     * then stop triggering discovery again.
     */
    private boolean runtimeDiscoveryCompleted;
    /**
     * Reply ids from web requests that asked for discovery while it was running; they are all
     * answered together when it ends.
     */
    private final List<String> discoveryReplies = new ArrayList<>();
    private String runtimeDescription = "";
    /**
     * The plan id of the last plan-review notice. A web planDecision (or the Swing view's
     * question) must match it; it is cleared after a decision or when the run ends.
     */
    private String pendingPlanId = "";
    /**
     * Queue revision and attachment path list last written to state; -1 forces the first save.
     * Both let persistWorkbenchState skip serializing unchanged data on each timer tick.
     */
    private long savedQueueRevision = -1L;
    private String savedAttachmentPaths = "";
    /**
     * Becomes true only after every persisted list has been parsed. Until then
     * persistWorkbenchState writes nothing, so a failed restore cannot overwrite the stored JSON
     * with empty values.
     */
    private boolean persistenceRestored;
    private final InspectionConnection inspection = new InspectionConnection();
    private boolean supportsSync;
    private boolean supportsCodeIntelligence;
    private boolean retryBranch;
    private boolean reattachBranch;
    /**
     * At most one web send that is waiting for the runtime or a busy query, with an absolute
     * nanoTime deadline.
     */
    private PendingSubmission submission;
    /**
     * Callbacks for queries the panel starts itself, keyed by "native-" ids. webReply hands
     * replies for these ids to the callback instead of the web view.
     */
    private final Map<String, Consumer<WorkspaceQuery.Reply>> nativeReplies = new HashMap<>();

    /**
     * Uses the project service state, and opens another panel through the tool window factory as
     * the split action.
     */
    public CodeGhostPanel(Project project) {
        this(project, project.getService(CodeGhostProjectState.class).getState(), () -> CodeGhostToolWindowFactory.openPanel(project, true));
    }

    /**
     * Builds the whole Swing layout first and starts the timer. When the web workbench is
     * supported, it then restores the persisted queue, attachments and references and moves the
     * Swing layout aside behind the web view. Any failure there leaves the Swing layout in place.
     */
    public CodeGhostPanel(Project project, CodeGhostProjectState.Data state, Runnable split) {
        super(new BorderLayout(0, JBUI.scale(8)));
        this.project = project;
        this.state = state;
        this.split = split;
        // The transcript's three callbacks copy a message, put it back into the input for editing,
        // or put it back and resend it at once.
        transcript = new ChatTranscript(this::copyText, text -> editMessage(text, false), text -> editMessage(text, true), new IdeCodeHighlight(project));
        transcript.setStepIcons(icon("Terminal"), icon("Bot"));
        search = new TranscriptSearch(transcript, icon("ChevronUp"), icon("ChevronDown"), icon("X"));
        conversationScroll = new JBScrollPane(transcript);
        browser = new WorkspaceBrowser(project, this.state, new WorkspaceBrowser.Host() {
            @Override
            public boolean agentRunning() { return active != null; }
            @Override
            public void querying(boolean busy, String message) {
                // Re-evaluates button enablement with the current run state, because
                // browser.busy() has just changed.
                setRunning(active != null);
                status.setText(message);
                // Only final messages go to the web view as notices, with the idle and cancelled
                // texts excluded. Progress updates while busy reach only the status label.
                if (!busy && !message.equals("就绪") && !message.equals("已取消读取")) {
                    JsonObject event = webEvent("notice");
                    event.addProperty("kind", "info");
                    event.addProperty("message", message);
                    webEvents.add(event);
                }
            }
            @Override
            public void historyLoaded(JsonObject data, boolean prepend, boolean preserveDraft) {
                displayHistory(data, prepend, preserveDraft);
            }
            @Override
            public void modelSelected() {
                updateToolLabels();
                status.setText("已选择执行模型，未发送模型请求");
            }
        });
        // Its two actions open the reference chooser and attach the selection from the currently
        // focused editor.
        contextBar = new ContextBar(this::chooseReference, () -> addSelection(FileEditorManager.getInstance(project).getSelectedTextEditor()));
        browser.setConnection(inspection);
        contextBar.setProjectIcon(icon("Folder"));
        contextBar.setProjectAction(() -> {
            ActionManager action = ActionManager.getInstance();
            AnAction open = action.getAction("OpenFile");
            // Runs the platform's "OpenFile" action only if it is registered, with this panel as
            // the place the action was invoked from.
            if (open != null) action.tryToExecute(open, null, CodeGhostPanel.this, "CodeGhost", true);
        });
        // Status text often comes from process messages. Disabling HTML keeps text that begins
        // with an html tag shown literally.
        status.putClientProperty("html.disable", Boolean.TRUE);
        contextBar.setReferenceVisible(false);
        setBorder(JBUI.Borders.empty(8));
        buildHeader();
        buildTranscript();
        buildComposer();
        watchEditorContext();
        // Sets every button's enabled state for the idle case before anything can run.
        setRunning(false);
        restore.setVisible(false);
        // Runs on the EDT every 80 ms: streamed output first, then the elapsed-time display, then
        // the web snapshot and events.
        timer = new Timer(80, event -> { flush(); execution.tick(System.nanoTime()); flushWorkbench(); });
        timer.start();
        // A stored session id missing from the session list is added under a generic title, so the
        // history menu can still find it.
        if (!state.sessionId.isBlank() && state.sessions.stream().noneMatch(value -> value.id.equals(state.sessionId))) {
            CodeGhostProjectState.remember(state, "上次项目会话");
        }

        project.putUserData(KEY, this);
        if (WorkbenchView.supported()) {
            try {
                // Attachments live under the IDE system directory, separated by panel id, so each
                // panel owns its own stored files.
                attachmentStore = new WorkbenchAttachment(PathManager.getSystemDir().resolve("codeghost-attachments"), state.panelId);
                for (var element : JsonParser.parseString(state.attachmentJson).getAsJsonArray()) {
                    JsonObject item = element.getAsJsonObject();
                    String path = BridgeProtocol.text(item, "path");
                    // Only entries whose path belongs to this panel's store enter the catalog;
                    // other persisted paths are ignored.
                    if (attachmentStore.owns(path)) webAttachmentCatalog.put(path, item);
                }
                // Queued prompts are rebuilt from queueJson with the attachment store, then
                // appended in saved order.
                for (PendingPrompts.Prompt prompt : WorkbenchPersistence.restoreQueue(state.queueJson, attachmentStore)) {
                    pending.add(prompt);
                }
                // The persisted draft holds only paths. Each is resolved through the catalog, and
                // paths that are no longer there are dropped.
                for (var element : JsonParser.parseString(state.draftAttachmentsJson).getAsJsonArray()) {
                    JsonObject item = webAttachmentCatalog.get(element.getAsString());
                    if (item != null) webAttachments.add(item);
                }
                List<ContextDraft.Reference> restoredReferences = new ArrayList<>();
                // References are captured again from disk, resolved against the project base path,
                // so their content reflects the files as they are now. A capture failure throws
                // and sends the whole restore to the native fallback.
                for (var element : JsonParser.parseString(state.referenceJson).getAsJsonArray()) {
                    ContextDraft.Reference reference = new Gson().fromJson(element, ContextDraft.Reference.class);
                    if (project.getBasePath() == null) continue;
                    Path root = Path.of(project.getBasePath());
                    restoredReferences.add(ContextDraft.capture(root, root.resolve(reference.path()),
                            reference.directory(), reference.selection(), reference.firstLine(), reference.lastLine()));
                }
                draft.addAll(restoredReferences);
                renderReferences();
                // Set only after all four lists have parsed, which enables persistence from here
                // on.
                persistenceRestored = true;
                if (!pending.items().isEmpty()) {
                    status.setText("已恢复待执行任务，查看后可继续队列");
                    renderQueue();
                }
                // The already built children are moved into nativeWorkbench with their original
                // BorderLayout positions. This must happen before removeAll empties the panel.
                nativeWorkbench = new JPanel(new BorderLayout(0, JBUI.scale(8)));
                BorderLayout oldLayout = (BorderLayout) getLayout();
                for (Component child : getComponents()) nativeWorkbench.add(child, oldLayout.getConstraints(child));
                // The web view sends messages to webMessage, and calls useNativeWorkbench if it
                // fails so the user is not left with a blank panel.
                workbench = new WorkbenchView(this::webMessage, this::useNativeWorkbench);
                removeAll();
                setBorder(BorderFactory.createEmptyBorder());
                add(workbench.component(), BorderLayout.CENTER);
            } catch (IOException | RuntimeException error) {
                useNativeWorkbench();
                status.setText("工作台暂不可用，已打开兼容界面");
            }
        }
        // In the Swing view, discovery and history loading start at once. With the web view they
        // wait for its ready message.
        if (workbench == null) ui(() -> discoverRuntime("", true));
        // Set last so the document listener writes the restored draft back into state and updates
        // the send buttons against the finished UI.
        input.setText(state.draft);
    }

    /**
     * Switches back to the Swing view. It joins the remembered events with those not yet
     * delivered, disposes the web view, and rebuilds the transcript from that replay. Output
     * buffered for the timer is discarded because onEvent has already copied those events into
     * webEvents.
     */
    private void useNativeWorkbench() {
        JsonArray replay = webReplay.events();
        synchronized (webEvents) { webEvents.forEach(replay::add); webEvents.clear(); }
        output.drain();
        if (workbench != null) { Disposer.dispose(workbench); workbench = null; }
        webReady = false;
        if (nativeWorkbench != null) {
            removeAll();
            add(nativeWorkbench, BorderLayout.CENTER);
            revalidate();
            repaint();
        }
        restoreNativeTranscript(replay);
        // When idle, history is then reloaded from the local store, keeping the draft, so the
        // transcript matches the saved session.
        if (active == null && !state.sessionId.isBlank()) browser.loadHistory(state.sessionId, null, true);
    }

    /**
     * Replays web-format events into the Swing transcript. "produced" records whether any streamed
     * text followed the latest turn, so a final result is appended only when nothing was streamed.
     * For example, turn, text "A", result "A" shows "A" once, while turn, result "B" shows "B".
     */
    private void restoreNativeTranscript(JsonArray replay) {
        transcript.clear();
        boolean produced = false;
        for (var element : replay) {
            JsonObject event = element.getAsJsonObject();
            switch (BridgeProtocol.text(event, "type")) {
                case "clear" -> { transcript.clear(); produced = false; }
                case "turn" -> { transcript.beginTurn(BridgeProtocol.text(event, "text"), ""); produced = false; }
                case "text" -> { transcript.appendText(BridgeProtocol.text(event, "text")); produced = true; }
                case "thinking" -> transcript.thinking(BridgeProtocol.text(event, "text"));
                case "activity" -> transcript.activity(BridgeProtocol.text(event, "tool"), BridgeProtocol.text(event, "stepId"), BridgeProtocol.text(event, "preview"));
                case "tool" -> transcript.tool(BridgeProtocol.text(event, "tool"), event.has("success") && event.get("success").getAsBoolean(), BridgeProtocol.text(event, "stepId"), BridgeProtocol.text(event, "preview"), BridgeProtocol.text(event, "summary"));
                case "result" -> { if (!produced) transcript.appendText(BridgeProtocol.text(event, "text")); }
                case "replayOmitted" -> transcript.notice("较早内容保存在本地历史，可从历史会话查看。");
                default -> { }
            }
        }
        // The messages card is shown only when the replay had events; otherwise the empty hint
        // stays.
        if (!replay.isEmpty()) ((CardLayout) conversation.getLayout()).show(conversation, "messages");
    }

    private void buildHeader() {
        JPanel header = new JPanel(new BorderLayout());
        sessionTitle.putClientProperty("html.disable", Boolean.TRUE);
        sessionTitle.setFont(sessionTitle.getFont().deriveFont(java.awt.Font.BOLD));
        sessionTitle.setMinimumSize(new Dimension(0, 24));
        runIndicator.setForeground(new JBColor(0x3478D3, 0x73A8EC));
        JPanel titleRow = new JPanel(new BorderLayout(6, 0));
        titleRow.setOpaque(false); titleRow.add(runIndicator, BorderLayout.WEST); titleRow.add(sessionTitle, BorderLayout.CENTER);
        header.add(titleRow, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, JBUI.scale(1), 0));
        JButton splitButton = new JButton(icon("Columns2"));
        splitButton.setToolTipText("新开独立会话面板");
        splitButton.addActionListener(event -> split.run());
        JButton find = new JButton(icon("Search")); find.setToolTipText("搜索当前已加载对话 · Ctrl+F"); find.addActionListener(event -> search.open());
        refresh.setToolTipText("重新读取当前会话，保留输入草稿");
        // With no session there is no history to read, so refresh only updates the editor context;
        // otherwise it reloads the session while keeping the input draft.
        refresh.addActionListener(event -> {
            if (state.sessionId.isBlank()) { updateEditorContext(); status.setText("项目上下文已刷新"); }
            else browser.loadHistory(state.sessionId, null, true);
        });
        JButton settings = new JButton(icon("Settings")); settings.setToolTipText("CodeGhost 设置");
        settings.addActionListener(event -> {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, CodeGhostConfigurable.class);
            // The settings dialog is modal, so this runs after it closes. When idle, all session
            // grants are cleared and the labels refreshed, because the permission mode may have
            // changed.
            if (active == null) { grants.clear(); updateToolLabels(); }
        });
        fresh.setToolTipText("新建独立项目会话（保留原会话记录）");
        // Starts a new session only when idle, and asks first if queued prompts would be lost.
        // Bumping draftGeneration invalidates any reference capture still running. The web "new"
        // action relies on sessionId being blank and the queue empty afterwards to tell whether
        // the user confirmed.
        fresh.addActionListener(event -> {
            if (active != null) return;
            if (!pending.items().isEmpty() && Messages.showYesNoDialog(project,
                    "新建会话将清空当前的 " + pending.items().size() + " 条待执行任务，是否继续？",
                    "新建会话", Messages.getQuestionIcon()) != Messages.YES) return;
            pending.clear(); renderQueue();
            browser.cancel(); output.drain(); state.sessionId = ""; transcript.clear();
            status.setText("新会话"); execution.clear();
            sessionTitle.setText("新会话"); state.conversationTitle = "";
            CodeGhostToolWindowFactory.sessionTitle(project, state.panelId, PanelLifecycle.title(state));
            historyBefore = null; older.setVisible(false); latest.setVisible(false);
            omittedCharacters = 0; omissions.setText(""); omissions.setVisible(false);
            lastPrompt = ""; restore.setVisible(false); draftGeneration++; draft.clear(); lastReferences = List.of();
            renderReferences(); ((CardLayout) conversation.getLayout()).show(conversation, "empty");
            setProfile("", "");
        });
        stop.setToolTipText("停止本轮执行");
        // Sets stopping so that submits and a second click are ignored until completed() resets
        // it. The approval card is hidden because the process is being cancelled.
        stop.addActionListener(event -> {
            if (active == null || stopping) return;
            stopping = true;
            approval.setVisible(false);
            stop.setEnabled(false);
            active.cancel();
            status.setText("正在停止并保存…");
        });
        cancelQuery.setToolTipText("取消读取本地数据");
        cancelQuery.addActionListener(event -> browser.cancel());
        history.setToolTipText("本项目历史会话");
        history.addActionListener(event -> browser.history(history));
        restore.setToolTipText("恢复上次输入，确认后可重新发送；不会自动重跑");
        restore.addActionListener(event -> {
            // Asks only when a non-empty draft would be replaced, then puts back the text and
            // references of the last started prompt.
            if ((!input.getText().isBlank() || !draft.references().isEmpty()) && Messages.showYesNoDialog(project,
                    "恢复上次输入将替换当前草稿，是否继续？", "恢复输入", Messages.getQuestionIcon()) != Messages.YES) return;
            draftGeneration++; draft.clear(); draft.addAll(lastReferences); renderReferences();
            input.setText(lastPrompt); input.requestFocusInWindow();
        });
        buttons.add(fresh); buttons.add(history); buttons.add(splitButton); buttons.add(find); buttons.add(refresh); buttons.add(settings); buttons.add(cancelQuery);
        // Each button's tooltip becomes its accessible name, so tooltips must be set before this
        // loop. restore is styled here but placed among the composer controls later.
        for (JButton button : List.of(fresh, history, splitButton, find, refresh, restore, settings, cancelQuery)) {
            ContextBar.compactButton(button); button.setPreferredSize(JBUI.size(28, 28));
            button.getAccessibleContext().setAccessibleName(button.getToolTipText());
        }
        header.add(buttons, BorderLayout.EAST);
        JPanel top = new JPanel(new BorderLayout(0, JBUI.scale(6)));
        top.add(header, BorderLayout.NORTH);
        top.add(contextBar, BorderLayout.CENTER);
        status.setForeground(JBColor.GRAY);
        status.setBorder(JBUI.Borders.emptyLeft(4));
        // The tooltip mirrors the status so truncated text can still be read. During a run, every
        // status change also becomes the phase shown in the execution bar.
        status.addPropertyChangeListener("text", event -> {
            status.setToolTipText(status.getText());
            if (active != null) execution.phase(status.getText());
        });
        JPanel statusRow = new JPanel(new BorderLayout(4, 0));
        statusRow.add(status, BorderLayout.CENTER); statusRow.add(search, BorderLayout.SOUTH);
        top.add(statusRow, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        // Ctrl+F opens search whenever focus is anywhere inside this panel, not only in the
        // transcript.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "codeghost.find");
        getActionMap().put("codeghost.find", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) { search.open(); }
        });
    }

    /**
     * The conversation area switches between an "empty" hint card and a "messages" card that holds
     * the scrolling transcript, the older-page button, the approval card and the latest button.
     */
    private void buildTranscript() {
        transcript.setBackground(JBColor.PanelBackground);
        conversationScroll.setBorder(BorderFactory.createEmptyBorder());
        conversationScroll.setViewportBorder(null);
        conversationScroll.getViewport().setBackground(JBColor.PanelBackground);
        conversationScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        conversationScroll.getVerticalScrollBar().setUnitIncrement(JBUI.scale(20));
        JPanel empty = new JPanel(new BorderLayout());
        JPanel emptyHero = new JPanel(); emptyHero.setLayout(new BoxLayout(emptyHero, BoxLayout.Y_AXIS)); emptyHero.setBorder(JBUI.Borders.empty(18, 12));
        JLabel emptyTitle = new JLabel("在当前项目开始"); emptyTitle.setFont(emptyTitle.getFont().deriveFont(java.awt.Font.BOLD)); emptyHero.add(emptyTitle);
        JLabel emptyHint = new JLabel("提出需求，读取、修改和验证会显示在这里。"); emptyHint.setForeground(JBColor.GRAY); emptyHint.setBorder(JBUI.Borders.emptyTop(6)); emptyHero.add(emptyHint);
        empty.add(emptyHero, BorderLayout.NORTH);
        conversation.add(empty, "empty");
        JPanel feed = new JPanel(new BorderLayout(0, JBUI.scale(8)));
        feed.add(conversationScroll, BorderLayout.CENTER);
        ContextBar.compactButton(older); older.setVisible(false);
        // Loads the page before historyBefore for the current session; the history callback then
        // prepends it.
        older.addActionListener(event -> { if (historyBefore != null) browser.loadHistory(state.sessionId, historyBefore); });
        feed.add(older, BorderLayout.NORTH);
        JPanel bottom = new JPanel(new BorderLayout(0, JBUI.scale(4)));
        bottom.add(approval, BorderLayout.CENTER);
        JPanel latestRow = new JPanel(new BorderLayout());
        ContextBar.compactButton(latest); latest.setVisible(false);
        latest.setToolTipText("回到本轮最新输出，不影响 Agent 执行");
        latest.addActionListener(event -> { scrollToLatest(); latest.setVisible(false); });
        latestRow.add(latest, BorderLayout.EAST);
        bottom.add(latestRow, BorderLayout.SOUTH);
        feed.add(bottom, BorderLayout.SOUTH);
        conversation.add(feed, "messages");
        add(conversation, BorderLayout.CENTER);
    }

    /**
     * Ignores ids outside 1 to 256 characters of letters, digits, underscore and hyphen. The first
     * time, the title is derived from lastPrompt: newlines become single spaces, and the text is
     * cut to 80 characters. For example, "fix bug\n\nin parser" becomes "fix bug in parser".
     */
    private void rememberSession(String sessionId) {
        if (!sessionId.matches("[A-Za-z0-9_-]{1,256}")) return;
        state.sessionId = sessionId;
        CodeGhostProjectState.remember(state, lastPrompt.isBlank() ? "项目会话" : lastPrompt);
        if (state.conversationTitle.isBlank()) {
            String title = lastPrompt.isBlank() ? "项目会话" : lastPrompt.strip().replaceAll("[\\r\\n]+", " ");
            state.conversationTitle = title.substring(0, Math.min(80, title.length()));
        }
        sessionTitle.setText(state.conversationTitle);
        CodeGhostToolWindowFactory.sessionTitle(project, state.panelId, state.conversationTitle);
        sessionTitle.setToolTipText("会话：" + sessionTitle.getText());
    }

    /**
     * Sends the raw page to the web view and fills the Swing transcript. A prepended page only
     * adds older messages at the top and scrolls there. A full load resets buffered output, the
     * title, the execution bar and the omission count, and sets lastPrompt to the last user
     * message, since later messages overwrite earlier ones in the loop.
     */
    private void displayHistory(JsonObject data, boolean prepend, boolean preserveDraft) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "history");
        payload.add("data", data);
        payload.addProperty("prepend", prepend);
        webEvents.add(payload);
        List<ChatTranscript.Message> messages = new ArrayList<>();
        for (var element : data.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            messages.add(new ChatTranscript.Message(BridgeProtocol.text(message, "role"), BridgeProtocol.text(message, "text"), message.has("truncated") && message.get("truncated").getAsBoolean()));
            if (BridgeProtocol.text(message, "role").equals("user") && !prepend) lastPrompt = BridgeProtocol.text(message, "text");
        }
        if (!prepend) {
            output.drain();
            // preserveDraft keeps the user's input and references when a refresh or discovery
            // reloads the same session.
            if (!preserveDraft) { draftGeneration++; draft.clear(); renderReferences(); }
            execution.clear();
            sessionTitle.setText(BridgeProtocol.text(data, "title")); state.conversationTitle = sessionTitle.getText();
            CodeGhostToolWindowFactory.sessionTitle(project, state.panelId, state.conversationTitle);
            omittedCharacters = 0; omissions.setVisible(false);
        }
        transcript.history(messages, prepend);
        // A missing or JSON-null "before" means this page reaches the start of the session.
        historyBefore = data.has("before") && !data.get("before").isJsonNull() ? data.get("before").getAsInt() : null;
        older.setVisible(historyBefore != null); latest.setVisible(prepend); ((CardLayout) conversation.getLayout()).show(conversation, "messages");
        status.setText("已恢复项目会话 · " + data.get("totalMessages").getAsInt() + " 条本地记录");
        updateOmissions(transcript.takeOmitted());
        if (prepend) SwingUtilities.invokeLater(() -> conversationScroll.getVerticalScrollBar().setValue(0));
        else scrollToLatest();
        // The branch flags set by prepareBranch are used once, on the first full load after a
        // branch opens. Reattach posts a notice; retry submits the preserved draft after this
        // history has been shown.
        if (!prepend && reattachBranch) {
            reattachBranch = false;
            JsonObject notice = webEvent("notice");
            notice.addProperty("kind", "info");
            notice.addProperty("message", "这条消息含附件，请重新附加原文件后发送；原记录已保留。");
            webEvents.add(notice);
        }
        if (!prepend && retryBranch) {
            retryBranch = false;
            SwingUtilities.invokeLater(this::submit);
        }
    }

    /**
     * Inserts the chosen slash command at the caret. A negative y offset equal to the menu height
     * opens it above the button.
     */
    private void chooseCommand(JButton button) {
        JPopupMenu menu = new JPopupMenu();
        for (String command : List.of("review", "init", "test", "fix", "explain", "compact")) {
            JMenuItem item = new JMenuItem("/" + command);
            item.addActionListener(event -> { input.insert("/" + command + " ", input.getCaretPosition()); input.requestFocusInWindow(); });
            menu.add(item);
        }
        menu.show(button, 0, -menu.getPreferredSize().height);
    }

    private void choosePresets() {
        JPopupMenu menu = new JPopupMenu("轻量任务");
        for (PromptPresets.Preset preset : PromptPresets.LIGHTWEIGHT) {
            JMenuItem item = new JMenuItem(preset.label());
            item.addActionListener(event -> {
                // A lone "!" is the character that opened this menu, so it is removed before the
                // preset text replaces the selection.
                if (input.getText().equals("!")) input.setText("");
                input.replaceSelection(preset.prompt()); input.requestFocusInWindow();
            });
            menu.add(item);
        }
        menu.show(lightweight, 0, -menu.getPreferredSize().height);
    }

    /**
     * A blank id clears the label. Names over 9 characters are cut to 9 plus an ellipsis; for
     * example, "ReviewerAgent" is shown as "ReviewerA…".
     */
    private void setProfile(String id, String name) {
        profileId = id;
        agentProfile.setText(id.isBlank() ? "" : name.length() > 9 ? name.substring(0, 9) + "…" : name);
        agentProfile.setToolTipText(id.isBlank() ? "选择已启用的 Agent" : "当前 Agent：" + name);
        agentProfile.getAccessibleContext().setAccessibleName(agentProfile.getToolTipText());
        agentProfile.revalidate();
    }

    /**
     * Deferred because a document listener may not modify its document. Before opening anything,
     * it checks again that the panel is idle, that the input still has focus, and that the whole
     * text is still exactly the shortcut character, so continued typing does not open a popup.
     */
    private void openDraftShortcut(String shortcut) {
        SwingUtilities.invokeLater(() -> {
            if (disposed || active != null || browser.busy() || !input.isFocusOwner() || !input.getText().equals(shortcut)) {
                return;
            }
            switch (shortcut) {
                case "@" -> chooseReference();
                case "#" -> chooseAgentProfile();
                case "!" -> choosePresets();
            }
        });
    }

    private void chooseAgentProfile() {
        browser.agents(agentProfile, (id, name) -> {
            setProfile(id, name);
            if (input.getText().equals("#")) input.setText("");
            input.requestFocusInWindow();
        });
    }

    /**
     * modes and labels are parallel arrays matched by index. A choice writes the application-wide
     * permission mode and clears grants for the current session.
     */
    private void choosePermissions() {
        if (active != null) return;
        JPopupMenu menu = new JPopupMenu();
        String[] modes = {"confirm-changes", "safe", "ask-all", "read-only", "plan", "fullauto"};
        String[] labels = {"每次更改前确认", "自动允许安全操作", "手动审批全部工具", "只读分析", "先看计划", "放手去做"};
        for (int index = 0; index < modes.length; index++) {
            String mode = modes[index];
            JMenuItem item = new JMenuItem(labels[index]);
            item.addActionListener(event -> {
                CodeGhostSettings.getInstance().getState().permissionMode = mode;
                grants.clear(state.sessionId);
                updateToolLabels();
            });
            menu.add(item);
        }
        menu.addSeparator();
        JMenuItem revoke = new JMenuItem("撤销本会话的临时授权");
        revoke.addActionListener(event -> { grants.clear(state.sessionId); status.setText("已撤销本会话临时授权"); });
        menu.add(revoke);
        menu.show(permissions, 0, -menu.getPreferredSize().height);

    }

    private void chooseModel() { browser.models(model); }

    /**
     * Unknown permission modes fall through to the label used for "confirm-changes". Model names
     * over 18 characters are cut to 18 plus an ellipsis. A reasoning value of "" or "inherit"
     * shows the default label, and other values are shown as stored.
     */
    private void updateToolLabels() {
        String mode = CodeGhostSettings.getInstance().getState().permissionMode;
        permissions.setText(switch (mode) { case "safe" -> "安全自动"; case "ask-all" -> "逐项审批"; case "read-only" -> "只读"; case "plan" -> "先看计划"; case "fullauto" -> "放手去做"; default -> "更改审批"; });
        String selectedModel = state.model.isBlank() ? "桌面模型" : state.model;
        model.setText(selectedModel.substring(0, Math.min(18, selectedModel.length())) + (selectedModel.length() > 18 ? "…" : ""));
        model.setToolTipText(state.model.isBlank() ? "沿用桌面模型；点击读取当前供应商已配置模型（不消耗 Token）" : "执行模型：" + state.model + "（当前桌面供应商）");
        reasoning.setText(switch (state.reasoning) { case "off" -> "思考关"; case "on" -> "思考开"; case "", "inherit" -> "默认"; default -> state.reasoning; });
        reasoning.setToolTipText("思考设置：" + reasoning.getText() + "，按当前模型支持的档位选择");
    }

    private void buildComposer() {
        JPanel composer = new JPanel(new BorderLayout(0, JBUI.scale(6)));
        input.setToolTipText("Enter 发送 · Shift+Enter 换行");
        input.getEmptyText().setText("@ 引用文件，# 选择 Agent，! 插入提示词，Enter 发送");
        // composingInput is true while an input method still holds uncommitted characters. The
        // Enter action reads it so that confirming a candidate does not send the message. For
        // example, 4 characters with 1 committed means composing.
        input.addInputMethodListener(new InputMethodListener() {
            @Override public void inputMethodTextChanged(InputMethodEvent event) {
                AttributedCharacterIterator text = event.getText();
                composingInput = text != null && event.getCommittedCharacterCount() < text.getEndIndex() - text.getBeginIndex();
            }
            @Override public void caretPositionChanged(InputMethodEvent event) { }
        });
        input.getDocument().addDocumentListener(new DocumentListener() {
            private void update() {
                // The persisted draft is limited to the first 131072 characters. Send and enqueue
                // are enabled only for non-blank text while no local query is running and no stop
                // is pending.
                state.draft = input.getText().length() <= 131072 ? input.getText() : input.getText().substring(0, 131072);
                boolean enabled = !browser.busy() && !input.getText().isBlank() && !stopping;
                send.setEnabled(enabled);
                enqueue.setEnabled(enabled);
            }
            // A popup opens only when an insertion leaves exactly one shortcut character as the
            // whole input; typing that character mid-text does nothing.
            @Override public void insertUpdate(DocumentEvent event) { update(); String shortcut = input.getText(); if (List.of("@", "#", "!").contains(shortcut)) openDraftShortcut(shortcut); }
            @Override public void removeUpdate(DocumentEvent event) { update(); }
            @Override public void changedUpdate(DocumentEvent event) { update(); }
        });

        send.setEnabled(false);
        JPanel bottom = new JPanel(new BorderLayout());
        JPanel leftControls = new JPanel(new WrappingFlowLayout(JBUI.scale(2)));
        leftControls.setOpaque(false);
        JPanel rightControls = new JPanel(new WrappingFlowLayout(JBUI.scale(2)));
        rightControls.setOpaque(false);
        JButton addReference = new JButton(icon("Paperclip"));
        addReference.setToolTipText("添加项目文件引用，不自动发送");
        addReference.addActionListener(event -> chooseReference(false));
        // Unlike the paperclip button, which picks files only, this button allows directories.
        referenceButton.setToolTipText("引用项目文件或目录，不自动发送"); referenceButton.addActionListener(event -> chooseReference());
        JButton commandButton = new JButton(icon("Slash")); commandButton.setToolTipText("插入项目指令"); commandButton.addActionListener(event -> chooseCommand(commandButton));
        permissions.setToolTipText("执行权限；点击切换或撤销本会话授权"); permissions.addActionListener(event -> choosePermissions());
        model.setToolTipText("沿用桌面模型，或指定当前供应商的模型 ID"); model.addActionListener(event -> chooseModel());
        reasoning.addActionListener(event -> browser.reasoning(reasoning));
        agentProfile.addActionListener(event -> chooseAgentProfile());
        lightweight.setToolTipText("插入轻量任务提示词");
        lightweight.addActionListener(event -> choosePresets());
        updateToolLabels();
        JButton setup = new JButton(icon("Cpu")); setup.setToolTipText("运行环境与 CodeGhost 配置");
        setup.addActionListener(event -> ShowSettingsUtil.getInstance().showSettingsDialog(project, CodeGhostConfigurable.class));
        JButton contextButton = new JButton(icon("FileText")); contextButton.setToolTipText("管理本次对话的文件上下文"); contextButton.addActionListener(event -> showFileContext(contextButton));
        for (JButton button : List.of(addReference, referenceButton, commandButton, permissions, model, reasoning, lightweight, agentProfile, setup, contextButton)) {
            ContextBar.compactButton(button); button.getAccessibleContext().setAccessibleName(button.getToolTipText());
        }
        for (JButton button : List.of(addReference, referenceButton, commandButton, setup, agentProfile, lightweight, restore)) leftControls.add(button);
        rightControls.add(permissions); rightControls.add(model); rightControls.add(reasoning);
        bottom.add(rightControls, BorderLayout.CENTER);
        // The action area is a CardLayout: "send" while idle, and "stop", holding the enqueue and
        // stop buttons, during a run. setRunning switches between them.
        primaryAction.setOpaque(false); primaryAction.add(send, "send");
        ContextBar.compactButton(enqueue); enqueue.setToolTipText("加入待执行队列 · Enter"); enqueue.getAccessibleContext().setAccessibleName("加入待执行队列");
        enqueue.addActionListener(event -> submit());
        JPanel stopActions = new JPanel(new BorderLayout(2, 0)); stopActions.setOpaque(false);
        stopActions.add(enqueue, BorderLayout.WEST); stopActions.add(stop, BorderLayout.EAST);
        primaryAction.add(stopActions, "stop");
        bottom.add(primaryAction, BorderLayout.EAST);
        ContextBar.compactButton(send); ContextBar.compactButton(stop);
        stop.setForeground(JBColor.namedColor("Component.errorFocusColor", new JBColor(0xB62E39, 0xF77982)));
        stop.setContentAreaFilled(true); stop.setBackground(new JBColor(0xF5D8DC, 0x592A33));
        send.getAccessibleContext().setAccessibleName("发送");
        stop.getAccessibleContext().setAccessibleName("停止本轮执行");
        send.setToolTipText("发送 · Enter");
        send.addActionListener(event -> submit());
        referenceList.setLayout(new BoxLayout(referenceList, BoxLayout.Y_AXIS));
        referenceScroll.setBorder(BorderFactory.createEmptyBorder()); referenceScroll.setViewportBorder(null); referenceScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER); referenceScroll.setVisible(false);
        JPanel inputTop = new JPanel(new BorderLayout(JBUI.scale(4), 0)); inputTop.setOpaque(false);
        inputTop.add(leftControls, BorderLayout.CENTER); inputTop.add(contextButton, BorderLayout.EAST);
        JPanel composerTop = new JPanel(new BorderLayout(0, 3)); composerTop.setOpaque(false);
        composerTop.add(inputTop, BorderLayout.NORTH); composerTop.add(referenceScroll, BorderLayout.CENTER);
        queuePanel.setLayout(new BoxLayout(queuePanel, BoxLayout.Y_AXIS)); queuePanel.setVisible(false);
        startQueue.setToolTipText("继续执行队列"); startQueue.getAccessibleContext().setAccessibleName("继续执行队列");
        ContextBar.compactButton(startQueue); startQueue.addActionListener(event -> runNextPrompt());
        JPanel queueArea = new JPanel(new BorderLayout(0, 4));
        queueScroll.setBorder(BorderFactory.createEmptyBorder()); queueScroll.setViewportBorder(null);
        queueScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER); queueScroll.setVisible(false);
        queueArea.add(execution, BorderLayout.NORTH); queueArea.add(queueScroll, BorderLayout.CENTER);
        composer.add(queueArea, BorderLayout.NORTH);
        composer.add(new CompactComposer(input, composerTop, bottom), BorderLayout.CENTER);
        omissions.setVisible(false);
        composer.add(omissions, BorderLayout.SOUTH);
        add(composer, BorderLayout.SOUTH);
        setProfile("", "");

        // Plain Enter and Ctrl+Enter send, or queue during a run; Shift+Enter is mapped to the
        // text area's own line-break action.
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "codeghost.send");
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "codeghost.send");
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "insert-break");
        input.getActionMap().put("codeghost.send", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) { if (!composingInput) submit(); }
        });

    }

    public void addSelection(Editor editor) {
        if (editor == null || editor.isDisposed() || !editor.getSelectionModel().hasSelection()) { status.setText("请先在编辑器选中代码"); return; }
        String selected = editor.getSelectionModel().getSelectedText(); VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        if (selected == null || selected.length() > ContextDraft.MAX_SELECTION_CHARS || file == null || editor.getProject() != project || !file.isInLocalFileSystem()) {
            status.setText("请选择不超过 24000 字符的本地代码");
            return;
        }
        int firstLine = editor.getDocument().getLineNumber(editor.getSelectionModel().getSelectionStart()) + 1;
        int lastLine = editor.getDocument().getLineNumber(Math.max(editor.getSelectionModel().getSelectionStart(), editor.getSelectionModel().getSelectionEnd() - 1)) + 1;
        addReferences(List.of(new ReferenceSource(Path.of(file.getPath()), false, selected, firstLine, lastLine)));
    }

    private void chooseReference() { chooseReference(true); }

    /**
     * The chooser is rooted at the guessed project directory with file system roots hidden, and
     * allows multiple selection. A selection that includes any non-local file is rejected as a
     * whole.
     */
    private void chooseReference(boolean includeDirectories) {
        VirtualFile root = ProjectUtil.guessProjectDir(project);
        if (root == null) { status.setText("请先打开本地项目"); return; }
        FileChooserDescriptor descriptor = new FileChooserDescriptor(true, includeDirectories, false, false, false, true);
        descriptor.setTitle(includeDirectories ? "引用项目文件或目录" : "添加项目文件引用");
        descriptor.setDescription("输入路径或在项目树中定位；仅添加引用，不会自动发送或加载整个目录");
        descriptor.setRoots(root); descriptor.setShowFileSystemRoots(false);
        FileChooser.chooseFiles(descriptor, project, root, files -> {
            if (files.stream().anyMatch(file -> !file.isInLocalFileSystem())) {
                status.setText("只能引用当前项目内的本地文件");
                return;
            }
            addReferences(files.stream().map(file -> new ReferenceSource(Path.of(file.getPath()), file.isDirectory(), null, 0, 0)).toList());
        });
    }

    /**
     * Allows at most 12 items per call. Content is captured on a pooled thread because it reads
     * disk, then applied on the EDT only if draftGeneration has not changed, so references never
     * land in a draft that was cleared or replaced meanwhile. addAll returning false means
     * everything was already referenced.
     */
    private void addReferences(List<ReferenceSource> sources) {
        if (project.getBasePath() == null || sources.isEmpty()) return;
        if (sources.size() > ContextDraft.MAX_REFERENCES) { status.setText("单次最多引用 12 项"); return; }
        Path root = Path.of(project.getBasePath()); int generation = draftGeneration;
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                List<ContextDraft.Reference> references = new ArrayList<>();
                for (ReferenceSource source : sources) references.add(ContextDraft.capture(root, source.path(), source.directory(), source.selection(), source.firstLine(), source.lastLine()));
                ui(() -> {
                    if (generation != draftGeneration) return;
                    try {
                        boolean added = draft.addAll(references);
                        if (input.getText().equals("@")) input.setText("");
                        renderReferences(); status.setText(added ? "已加入本次对话，发送后生效" : "该内容已在引用中"); input.requestFocusInWindow();
                    } catch (IllegalArgumentException error) { status.setText(error.getMessage()); }
                });
            } catch (IOException | IllegalArgumentException error) { ui(() -> { if (generation == draftGeneration) status.setText("无法引用：请确认文件仍在当前项目内且可访问"); }); }
        });
    }

    /**
     * Rebuilds every chip from draft.references(); each chip is capped at 242 scaled pixels wide.
     * The scroll pane is hidden when the list is empty.
     */
    private void renderReferences() {
        referenceList.removeAll();
        for (ContextDraft.Reference reference : draft.references()) {
            JPanel item = new JPanel(new BorderLayout(JBUI.scale(4), 0)) { public Dimension getPreferredSize() { Dimension size = super.getPreferredSize(); return new Dimension(Math.min(JBUI.scale(242), size.width), size.height); } };
            item.setBackground(JBColor.namedColor("TextField.background", JBColor.PanelBackground)); item.setBorder(JBUI.Borders.empty(0, 6, 0, 2));
            JPanel labelRow = new JPanel(new BorderLayout(JBUI.scale(4), 0)); labelRow.setOpaque(false); labelRow.setBorder(JBUI.Borders.empty(1, 0, 1, 0));
            JLabel label = new JLabel("@" + reference.label(), SwingConstants.LEFT); label.putClientProperty("html.disable", Boolean.TRUE); label.setToolTipText("引用：" + reference.label()); label.setMinimumSize(new Dimension(0, label.getPreferredSize().height));
            JButton remove = new JButton(icon("X")); ContextBar.compactButton(remove); remove.setToolTipText("移除此引用"); remove.getAccessibleContext().setAccessibleName("移除引用：" + reference.label());
            remove.addActionListener(event -> { draft.remove(reference); renderReferences(); });
            item.add(label, BorderLayout.CENTER); item.add(remove, BorderLayout.EAST); labelRow.add(item, BorderLayout.WEST); labelRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, labelRow.getPreferredSize().height)); referenceList.add(labelRow);
        }
        referenceScroll.setVisible(!draft.references().isEmpty());
        referenceList.revalidate(); revalidate(); repaint();
    }

    /**
     * Rebuilds the whole queue view. Each row's buttons capture the row index at render time, and
     * every action renders again, so captured indices always match the current list. History
     * switching is disabled while anything is queued.
     */
    private void renderQueue() {
        queuePanel.removeAll();
        List<PendingPrompts.Prompt> items = pending.items();
        history.setEnabled(active == null && !browser.busy() && items.isEmpty());
        history.setToolTipText(items.isEmpty() ? "本项目历史会话" : "完成或清空待执行队列后可切换会话");
        JPanel header = new JPanel(new BorderLayout());
        header.add(new JLabel("待执行 " + items.size() + "/200"), BorderLayout.CENTER);
        startQueue.setEnabled(active == null && !browser.busy());
        header.add(startQueue, BorderLayout.EAST);
        header.setMaximumSize(new Dimension(Integer.MAX_VALUE, header.getPreferredSize().height));
        queuePanel.add(header);
        for (int index = 0; index < items.size(); index++) {
            int sourceIndex = index; PendingPrompts.Prompt prompt = items.get(index);
            JPanel row = new JPanel(new BorderLayout(4, 0));
            JLabel text = new JLabel((index + 1) + ". " + prompt.text().strip().replaceAll("[\\r\\n]+", " "));
            text.putClientProperty("html.disable", Boolean.TRUE);
            text.setToolTipText("任务：" + prompt.text());
            row.add(text, BorderLayout.CENTER);
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0)); actions.setOpaque(false);
            JButton up = queueAction("ArrowUp", "上移待执行任务", () -> { pending.move(sourceIndex, -1); renderQueue(); });
            JButton down = queueAction("ArrowDown", "下移待执行任务", () -> { pending.move(sourceIndex, 1); renderQueue(); });
            // Pulling a task back restores its model route, reasoning and the application-wide
            // permission mode as well as its text. The profile label shows the id, because only
            // the id is stored in the prompt.
            JButton edit = queueAction("Pencil", "撤回到输入框编辑", () -> {
                if ((!input.getText().isBlank() || !draft.references().isEmpty()) && Messages.showYesNoDialog(project,
                        "撤回任务将替换当前输入草稿，是否继续？", "编辑待执行任务", Messages.getQuestionIcon()) != Messages.YES) return;
                draftGeneration++; draft.clear(); draft.addAll(prompt.references()); renderReferences();
                state.model = prompt.model(); state.providerId = prompt.providerId(); state.routeRevision = prompt.routeRevision(); state.reasoning = prompt.reasoning(); CodeGhostSettings.getInstance().getState().permissionMode = prompt.permission();
                setProfile(prompt.profileId(), prompt.profileId()); updateToolLabels();
                input.setText(prompt.text()); pending.remove(sourceIndex); renderQueue(); input.requestFocusInWindow();
            });
            JButton delete = queueAction("Trash2", "删除待执行任务", () -> { pending.remove(sourceIndex); renderQueue(); });
            // Up is disabled on the first row and down on the last, so move is never asked to go
            // past either end.
            up.setEnabled(index > 0); down.setEnabled(index + 1 < items.size());
            actions.add(up); actions.add(down); actions.add(edit); actions.add(delete); row.add(actions, BorderLayout.EAST);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
            queuePanel.add(row);
        }
        queuePanel.setVisible(!items.isEmpty()); queueScroll.setVisible(!items.isEmpty()); queuePanel.revalidate(); revalidate(); repaint();
    }

    private JButton queueAction(String icon, String tooltip, Runnable action) {
        JButton button = new JButton(icon(icon)); ContextBar.compactButton(button); button.setToolTipText(tooltip); button.getAccessibleContext().setAccessibleName(tooltip); button.addActionListener(event -> action.run()); return button;
    }
    /**
     * Removes the head of the queue only when startPrompt accepted it, so a prompt that fails
     * validation or the save dialog stays queued.
     */
    private void runNextPrompt() {
        if (disposed || active != null || browser.busy() || webQuery != null || stopping || pending.items().isEmpty()) return;
        if (startPrompt(pending.items().getFirst())) { pending.remove(0); renderQueue(); }
    }

    private void showFileContext(JButton button) {
        JPopupMenu menu = new JPopupMenu();
        for (ContextDraft.Reference reference : draft.references()) {
            JMenuItem item = new JMenuItem("移除 @" + reference.label(), icon("X"));
            item.putClientProperty("html.disable", Boolean.TRUE);
            item.addActionListener(event -> { draft.remove(reference); renderReferences(); });
            menu.add(item);
        }
        if (!draft.references().isEmpty()) menu.addSeparator();
        JMenuItem add = new JMenuItem("添加项目文件或目录…", icon("Plus")); add.addActionListener(event -> chooseReference()); menu.add(add);
        menu.show(button, 0, -menu.getPreferredSize().height);
    }

    /**
     * connect(this) ends the subscription when the panel is disposed. Selection events from every
     * editor are filtered to this project and deferred through ui(), which skips them after
     * disposal.
     */
    private void watchEditorContext() {
        project.getMessageBus().connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
            @Override public void selectionChanged(FileEditorManagerEvent event) { updateEditorContext(); }
        });
        EditorFactory.getInstance().getEventMulticaster().addSelectionListener(new SelectionListener() {
            @Override public void selectionChanged(SelectionEvent event) { if (event.getEditor().getProject() == project) ui(CodeGhostPanel.this::updateEditorContext); }
        }, this);
        updateEditorContext();
    }

    /**
     * Reports a relative path only for local files inside the normalized project base path. The
     * selected line count comes from the zero-based first and last selected lines, with the same
     * end-minus-1 rule as addSelection.
     */
    private void updateEditorContext() {
        if (disposed || project.isDisposed()) return;
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        VirtualFile file = editor == null || editor.isDisposed() ? null : FileDocumentManager.getInstance().getFile(editor.getDocument());
        String relative = null; int selectedLines = 0; String base = project.getBasePath();
        if (file != null && file.isInLocalFileSystem() && base != null) { Path basePath = Path.of(base).toAbsolutePath().normalize(); Path filePath = Path.of(file.getPath()).toAbsolutePath().normalize(); if (filePath.startsWith(basePath)) { relative = Path.of(base).relativize(Path.of(file.getPath())).toString(); SelectionModel selection = editor.getSelectionModel(); if (selection.hasSelection()) selectedLines = ContextDraft.selectedLines(editor.getDocument().getLineNumber(selection.getSelectionStart()), editor.getDocument().getLineNumber(Math.max(selection.getSelectionStart(), selection.getSelectionEnd() - 1))); } }
        contextBar.updateContext(project.getName(), base, relative, relative == null ? null : file.getPath(), relative == null ? null : file.getFileType().getIcon(), selectedLines);
    }

    /**
     * Captures text, references, route, permission, attachment paths and previews as an immutable
     * prompt. During a run, the prompt is framed with a placeholder id and the extended queue is
     * serialized first. If either throws IllegalArgumentException, the message is shown and the
     * draft stays. When idle, the prompt starts at once. Only an accepted prompt clears the draft.
     */
    private boolean submit() {
        if (disposed || discovering || browser.busy() || webQuery != null || stopping || input.getText().isBlank()) return false;
        if (project.getBasePath() == null) {
            status.setText("请先打开本地项目"); return false;
        }
        PendingPrompts.Prompt prompt = new PendingPrompts.Prompt(input.getText(), draft.references(), state.model, CodeGhostSettings.getInstance().getState().permissionMode,
                state.reasoning, profileId, webAttachments.stream().map(item -> item.get("path").getAsString()).toList(), state.providerId, state.routeRevision,
                webAttachments.stream().filter(item -> item.has("preview")).collect(Collectors.toMap(item -> item.get("path").getAsString(), item -> item.get("preview").getAsString())));
        if (active != null) {
            try { makeRequest(prompt).frame("queue-validation"); List<PendingPrompts.Prompt> snapshot = new ArrayList<>(pending.items()); snapshot.add(prompt); WorkbenchPersistence.saveQueue(snapshot); pending.add(prompt); } catch (IllegalArgumentException e) { status.setText(e.getMessage()); return false; }
            status.setText("已加入待执行队列 · " + pending.items().size() + " 条");
        } else if (!startPrompt(prompt)) return false;
        // After acceptance the input, references and attachments are cleared, and "draftAccepted"
        // tells the web view to clear its own copy.
        draftGeneration++; draft.clear(); webAttachments.clear(); renderReferences(); input.setText(""); renderQueue(); webEvents.add(webEvent("draftAccepted")); return true;
    }

    /**
     * The limit is 131072 UTF-8 bytes, not characters. For example, 50,000 characters of 3 bytes
     * each is 150,000 bytes and is rejected. A second send while one is waiting is refused, and
     * the waiting one expires after 200 seconds.
     */
    private void sendWorkbench(JsonObject message) {
        String text = BridgeProtocol.text(message, "text");
        if (text.isBlank() || text.getBytes(StandardCharsets.UTF_8).length > 131072) throw new IllegalArgumentException("请输入任务，文本最多128KiB。");
        if (submission != null) throw new IllegalArgumentException("任务正在提交，草稿已保留。");
        submission = new PendingSubmission(BridgeProtocol.text(message, "id"), text, System.nanoTime() + Duration.ofSeconds(200).toNanos());
        drainSubmission();
    }

    /**
     * Called at once and on each timer tick through drainWorkbenchQueries. It first expires a
     * submission past its deadline, waits while busy, and starts discovery if none has finished.
     * It then hands the text to submit and answers the web request with success, or with the
     * reason it was refused.
     */
    private void drainSubmission() {
        if (submission == null) return;
        if (System.nanoTime() >= submission.deadline) {
            webReply(submission.id, null, "本地程序尚未就绪，任务未发送，输入已保留，请重试。");
            submission = null;
            return;
        }
        if (disposed || discovering || browser.busy() || webQuery != null) return;
        if (!runtimeDiscoveryCompleted) { discoverRuntime("", true); return; }
        PendingSubmission current = submission; submission = null;
        input.setText(current.text);
        if (submit()) webReply(current.id, new JsonObject(), "");
        else webReply(current.id, null, stopping ? "正在停止任务，输入已保留，请稍后发送。" : status.getText());
    }

    /**
     * A fresh ContextDraft turns the prompt's references into the final prompt text. Write access
     * is off only for "read-only". The session id and grants are read now, so a queued prompt runs
     * in whatever session is current when it starts.
     */
    private BridgeRequest makeRequest(PendingPrompts.Prompt prompt) {
        ContextDraft requestDraft = new ContextDraft(); requestDraft.addAll(prompt.references());
        return new BridgeRequest(Path.of(project.getBasePath()), requestDraft.prompt(prompt.text()), state.sessionId,
                !prompt.permission().equals("read-only"), prompt.permission(), grants.tools(state.sessionId), prompt.model(), prompt.profileId(), prompt.reasoning(),
                prompt.attachmentPaths(), prompt.providerId(), prompt.routeRevision(), prompt.attachmentPreviews());
    }

    /**
     * Checks the executable and saves project documents, then frames the request with a new id
     * before changing any UI, so invalid input fails with no visible turn. The process runs
     * "<executable> ide --stdio" with the configured environment and the run-length limit from
     * settings in minutes.
     */
    private boolean startPrompt(PendingPrompts.Prompt prompt) {
        if (disposed || active != null || browser.busy() || webQuery != null || stopping) return false;
        CodeGhostSettings.Data settings = CodeGhostSettings.getInstance().getState();
        if (settings.executable.isBlank()) { status.setText("请先选择 CodeGhost 运行程序"); ShowSettingsUtil.getInstance().showSettingsDialog(project, CodeGhostConfigurable.class); return false; }
        if (project.getBasePath() == null || !saveProjectDocuments()) return false;
        BridgeRequest request = makeRequest(prompt);
        try { request.frame(request.newRequestId()); } catch (IllegalArgumentException e) { status.setText(e.getMessage()); return false; }
        lastPrompt = prompt.text(); lastReferences = prompt.references();
        BridgeConfig config = new BridgeConfig(List.of(settings.executable, "ide", "--stdio"), Duration.ofSeconds(180), Duration.ofSeconds(90), Duration.ofMinutes(settings.maxMinutes), WorkbenchEnvironment.variables(settings));
        toolWarning = false;
        String quote = lastReferences.isEmpty() ? "" : "\n引用 · " + lastReferences.stream().map(ContextDraft.Reference::label).collect(Collectors.joining("、"));
        flush(); transcript.beginTurn(lastPrompt, quote.strip()); latest.setVisible(false); scrollToLatest(); execution.begin(System.nanoTime()); setRunning(true);
        JsonObject userTurn = new JsonObject(); userTurn.addProperty("type", "turn"); userTurn.addProperty("text", prompt.text());
        JsonArray userAttachments = new JsonArray();
        // Copies of catalog attachments lose their "content" field before going into the web
        // event, so only metadata is sent for the user turn.
        for (String path : prompt.attachmentPaths()) if (webAttachmentCatalog.containsKey(path)) { JsonObject item = webAttachmentCatalog.get(path).deepCopy(); item.remove("content"); userAttachments.add(item); }
        userTurn.add("attachments", userAttachments); webEvents.add(userTurn);
        // The generation is captured once. Events from this process are passed on only while it is
        // still the newest run, and its exit is handled on the EDT under the same check.
        long generation = ++runGeneration;
        active = new AgentProcess(config, request, event -> { if (generation == runGeneration) onEvent(event, generation); },
                exit -> ui(() -> { if (generation == runGeneration) completed(exit); }));
        active.start();
        return true;
    }

    /**
     * Considers only unsaved documents whose files lie under the normalized project root. Saving
     * is offered because the agent reads from disk; answering no aborts the start.
     */
    private boolean saveProjectDocuments() {
        FileDocumentManager manager = FileDocumentManager.getInstance();
        Path root = Path.of(project.getBasePath()).toAbsolutePath().normalize();
        List<Document> unsaved = Arrays.stream(manager.getUnsavedDocuments()).filter(document -> {
            VirtualFile file = manager.getFile(document);
            return file != null && Path.of(file.getPath()).toAbsolutePath().normalize().startsWith(root);
        }).toList();
        if (unsaved.isEmpty()) return true;
        if (Messages.showYesNoDialog(project, "Agent 使用磁盘文件，是否先保存当前项目的未保存文件？", "保存项目文件", "保存并发送", "取消", Messages.getQuestionIcon()) != Messages.YES) return false;
        unsaved.forEach(manager::saveDocument);
        return true;
    }

    /**
     * Handles each event from the process. Everything except heartbeat and hello is copied into
     * webEvents. Stream content goes into output for the next flush, and UI changes go through
     * uiRun, which re-checks the run generation on the EDT.
     */
    private void onEvent(JsonObject event, long generation) {
        String type = BridgeProtocol.text(event, "type");
        if (!type.equals("heartbeat") && !type.equals("hello")) webEvents.add(event.deepCopy());
        switch (type) {
            // The "replace" mode becomes a snapshot that replaces the current answer text instead
            // of appending to it.
            case "text" -> output.add(BridgeProtocol.text(event, "mode").equals("replace") ? "text-snapshot" : "text", BridgeProtocol.text(event, "text"));
            case "thinking" -> output.add("thinking", BridgeProtocol.text(event, "text"));
            case "session" -> uiRun(generation, () -> rememberSession(BridgeProtocol.text(event, "sessionId")));
            case "start" -> uiRun(generation, () -> status.setText("正在执行 · 当前项目"));
            case "activity" -> {
                output.add("activity", BridgeProtocol.text(event, "tool"), true, BridgeProtocol.text(event, "stepId"), BridgeProtocol.text(event, "preview"), "");
                uiRun(generation, () -> status.setText("正在调用 " + BridgeProtocol.text(event, "tool")));
            }
            case "tool" -> {
                boolean success = event.has("success") && event.get("success").getAsBoolean();
                // Compound OR keeps the warning set once any tool in the run has failed.
                toolWarning |= !success;
                output.add("tool", BridgeProtocol.text(event, "tool"), success, BridgeProtocol.text(event, "stepId"),
                        BridgeProtocol.text(event, "preview"), BridgeProtocol.text(event, "summary"));

            }
            case "notice", "error" -> {
                // A plan-review event records its plan id and is also shown as a notice by the
                // next branch, since that if-chain is separate. Without the web view the Swing
                // view asks for the decision itself.
                if (BridgeProtocol.text(event, "kind").equals("plan-review")) uiRun(generation, () -> { pendingPlanId = BridgeProtocol.text(event, "planId"); status.setText("计划已准备好，等待确认"); if (workbench == null) decidePlan(BridgeProtocol.text(event, "message")); });
                // Subagent updates pass the whole event as JSON text; flush parses it again to key
                // the entry by batch and task id.
                if (BridgeProtocol.text(event, "kind").equals("subagent")) output.add("subagent", event.toString());
                else if (BridgeProtocol.text(event, "kind").equals("file-stats")) uiRun(generation, () -> execution.fileChanges(event.get("additions").getAsLong(), event.get("deletions").getAsLong(), event.get("exact").getAsBoolean()));
                else output.add("notice", BridgeProtocol.text(event, "message"));
            }
            case "approval" -> uiRun(generation, () -> showApproval(event));
            case "result" -> {
                if (event.has("text")) output.add("text-snapshot", BridgeProtocol.text(event, "text"));
                if (event.has("sessionId")) uiRun(generation, () -> rememberSession(BridgeProtocol.text(event, "sessionId")));
            }
            case "usage" -> {
                JsonObject usage = event.getAsJsonObject("usage");
                if (usage.has("outputTokens")) uiRun(generation, () -> execution.usage(usage.get("outputTokens").getAsLong(), usage.has("estimated") && usage.get("estimated").getAsBoolean()));
            }
        }
    }

    /**
     * Ignored once the run is stopping or gone. A new approval replaces the previous id. The
     * messages card is forced into view so the approval card is visible, and the request is also
     * logged as a notice.
     */
    private void showApproval(JsonObject event) {
        if (active == null || stopping || disposed) return;
        approvalId = BridgeProtocol.text(event, "approvalId");
        String summary = BridgeProtocol.text(event, "summary");
        approvalTool = BridgeProtocol.text(event, "tool");
        sessionEligible = event.has("sessionEligible") && event.get("sessionEligible").getAsBoolean() && !state.sessionId.isBlank();
        approval.showRequest(summary, BridgeProtocol.text(event, "preview"),
                sessionEligible, event.has("highRisk") && event.get("highRisk").getAsBoolean());
        ((CardLayout) conversation.getLayout()).show(conversation, "messages");
        output.add("notice", "待确认：" + summary);
        status.setText("等待你的确认"); revalidate();
    }

    /**
     * The Swing view's answer to a plan-review notice. A run that was stopped or replaced while
     * the question was open is left alone, as showApproval does.
     */
    private void decidePlan(String plan) {
        AgentProcess run = active; String planId = pendingPlanId;
        if (run == null || stopping || disposed) return;
        boolean approve = Messages.showYesNoDialog(project, plan + "\n\n是否按此计划执行？", "确认执行计划", "确认", "拒绝", Messages.getQuestionIcon()) == Messages.YES;
        if (run != active || stopping || disposed || !planId.equals(pendingPlanId)) return;
        run.plan(planId, approve ? "approve" : "reject", ""); pendingPlanId = "";
    }

    /**
     * A session grant is refused when the request was not eligible, and is recorded before the
     * decision reaches the process. If storing the grant throws, the approval stays open and the
     * error is shown.
     */
    private void decide(String decision) {
        if (active == null || approvalId == null || stopping) return;
        if (decision.equals("approve-session")) {
            if (!sessionEligible) return;
            try { grants.allow(state.sessionId, approvalTool); }
            catch (RuntimeException error) { status.setText(error.getMessage()); return; }
        }
        approval.pending();
        active.approve(approvalId, decision); approvalId = null; approval.setVisible(false);
        status.setText(decision.equals("reject") ? "已拒绝本次操作" : decision.equals("approve-session") ? "已允许本会话的同类项目修改" : "已允许本次操作");
        output.add("notice", status.getText() + " · " + approvalTool);
    }

    /**
     * Resets all run state and records the final status, with "completed with warnings" when a
     * successful run had failed tools. It then refreshes the project's virtual files recursively
     * so edits the agent made on disk show up. The next queued prompt starts when a queue-send-now
     * asked for it, or when the run succeeded and was not stopped by the user.
     */
    private void completed(AgentProcess.Exit exit) {
        boolean wasStopping = stopping; active = null; stopping = false; approvalId = null; approval.setVisible(false); setRunning(false);
        restore.setVisible(!exit.success()); pendingPlanId = ""; status.setText(exit.success() && toolWarning ? "已完成 · 存在工具警告" : exit.message()); flush(); transcript.finish(status.getText());
        JsonObject done = webEvent("finished"); done.addProperty("success", exit.success()); done.addProperty("message", status.getText()); webEvents.add(done);
        execution.finish(status.getText(), System.nanoTime());
        // The indicator turns amber when a successful run had tool warnings, green for success,
        // and red for failure.
        runIndicator.setForeground(exit.success() ? toolWarning ? new JBColor(0xA36C1D, 0xD99D47) : new JBColor(0x268153, 0x57B98B) : new JBColor(0xB62E39, 0xF77982));
        renderQueue();
        VirtualFile root = ProjectUtil.guessProjectDir(project);
        if (root != null) VfsUtil.markDirtyAndRefresh(true, true, true, root);
        boolean startNext = runQueuedAfterStop; runQueuedAfterStop = false;
        if ((startNext || exit.success() && !wasStopping) && !pending.items().isEmpty()) ui(this::runNextPrompt);
    }

    /**
     * idle also requires that no local query is running. Entering the running state resets
     * stopping and sets the connecting status, which the status listener turns into the first
     * execution phase.
     */
    private void setRunning(boolean running) {
        boolean idle = !running && !browser.busy();
        send.setEnabled(!browser.busy() && !stopping && !input.getText().isBlank()); enqueue.setEnabled(send.isEnabled());
        ((CardLayout) primaryAction.getLayout()).show(primaryAction, running ? "stop" : "send"); stop.setEnabled(running);
        cancelQuery.setVisible(browser.busy()); agentProfile.setEnabled(idle); fresh.setEnabled(idle); history.setEnabled(idle && pending.items().isEmpty()); permissions.setEnabled(idle); model.setEnabled(idle);
        older.setEnabled(idle); reasoning.setEnabled(idle); refresh.setEnabled(idle); startQueue.setEnabled(idle);
        input.getEmptyText().setText(running ? "执行中，Enter 加入待执行队列…" : "@ 引用文件，# 选择 Agent，! 插入提示词，Enter 发送");
        restore.setEnabled(idle);
        transcript.setRunning(!idle);
        if (running) { stopping = false; runIndicator.setForeground(new JBColor(0xA36C1D, 0xD99D47)); status.setText("正在连接 CodeGhost…"); }

    }

    /**
     * Always empties the buffer, even when the web view is showing, because the web side receives
     * the same events through webEvents. "following" is measured before appending: within 32
     * pixels of the bottom counts as following, and only then does the view scroll; otherwise the
     * latest button appears.
     */
    private void flush() {
        ConversationBuffer.Batch batch = output.drain();
        if (workbench != null) return;
        if (active != null) transcript.repaint();
        if (batch.events().isEmpty()) return;
        JScrollBar scroll = conversationScroll.getVerticalScrollBar();
        boolean following = scroll.getValue() + scroll.getVisibleAmount() >= scroll.getMaximum() - 32;
        ((CardLayout) conversation.getLayout()).show(conversation, "messages");
        for (ConversationBuffer.Event event : batch.events()) {
            switch (event.kind()) {
                case "text" -> { transcript.appendText(event.text()); execution.text(event.text(), System.nanoTime()); }
                case "text-snapshot" -> { transcript.replaceText(event.text()); execution.text(event.text(), System.nanoTime()); }
                case "thinking" -> transcript.thinking(event.text());
                case "activity" -> { transcript.activity(event.text(), event.stepId(), event.preview()); execution.tool(event.stepId(), false, ""); }
                // When a tool reports "文件已更新", its preview is passed to the execution bar as the
                // changed file; other tools pass an empty string.
                case "tool" -> { transcript.tool(event.text(), event.success(), event.stepId(), event.preview(), event.summary()); execution.tool(event.stepId(), true, event.success() && event.summary().equals("文件已更新") ? event.preview() : ""); }
                case "subagent" -> {
                    JsonObject item = JsonParser.parseString(event.text()).getAsJsonObject();
                    String key = BridgeProtocol.text(item, "batchId") + ":" + BridgeProtocol.text(item, "taskId");
                    String status = BridgeProtocol.text(item, "status");
                    // -1 stands for a tool count that the subagent update did not include.
                    transcript.subagent(key, BridgeProtocol.text(item, "title"), status, item.has("tools") ? item.get("tools").getAsInt() : -1, BridgeProtocol.text(item, "summary"));
                    execution.subagent(key, status);
                }
                default -> transcript.notice(event.text());
            }
        }
        updateOmissions(batch.omitted() + transcript.takeOmitted());
        latest.setVisible(!following);
        if (following) scrollToLatest();
    }

    private static Icon icon(String name) { return IconLoader.getIcon("/icons/lucide/" + name + ".svg", CodeGhostPanel.class); }

    /**
     * The total only grows until it is reset, and the label is shown once any characters have been
     * left out.
     */
    private void updateOmissions(long additional) {
        omittedCharacters += additional;
        if (omittedCharacters > 0) { omissions.setVisible(true); omissions.setText("已省略 " + omittedCharacters + " 字符；完整会话保存在本地客户端"); }

    }

    private void scrollToLatest() {
        // Deferred so the scroll maximum reflects the content just appended, and skipped if the
        // panel has been disposed by then.
        SwingUtilities.invokeLater(() -> { if (!disposed) conversationScroll.getVerticalScrollBar().setValue(conversationScroll.getVerticalScrollBar().getMaximum()); });
    }

    private void copyText(String text) {
        CopyPasteManager.getInstance().setContents(new StringSelection(text));
        status.setText("已复制");
    }

    /**
     * Retry always asks because it starts a new run; editing asks only when it would replace a
     * non-empty draft. References come back only when the text is the last started prompt, since
     * no other message's references are kept.
     */
    private void editMessage(String text, boolean retry) {
        if (active != null || browser.busy()) return;
        String message = retry
                ? "将本条消息作为新一轮重新发送，可能产生模型费用；不会撤销之前的文件修改。是否继续？"
                : "将本条消息放入输入框。可以增删文件引用，确认后再发送。";
        if ((retry || !input.getText().isBlank() || !draft.references().isEmpty())
                && Messages.showYesNoDialog(project, message + " 当前草稿会被替换。", retry ? "重新发送" : "编辑消息", Messages.getQuestionIcon()) != Messages.YES) return;
        draftGeneration++; draft.clear();
        if (text.equals(lastPrompt)) draft.addAll(lastReferences);
        renderReferences(); input.setText(text); input.requestFocusInWindow();
        JsonObject event = webEvent("draftRestored"); event.addProperty("text", text); webEvents.add(event);
        if (retry) submit();
    }

    /**
     * Every deferred UI step is skipped once the panel or project has been disposed.
     */
    private void ui(Runnable operation) {
        ApplicationManager.getApplication().invokeLater(() -> { if (!disposed && !project.isDisposed()) operation.run(); });
    }
    /**
     * Adds the run generation check, so late updates from a replaced process never touch the
     * current run's UI.
     */
    private void uiRun(long generation, Runnable operation) { ui(() -> { if (generation == runGeneration) operation.run(); }); }

    /**
     * Handles messages from the web view. A case either answers through webReply, or throws
     * IllegalArgumentException, which becomes an error reply for the same id. Cases that do
     * neither send no reply.
     */
    private void webMessage(JsonObject message) {
        String id = BridgeProtocol.text(message, "id");
        String type = BridgeProtocol.text(message, "type");
        try {
            switch (type) {
                // A reloaded page gets a forced full snapshot, because webSnapshot is cleared,
                // plus all remembered events. Discovery then loads the session history.
                case "ready" -> { webReady = true; webSnapshot = ""; JsonObject recovered = webEvent("events"); recovered.add("events", webReplay.events()); workbench.emit(recovered); flushWorkbench(); discoverRuntime("", true); }
                case "draft" -> input.setText(BridgeProtocol.text(message, "text"));
                case "newConversation" -> CodeGhostToolWindowFactory.openConversation(project, state.panelId, "", "");
                case "conversationSwitch" -> CodeGhostToolWindowFactory.openConversation(project, state.panelId, BridgeProtocol.text(message, "conversationId"), "");
                case "conversationAction" -> { CodeGhostToolWindowFactory.conversationAction(project, state.panelId, BridgeProtocol.text(message, "action"), BridgeProtocol.text(message, "conversationId"), BridgeProtocol.text(message, "targetId")); webReply(id, new JsonObject(), ""); }
                case "send" -> sendWorkbench(message);
                case "stop" -> stop.doClick();
                // Refused while anything is running or saving. fresh.doClick may show a
                // confirmation, so a session id that is still set or prompts that are still queued
                // afterwards mean the user declined.
                case "new" -> { if (active != null || discovering || webQueries.mutating()) throw new IllegalArgumentException("当前任务或保存尚未结束，原对话已保留。"); fresh.doClick(); if (state.sessionId.isBlank() && pending.items().isEmpty()) { webAttachments.clear(); webEvents.add(webEvent("clear")); webReply(id, new JsonObject(), ""); } else throw new IllegalArgumentException("已取消新建，原对话已保留。"); }
                case "split", "newPanel" -> { split.run(); webReply(id, new JsonObject(), ""); }
                case "openSession" -> {
                    String sessionId = BridgeProtocol.text(message, "sessionId");
                    JsonObject payload = new JsonObject(); payload.addProperty("action", "sessionInfo"); payload.addProperty("sessionId", sessionId);
                    // Looks up the session first and refuses to open archived ones; the open
                    // itself happens in the callback with the requested draft and branch flags.
                    inspectNative(payload, reply -> {
                        if (!reply.success()) { webReply(id, null, reply.error()); return; }
                        try {
                            if (reply.data().get("archived").getAsBoolean()) throw new IllegalArgumentException("请先恢复已归档对话。");
                            CodeGhostToolWindowFactory.openSession(project, sessionId, BridgeProtocol.text(message, "draft"), message.has("retry") && message.get("retry").getAsBoolean(), message.has("reattachRequired") && message.get("reattachRequired").getAsBoolean()); webReply(id, new JsonObject(), "");
                        } catch (RuntimeException error) { webReply(id, null, error.getMessage()); }
                    });
                }
                case "detachSession" -> {
                    // Applies only when idle and the detached session is this panel's; the draft
                    // is kept.
                    if (active == null && state.sessionId.equals(BridgeProtocol.text(message, "sessionId"))) {
                        state.sessionId = ""; state.conversationTitle = ""; sessionTitle.setText("新会话"); webEvents.add(webEvent("clear"));
                        CodeGhostToolWindowFactory.sessionTitle(project, state.panelId, PanelLifecycle.title(state)); status.setText("此会话已在其他窗口删除或归档，输入草稿已保留。");
                    }
                }
                case "selectPanel" -> CodeGhostToolWindowFactory.selectPanel(project, BridgeProtocol.text(message, "panelId"), false);
                case "closePanel" -> CodeGhostToolWindowFactory.selectPanel(project, BridgeProtocol.text(message, "panelId"), true);
                case "panelAction" -> { CodeGhostToolWindowFactory.panelAction(project, BridgeProtocol.text(message, "action"), BridgeProtocol.text(message, "panelId"), BridgeProtocol.text(message, "label")); webReply(id, new JsonObject(), ""); }
                case "processes" -> { JsonObject data = new JsonObject(); data.add("items", CodeGhostToolWindowFactory.processes(project)); webReply(id, data, ""); }
                case "stopPanelProcess" -> { CodeGhostToolWindowFactory.stopProcess(project, BridgeProtocol.text(message, "panelId"), BridgeProtocol.text(message, "requestId")); webReply(id, new JsonObject(), ""); }
                case "reference" -> chooseReference();
                case "removeReference" -> { int index = message.get("index").getAsInt(); if (index >= 0 && index < draft.references().size()) { draft.remove(draft.references().get(index)); renderReferences(); } }
                // Allows at most 12 draft attachments. The captured attachment is both added to
                // the draft and entered into the catalog so queued prompts and persistence can
                // resolve it later.
                case "clipboard" -> { if (webAttachments.size() >= 12) throw new IllegalArgumentException("附件最多 12 个"); JsonObject attachment = attachmentStore.capture(message.getAsJsonObject("attachment")); webAttachments.add(attachment); webAttachmentCatalog.put(BridgeProtocol.text(attachment, "path"), attachment); webReply(id, attachment, ""); }
                case "removeAttachment" -> { int index = message.get("index").getAsInt(); if (index >= 0 && index < webAttachments.size()) webAttachments.remove(index); }
                // Accepts only the six known modes, and only while idle; all grants are cleared
                // because they belonged to the previous mode.
                case "permission" -> { String value = BridgeProtocol.text(message, "value"); if (!List.of("confirm-changes", "safe", "ask-all", "read-only", "plan", "fullauto").contains(value) || active != null) throw new IllegalArgumentException("当前无法更改权限"); CodeGhostSettings.getInstance().getState().permissionMode = value; grants.clear(); updateToolLabels(); }
                case "model" -> {
                    if (webQueries.mutating()) throw new IllegalArgumentException("模型设置正在更新，请稍后切换");
                    String provider = BridgeProtocol.text(message, "providerId");
                    String selected = BridgeProtocol.text(message, "model");
                    String revision = BridgeProtocol.text(message, "routeRevision");
                    // The provider must be 1 to 256 letters, digits, underscores or hyphens, the
                    // model at most 256 characters and the revision at most 80. Reasoning is reset
                    // whenever the provider or model actually changes, because its levels depend
                    // on the model.
                    if (!provider.matches("[A-Za-z0-9_-]{1,256}") || selected.isBlank() || selected.length() > 256 || revision.isBlank() || revision.length() > 80) throw new IllegalArgumentException("请选择供应商中的模型");
                    if (!state.providerId.equals(provider) || !state.model.equals(selected)) state.reasoning = "";
                    state.providerId = provider; state.model = selected; state.routeRevision = revision; if (!state.sessionId.isBlank()) CodeGhostProjectState.remember(state, sessionTitle.getText());
                    JsonObject data = new JsonObject(); data.addProperty("providerId", provider); data.addProperty("model", selected); data.addProperty("routeRevision", revision);
                    webReply(id, data, "");
                }
                // Values outside the allowed list, or any value sent during a run, are ignored
                // without a reply.
                case "reasoning" -> { String value = BridgeProtocol.text(message, "value"); if (active == null && List.of("", "inherit", "off", "on", "低", "中", "高", "超高", "最高", "极限").contains(value)) state.reasoning = value; }
                case "agent" -> { if (active == null) setProfile(BridgeProtocol.text(message, "value"), BridgeProtocol.text(message, "name")); }
                // The approval id must match the one currently shown, so a click on an outdated
                // card cannot answer a newer request.
                case "approval" -> { if (!BridgeProtocol.text(message, "approvalId").equals(approvalId)) throw new IllegalArgumentException("审批已失效"); String value = BridgeProtocol.text(message, "value"); if (!List.of("approve", "approve-session", "reject").contains(value)) throw new IllegalArgumentException("审批选择无效"); decide(value); }
                case "history" -> { pending.requireEmptyForHistory(); browser.loadHistory(BridgeProtocol.text(message, "sessionId"), message.has("before") && !message.get("before").isJsonNull() ? message.get("before").getAsInt() : null, true); }
                case "refresh" -> refresh.doClick();
                // Only https and mailto links of at most 4096 characters are opened in the
                // browser.
                case "link" -> { String url = BridgeProtocol.text(message, "url"); if (!url.matches("(?i)^(https://|mailto:).*") || url.length() > 4096) throw new IllegalArgumentException("链接地址不受支持"); BrowserUtil.browse(url); }
                case "inspect" -> inspectWorkbench(message);
                case "settings" -> saveWorkbenchSettings(id, message.getAsJsonObject("data"));
                case "probe" -> probeWorkbench(id, BridgeProtocol.text(message, "kind"), BridgeProtocol.text(message, "path"));
                case "discover" -> discoverRuntime(id, false);
                case "chooseRuntime" -> { VirtualFile file = FileChooser.chooseFile(FileChooserDescriptorFactory.singleFile().withTitle("选择 CodeGhost 程序"), project, null); if (file == null) { webReply(id, null, "已取消选择"); break; } CodeGhostSettings.getInstance().getState().executable = file.getPath(); discoverRuntime(id, false); }
                case "chooseDirectory" -> { VirtualFile file = FileChooser.chooseFile(FileChooserDescriptorFactory.singleDir().withTitle("选择空目录"), project, null); if (file == null) { webReply(id, null, "已取消选择"); break; } JsonObject data = new JsonObject(); data.addProperty("path", file.getPath()); webReply(id, data, ""); }
                case "queueRemove" -> { pending.remove(message.get("index").getAsInt()); renderQueue(); }
                case "queueMove" -> { pending.move(message.get("index").getAsInt(), message.get("direction").getAsInt()); renderQueue(); }
                case "queueEdit" -> editQueued(message.get("index").getAsInt());
                // Steering sends a queued prompt's text into the running process and drops it from
                // the queue. Prompts with references or attachments are refused because only text
                // is passed.
                case "queueSteer" -> { if (active == null) throw new IllegalArgumentException("当前没有运行任务"); int index = message.get("index").getAsInt(); PendingPrompts.Prompt item = pending.items().get(index); if (!item.attachmentPaths().isEmpty() || !item.references().isEmpty()) throw new IllegalArgumentException("带附件的任务请排队执行"); active.steer(item.text()); pending.remove(index); renderQueue(); }
                case "queueStart" -> runNextPrompt();
                // Moves the item to the front. When idle it starts at once. During a run, the user
                // confirms, runQueuedAfterStop is set and the run is stopped, so completed()
                // starts it.
                case "queueSendNow" -> { int index = message.get("index").getAsInt(); if (stopping || index < 0 || index >= pending.items().size()) throw new IllegalArgumentException("队列已变化或正在停止，请稍后重试。"); if (active != null && Messages.showYesNoDialog(project,
                        "停止当前执行后，立即处理这条待执行任务？其余任务继续保留。",
                        "立即执行", Messages.getQuestionIcon()) != Messages.YES) break; pending.moveToFront(index); renderQueue(); if (active == null) { runNextPrompt(); } else { runQueuedAfterStop = true; stop.doClick(); } }
                // The plan id must match the pending plan; it is cleared after one decision so a
                // second one cannot be sent.
                case "planDecision" -> { if (active == null || !pendingPlanId.equals(BridgeProtocol.text(message, "planId")) || pendingPlanId.isBlank()) throw new IllegalArgumentException("计划确认已失效"); active.plan(pendingPlanId, BridgeProtocol.text(message, "decision"), BridgeProtocol.text(message, "note")); pendingPlanId = ""; }
                case "editLast" -> editMessage(lastPrompt, false);
                case "retryLast" -> editMessage(lastPrompt, true);
                case "copy" -> { copyText(BridgeProtocol.text(message, "text")); webReply(id, new JsonObject(), ""); }
                case "export" -> { IdeWorkspaceHost.export(project, BridgeProtocol.text(message, "title"), BridgeProtocol.text(message, "content")); webReply(id, new JsonObject(), ""); }
                case "openFile" -> { IdeWorkspaceHost.openFile(project, BridgeProtocol.text(message, "path"), message.has("line") ? message.get("line").getAsInt() : 1); webReply(id, new JsonObject(), ""); }
                // Becomes a workspace "diff" query for the given run and path; the reply handler
                // opens the result in the IDE diff viewer.
                case "openDiff" -> {
                    JsonObject request = message.deepCopy();
                    request.addProperty("operation", "workspace");
                    JsonObject payload = new JsonObject();
                    payload.addProperty("action", "diff");
                    payload.addProperty("runId", BridgeProtocol.text(message, "runId"));
                    payload.addProperty("path", BridgeProtocol.text(message, "path"));
                    request.add("payload", payload);
                    inspectWorkbench(request);
                }
                default -> throw new IllegalArgumentException("不支持的工作台操作");
            }
        } catch (RuntimeException | IOException error) {
            // Errors without a message get a generic retry text, so the web view always receives
            // some reason.
            webReply(id, null, error.getMessage() == null ? "操作未完成，请重试" : error.getMessage());
        }
    }

    private static JsonObject webEvent(String type) { JsonObject event = new JsonObject(); event.addProperty("type", type); return event; }
    /**
     * Replies to native ids go to the stored callback; their errors are also shown in the status
     * and as a web notice. Replies to web ids become "reply" events delivered on the next
     * flushWorkbench.
     */
    private void webReply(String id, JsonObject data, String error) {
        Consumer<WorkspaceQuery.Reply> callback = nativeReplies.remove(id);
        if (callback != null) {
            if (data == null) { status.setText(error); JsonObject notice = webEvent("notice"); notice.addProperty("kind", "info"); notice.addProperty("message", error); webEvents.add(notice); }
            callback.accept(new WorkspaceQuery.Reply(data, error)); return;
        }
        JsonObject event = webEvent("reply"); event.addProperty("id", id); event.add("data", data); event.addProperty("error", error); webEvents.add(event);
    }

    private void inspectWorkbench(JsonObject query) {
        webQueries.add(query);
        drainWorkbenchQueries();
    }

    /**
     * Runs at most one query at a time. A waiting submission goes first, and discovery must have
     * finished. If a job fails to start, every id attached to it gets the error and the job is
     * marked complete so the next can run.
     */
    private void drainWorkbenchQueries() {
        if (disposed || discovering || webQuery != null || browser.busy()) return;
        if (submission != null) { drainSubmission(); return; }
        if (!runtimeDiscoveryCompleted) { discoverRuntime("", true); return; }
        WorkbenchQueries.Job job = webQueries.next();
        if (job == null) return;
        try { startWorkbenchQuery(job); } catch (RuntimeException error) { for (String id : job.ids()) webReply(id, null, error.getMessage()); webQueries.complete(); }
    }

    /**
     * Validates the job and runs "<executable> ide inspect" with a version-1 request. Setting
     * changes are refused during a run. Session changes other than list, info and preview require
     * an empty queue. Delete, worktree, and review-restore actions need confirmation. On the EDT
     * reply, shared session changes go to other panels, diffs open in the IDE, and the next queued
     * job starts.
     */
    private void startWorkbenchQuery(WorkbenchQueries.Job job) {
        JsonObject query = job.message();
        CodeGhostSettings.Data settings = CodeGhostSettings.getInstance().getState();
        if (active != null && job.mutation()) throw new IllegalArgumentException("任务正在执行，设置草稿已保留，请在结束后重试保存。");
        if (settings.executable.isBlank() || project.getBasePath() == null) throw new IllegalArgumentException("请先打开项目，并在环境设置识别或选择本地 CodeGhost 程序，无需启动PC窗口。");
        String operation = BridgeProtocol.text(query, "operation");
        if (operation.equals("sessions")) pending.requireEmptyForHistory();
        if (!List.of("configuration", "models", "agents", "sessions", "workspace", "sync").contains(operation)) throw new IllegalArgumentException("本地查询范围无效");
        JsonObject payload = query.has("payload") ? query.getAsJsonObject("payload") : new JsonObject();
        String action = BridgeProtocol.text(payload, "action");
        if (action.startsWith("session") && !List.of("sessionList", "sessionInfo", "sessionPreview").contains(action)) pending.requireEmptyForHistory();
        // && binds tighter than ||, so the worktree test excludes only the "worktrees" listing,
        // and review needs confirmation only with a "restore" decision.
        if (action.startsWith("delete") || action.equals("sessionDelete") || action.startsWith("worktree") && !action.equals("worktrees")
                || action.equals("review") && BridgeProtocol.text(payload, "decision").equals("restore")) {
            String prompt = action.equals("review") ? "撤回会还原所选文件，是否继续？"
                    : "删除后无法从列表恢复，是否继续？";
            if (action.equals("worktreeCreate")) prompt = "将在所选空目录创建工作副本和新分支，是否继续？";
            if (action.equals("worktreeRemove")) prompt = "将移除所选工作副本目录，Git分支会保留。是否继续？";
            if (Messages.showYesNoDialog(project, prompt, "确认操作", Messages.getQuestionIcon()) != Messages.YES) throw new IllegalArgumentException("已取消操作");
        }
        JsonObject request = new JsonObject();
        request.addProperty("protocolVersion", 1);
        request.addProperty("workspace", project.getBasePath());
        request.addProperty("operation", operation);
        // Only configuration, workspace and sync operations forward their payload; the others are
        // sent without one.
        if (List.of("configuration", "workspace", "sync").contains(operation) && query.has("payload")) request.add("payload", query.get("payload"));
        webQuery = new WorkspaceQuery(List.of(settings.executable, "ide", "inspect"), request, Duration.ofSeconds(180), reply -> ui(() -> {
            webQuery = null;
            if (reply.success() && List.of("sessionRename", "sessionDelete", "sessionArchive").contains(action)) CodeGhostToolWindowFactory.sessionChanged(project, BridgeProtocol.text(payload, "sessionId"), action.equals("sessionDelete") || action.equals("sessionArchive") && payload.get("archived").getAsBoolean(), BridgeProtocol.text(payload, "title"));
            for (String id : job.ids()) {
                if (action.equals("diff") && reply.success()) {
                    try { IdeWorkspaceHost.showDiff(project, reply.data().getAsJsonObject("file")); webReply(id, new JsonObject(), ""); }
                    catch (IOException error) { webReply(id, null, error.getMessage()); }
                } else webReply(id, reply.data(), reply.success() ? "" : reply.error());
            }
            webQueries.complete(); drainWorkbenchQueries();
        }), inspection);
        webQuery.start();
    }

    /**
     * Replaces the draft with the queued prompt's text, references, attachments, route, reasoning
     * and profile, and removes it from the queue. The web view receives the text as
     * "draftRestored".
     */
    private void editQueued(int index) {
        if (!input.getText().isBlank() && Messages.showYesNoDialog(project, "编辑任务会替换当前草稿，是否继续？", "编辑待执行任务", Messages.getQuestionIcon()) != Messages.YES) return;
        PendingPrompts.Prompt prompt = pending.items().get(index);
        draft.clear(); draft.addAll(prompt.references()); state.model = prompt.model(); state.providerId = prompt.providerId(); state.routeRevision = prompt.routeRevision(); state.reasoning = prompt.reasoning(); profileId = prompt.profileId();
        webAttachments.clear();
        for (String path : prompt.attachmentPaths()) if (webAttachmentCatalog.containsKey(path)) webAttachments.add(webAttachmentCatalog.get(path));
        input.setText(prompt.text()); pending.remove(index); renderReferences(); renderQueue(); JsonObject restored = webEvent("draftRestored"); restored.addProperty("text", prompt.text()); webEvents.add(restored);
    }

    /**
     * Settings that affect how the process runs cannot change during a run or a saving query, and
     * are validated first. Appearance values must be one of the listed themes and languages, a
     * font size from 12 to 22, and an accent of "#" plus six hex digits. For example, "#1A2b3C"
     * passes and "#123" does not. The stored settings are sent back as the reply.
     */
    private void saveWorkbenchSettings(String id, JsonObject value) {
        Gson gson = new Gson();
        CodeGhostSettings.Data incoming = gson.fromJson(value, CodeGhostSettings.Data.class);

        CodeGhostSettings.Data current = CodeGhostSettings.getInstance().getState();
        boolean runtime = !Objects.equals(current.executable, incoming.executable)
                || !Objects.equals(current.nodeExecutable, incoming.nodeExecutable)
                || !Objects.equals(current.proxy, incoming.proxy)
                || !Objects.equals(current.noProxy, incoming.noProxy)
                || !Objects.equals(current.permissionMode, incoming.permissionMode)
                || current.maxMinutes != incoming.maxMinutes;
        if (runtime && (active != null || webQueries.mutating())) throw new IllegalArgumentException("请等待执行结束后保存环境设置");
        if (runtime) WorkbenchEnvironment.validate(incoming);
        if (!List.of("ide", "light", "dark").contains(incoming.theme) || !List.of("zh-CN", "en").contains(incoming.language) || incoming.fontSize < 12 || incoming.fontSize > 22 || !incoming.accent.matches("#[a-fA-F0-9]{6}")) throw new IllegalArgumentException("外观设置无效");
        CodeGhostSettings.getInstance().loadState(incoming);
        webReply(id, gson.toJsonTree(CodeGhostSettings.getInstance().getState()).getAsJsonObject(), "");
    }

    /**
     * The kind and path are checked synchronously so that invalid input becomes an error reply at
     * once; the probe itself runs on a pooled thread and always replies.
     */
    private void probeWorkbench(String id, String kind, String path) {
        if (!List.of("cli", "node").contains(kind) || path.isBlank()) throw new IllegalArgumentException("请选择程序路径");
        CodeGhostSettings.Data data = new CodeGhostSettings.Data();
        data.executable = path;
        WorkbenchEnvironment.validate(data);

        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                String result = WorkbenchEnvironment.probe(path, kind.equals("node"));
                JsonObject reply = new JsonObject();
                reply.addProperty("message", result);
                ui(() -> webReply(id, reply, ""));
            } catch (Exception error) {
                ui(() -> webReply(id, null, "程序检查未完成，请稍后重新识别。"));
            }
        });
    }

    /**
     * Merges overlapping calls: while discovery runs, new callers only add their reply id. It is
     * refused during a run or a saving query, but silently for automatic history-loading calls. On
     * success it stores the found executable and its capabilities and answers every waiting id.
     * Failure still marks discovery complete, so waiting submissions and queries stop starting it
     * again.
     */
    private void discoverRuntime(String replyId, boolean loadHistory) {
        if (discovering) { if (!replyId.isBlank()) discoveryReplies.add(replyId); return; }
        if (active != null || webQueries.mutating()) { if (!loadHistory) webReply(replyId, null, "请等待当前操作结束。"); return; }
        if (!replyId.isBlank()) discoveryReplies.add(replyId);
        discovering = true;
        status.setText("正在识别 CodeGhost…");
        String configured = CodeGhostSettings.getInstance().getState().executable;
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                RuntimeLocator.Runtime runtime = RuntimeLocator.discover(configured);
                ui(() -> {
                    discovering = false; runtimeDiscoveryCompleted = true;
                    CodeGhostSettings.getInstance().getState().executable = runtime.path();
                    // Capability strings reported by the runtime decide whether inspection uses
                    // the stdio channel and whether the web view offers sync and code-workspace
                    // features.
                    inspection.configure(runtime.capabilities().contains("inspection-stdio"));
                    supportsSync = runtime.capabilities().contains("sync");
                    supportsCodeIntelligence = runtime.capabilities().contains("code-workspace");
                    runtimeDescription = runtime.description();
                    status.setText("已连接 " + runtimeDescription);
                    JsonObject data = new JsonObject();
                    data.addProperty("path", runtime.path()); data.addProperty("message", runtimeDescription);
                    for (String reply : discoveryReplies) webReply(reply, data, "");
                    discoveryReplies.clear();
                    if (loadHistory && !state.sessionId.isBlank()) browser.loadHistory(state.sessionId, null, true);
                });
            } catch (Exception error) {
                ui(() -> { discovering = false; runtimeDiscoveryCompleted = true; status.setText("请选择已下载的 CodeGhost 程序，无需打开PC窗口。"); for (String reply : discoveryReplies) webReply(reply, null, "未找到本地核心，请选择已下载的 CodeGhost 程序；无需打开PC窗口。"); discoveryReplies.clear(); });
            }
        });
    }


    /**
     * Runs on every timer tick once the web view is ready. It advances queued queries, sends a
     * snapshot only when its JSON text changed, saves state, and delivers new events, recording
     * each in webReplay for later replays.
     */
    private void flushWorkbench() {
        if (workbench == null || disposed || !webReady) return;
        drainWorkbenchQueries();
        JsonObject snapshot = webEvent("snapshot");
        snapshot.addProperty("workspace", project.getBasePath());
        snapshot.addProperty("title", sessionTitle.getText()); snapshot.addProperty("sessionId", state.sessionId); snapshot.addProperty("pluginVersion", WorkbenchVersion.current()); snapshot.addProperty("nativeTabs", true);
        snapshot.addProperty("supportsSync", supportsSync);
        snapshot.addProperty("supportsCodeIntelligence", supportsCodeIntelligence);
        snapshot.addProperty("draft", input.getText()); snapshot.addProperty("running", active != null);
        snapshot.addProperty("runtime", runtimeDescription); snapshot.addProperty("discovering", discovering);
        snapshot.addProperty("status", status.getText()); snapshot.addProperty("model", state.model); snapshot.addProperty("providerId", state.providerId); snapshot.addProperty("routeRevision", state.routeRevision); snapshot.addProperty("reasoning", state.reasoning);
        snapshot.addProperty("querying", browser.busy() || webQueries.mutating() || discovering);
        snapshot.addProperty("permission", CodeGhostSettings.getInstance().getState().permissionMode);
        Gson gson = new Gson();
        snapshot.add("settings", gson.toJsonTree(CodeGhostSettings.getInstance().getState()));
        snapshot.addProperty("ideDark", !JBColor.isBright());
        snapshot.add("themeColors", WorkbenchTheme.snapshot());
        snapshot.add("panels", CodeGhostToolWindowFactory.panels(project));
        snapshot.add("conversations", CodeGhostToolWindowFactory.conversations(project, state.panelId));
        snapshot.add("references", gson.toJsonTree(draft.references().stream().map(ContextDraft.Reference::label).toList()));
        snapshot.add("queue", gson.toJsonTree(pending.items().stream().map(PendingPrompts.Prompt::text).toList()));
        JsonArray publicAttachments = new JsonArray();
        // Attachment content is removed from the snapshot copies; the web view sees only metadata.
        for (JsonObject attachment : webAttachments) { JsonObject item = attachment.deepCopy(); item.remove("content"); publicAttachments.add(item); }
        snapshot.add("attachments", publicAttachments);
        String json = snapshot.toString();
        if (!json.equals(webSnapshot)) { webSnapshot = json; workbench.emit(snapshot); }
        persistWorkbenchState();
        JsonArray events = new JsonArray();
        synchronized (webEvents) { webEvents.forEach(events::add); webEvents.clear(); }
        if (!events.isEmpty()) {
            for (var event : events) webReplay.remember(event.getAsJsonObject());
            JsonObject delivery = webEvent("events"); delivery.add("events", events); workbench.emit(delivery);
        }
    }

    /**
     * The queue JSON is rewritten only when its revision changes. The attachment catalog is
     * rewritten only when the sorted set of paths in use changes, and without file content. The
     * draft attachment paths and references are written on every call.
     */
    private void persistWorkbenchState() {
        if (!persistenceRestored) return;
        if (savedQueueRevision != pending.revision()) { state.queueJson = WorkbenchPersistence.saveQueue(pending.items()); savedQueueRevision = pending.revision(); }
        Set<String> retained = retainedAttachments();
        JsonArray saved = new JsonArray();
        String paths = String.join("\n", retained.stream().sorted().toList());
        if (!paths.equals(savedAttachmentPaths)) {
            for (String path : retained) if (webAttachmentCatalog.containsKey(path)) {
                JsonObject item = webAttachmentCatalog.get(path).deepCopy(); item.remove("content"); saved.add(item);
            }
            state.attachmentJson = saved.toString(); savedAttachmentPaths = paths;
        }
        state.draftAttachmentsJson = new Gson().toJson(webAttachments.stream().map(item -> BridgeProtocol.text(item, "path")).toList());
        state.referenceJson = new Gson().toJson(draft.references());
    }

    /**
     * Paths still in use, from queued prompts plus the current draft. Persistence saves only
     * these, and dispose() tells the store to keep only these.
     */
    private Set<String> retainedAttachments() {
        Set<String> retained = new HashSet<>();
        for (PendingPrompts.Prompt prompt : pending.items()) retained.addAll(prompt.attachmentPaths());
        for (JsonObject item : webAttachments) retained.add(BridgeProtocol.text(item, "path"));
        return retained;
    }

    /**
     * Asks only when a run or queued work exists, then saves and marks the panel closed with the
     * current time in milliseconds.
     */
    public boolean confirmClose() {
        if (active != null || !pending.items().isEmpty()) {
            if (Messages.showYesNoDialog(project,
                    "关闭面板将停止当前执行，草稿和待执行任务会保留，是否继续？",
                    "关闭会话面板", Messages.getQuestionIcon()) != Messages.YES) return false;
        }
        persistWorkbenchState(); state.panelOpen = false; state.closedAt = System.currentTimeMillis(); return true;
    }

    public boolean isRunning() { return active != null; }

    public void prepareConversationSwitch() {
        // Throws instead of returning false, so the caller can show the reason; state is saved
        // before the switch.
        if (active != null || discovering || webQueries.mutating()) throw new IllegalArgumentException("当前操作结束后可切换对话；可新建一级标签并行处理。");
        persistWorkbenchState();
    }


    /**
     * Saves first so PanelLifecycle.empty judges the latest draft and queue.
     */
    public boolean isEmptyPanel() { persistWorkbenchState(); return active == null && PanelLifecycle.empty(state); }

    public void renamePanel(String title) { state.conversationTitle = title; }

    /**
     * A conversation without a session can only be renamed, and only at the tab level. Otherwise
     * the current title and revision are fetched first. The update is sent only if the panel still
     * shows the same session and the rename dialog was not cancelled, carrying the fetched
     * revision.
     */
    public void manageSession(String action) {
        if (active != null) throw new IllegalArgumentException("请在本轮结束后管理会话。");
        if (state.sessionId.isBlank()) {
            if (!action.equals("sessionRename")) throw new IllegalArgumentException("当前是新对话，没有需要删除的历史。");
            String title = Messages.showInputDialog(project, "对话名称", "重命名标签", null, PanelLifecycle.title(state), null); if (title != null) CodeGhostToolWindowFactory.panelAction(project, "rename", state.panelId, title); return;
        }
        String sessionId = state.sessionId;
        JsonObject info = new JsonObject(); info.addProperty("action", "sessionInfo"); info.addProperty("sessionId", sessionId);
        inspectNative(info, reply -> {
            if (!reply.success() || !state.sessionId.equals(sessionId)) return;
            String title = action.equals("sessionRename")
                    ? Messages.showInputDialog(project, "对话名称", "重命名对话", null, BridgeProtocol.text(reply.data(), "title"), null) : "";
            if (title == null) return;
            JsonObject update = new JsonObject(); update.addProperty("action", action); update.addProperty("sessionId", sessionId); update.addProperty("revision", BridgeProtocol.text(reply.data(), "revision")); update.addProperty("title", title);
            inspectNative(update, updateReply -> { if (updateReply.success()) status.setText(action.equals("sessionDelete") ? "已删除共享对话" : "对话名称已同步"); });
        });
    }

    /**
     * Sends a panel-owned query through the same one-at-a-time queue as web queries, under a
     * unique "native-" id. A failure while queueing reaches the callback through webReply.
     */
    private void inspectNative(JsonObject query, Consumer<WorkspaceQuery.Reply> callback) {
        String id = "native-" + UUID.randomUUID();
        nativeReplies.put(id, callback);
        JsonObject message = new JsonObject(); message.addProperty("id", id); message.addProperty("operation", "workspace"); message.add("payload", query);
        try { inspectWorkbench(message); } catch (RuntimeException error) { webReply(id, null, error.getMessage()); }
    }

    /**
     * A deleted session resets this panel to a new conversation. A rename only updates the title,
     * and a blank title is ignored.
     */
    public void sharedSessionChanged(String sessionId, boolean deleted, String title) {
        if (!state.sessionId.equals(sessionId)) return;
        if (deleted) { state.sessionId = ""; state.conversationTitle = ""; sessionTitle.setText(PanelLifecycle.title(state)); transcript.clear(); webEvents.add(webEvent("clear")); historyBefore = null; }
        else if (!title.isBlank()) { state.conversationTitle = title; sessionTitle.setText(title); }
        CodeGhostToolWindowFactory.sessionTitle(project, state.panelId, sessionTitle.getText());
    }

    public String sessionId() {
        return state.sessionId;
    }

    /**
     * Copies only the model route and reasoning, so a new panel runs with the same provider, model
     * and reasoning.
     */
    public void copyRoute(CodeGhostProjectState.Data target) {
        target.providerId = state.providerId; target.model = state.model; target.routeRevision = state.routeRevision; target.reasoning = state.reasoning;
    }

    public void prepareBranch(boolean retry, boolean reattach) {
        // Reattach wins over retry: a branch that needs its attachments re-added is never resent
        // automatically.
        retryBranch = retry && !reattach; reattachBranch = reattach;
    }

    public JsonObject processSnapshot() {
        return active == null ? null : active.processSnapshot();
    }

    public void stopProcess(String requestId) {
        // The request id must match the running process, so a stale stop request from another
        // window cannot stop a newer run.
        if (active == null || !BridgeProtocol.text(active.processSnapshot(), "requestId").equals(requestId)) {
            throw new IllegalArgumentException("此任务已结束或发生变化，未停止其他任务。");
        }
        if (Messages.showYesNoDialog(project,
                "停止此窗口的当前任务及其托管进程？草稿和待执行任务继续保留。",
                "停止任务", Messages.getQuestionIcon()) == Messages.YES) stop.doClick();
    }

    /**
     * Saves state first, while everything is still intact, then sets disposed so deferred
     * callbacks do nothing. It then stops the timer, closes the browser, the inspection
     * connection, the queries and any process. The attachment store keeps only paths still used by
     * the queue or the draft.
     */
    @Override public void dispose() {
        persistWorkbenchState();
        disposed = true;
        grants.clear(); timer.stop(); browser.close(); inspection.close(); webQueries.clear(); if (active != null) { active.cancel(); active = null; } if (webQuery != null) { webQuery.close(); webQuery = null; } if (workbench != null) Disposer.dispose(workbench);
        if (attachmentStore != null) {
            try { attachmentStore.retain(retainedAttachments()); } catch (IOException cause) { Logger.getInstance(CodeGhostPanel.class).warn("临时附件清理未完成", cause); }
        }
        if (project.getUserData(KEY) == this) project.putUserData(KEY, null);
    }

    /**
     * For whole files and directories, selection is null and both line numbers are 0.
     */
    private record ReferenceSource(Path path, boolean directory, String selection, int firstLine, int lastLine) { }

    /**
     * deadline is a System.nanoTime value, compared directly in drainSubmission.
     */
    private record PendingSubmission(String id, String text, long deadline) { }
}
