/*
 * Stand-in for the IntelliJ Platform: the IDE frame and the program's start. It opens the folder
 * given on the command line as a project and shows its files, the plain editor and the plug-in's
 * tool windows, with the registered editor and tab actions in the right-click menus.
 */
package com.intellij.standin;

import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.*;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.impl.content.ContentTabLabel;
import com.intellij.openapi.wm.impl.content.ToolWindowContentUi;

import java.awt.*;
import java.awt.event.*;
import java.io.IOException;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.*;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.*;

public final class IdeFrame {
    /**
     * These folders are skipped by name at any depth below the root, whereas the platform's
     * project view decides by its own exclusion and ignore settings.
     */
    private static final Set<String> HIDDEN = Set.of(".git", ".idea", ".codeghost", "node_modules", "target", "build", "out");
    private static volatile boolean exiting;
    private final Project project;
    private final Path base;
    private final JFrame frame;
    private final DefaultListModel<Path> files = new DefaultListModel<>();
    private final JPanel editorArea = new JPanel(new BorderLayout());
    private final JLabel editorTitle = new JLabel(" ");

    public static void main(String[] args) {
        if (args.length != 1) { System.err.println("用法：idea <项目文件夹>"); System.exit(2); }
        Path folder = Path.of(args[0]).toAbsolutePath();
        if (!Files.isDirectory(folder)) { System.err.println("不是文件夹：" + folder); System.exit(2); }
        Project project = StandInHost.openProject(folder);
        // Ended from outside (e.g. SIGTERM): still dispose and save, unless exit() already did.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { if (!exiting) StandInHost.shutdown(); }, "stand-in shutdown"));
        SwingUtilities.invokeLater(() -> new IdeFrame(project).frame.setVisible(true));
    }

    private IdeFrame(Project project) {
        this.project = project;
        base = Path.of(project.getBasePath());
        frame = new JFrame(project.getName() + " — CodeGhost 替身 IDE");
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { exit(); }
            @Override public void windowActivated(WindowEvent e) { refreshFiles(); }
        });
        frame.setJMenuBar(menuBar());

        JList<Path> list = new JList<>(files);
        var plain = new DefaultListCellRenderer();
        list.setCellRenderer((l, path, index, selected, focus) -> plain.getListCellRendererComponent(l, base.relativize(path).toString(), index, selected, focus));
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                VirtualFile file = e.getClickCount() == 2 && list.getSelectedValue() != null ? LocalFileSystem.getInstance().refreshAndFindFileByNioFile(list.getSelectedValue()) : null;
                if (file != null) new OpenFileDescriptor(project, file, 0, 0).navigate(true);
            }
        });
        refreshFiles();

        editorTitle.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        editorArea.add(editorTitle, BorderLayout.NORTH);
        editorArea.add(new JLabel("双击左侧文件，在编辑器中打开", SwingConstants.CENTER), BorderLayout.CENTER);
        project.getMessageBus().connect(project).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
            @Override public void selectionChanged(FileEditorManagerEvent event) { showEditor(); }
        });

        JSplitPane left = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), editorArea);
        left.setDividerLocation(230);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, toolWindows());
        main.setResizeWeight(0.5);
        frame.getContentPane().add(main);
        frame.setSize(1440, 880);
        frame.setLocationRelativeTo(null);
        main.setDividerLocation(760);
    }

    private JMenuBar menuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("文件");
        item(file, "打开文件…", () -> { AnAction open = ActionManager.getInstance().getAction("OpenFile"); if (open != null) ActionManager.getInstance().tryToExecute(open, null, frame.getRootPane(), "MainMenu", true); });
        item(file, "全部保存", () -> FileDocumentManager.getInstance().saveAllDocuments());
        item(file, "退出", this::exit);
        bar.add(file);
        JMenu settings = new JMenu("设置");
        // Each registered configurable gets its own menu item and dialog, whereas the platform
        // gathers all settings pages in a single Settings dialog.
        StandInHost.configurables().forEach((className, name) -> item(settings, (name.isBlank() ? className : name) + "…", () -> {
            try { ShowSettingsUtil.getInstance().showSettingsDialog(project, Class.forName(className).asSubclass(Configurable.class)); }
            catch (ClassNotFoundException e) { Logger.getInstance(IdeFrame.class).warn("no settings class " + className, e); }
        }));
        bar.add(settings);
        return bar;
    }

    private static void item(JMenu menu, String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(e -> action.run());
        menu.add(item);
    }

    /** The project's tool windows (tabbed by id when there are several), each with its tab menu. */
    private Component toolWindows() {
        var manager = ToolWindowManager.getInstance(project);
        List<ToolWindow> windows = manager.getToolWindowIds().stream().map(manager::getToolWindow).toList();
        windows.forEach(this::installTabMenu);
        if (windows.size() == 1) return windows.getFirst().getComponent();
        JTabbedPane byId = new JTabbedPane();
        windows.forEach(window -> byId.addTab(window.getId(), window.getComponent()));
        return byId;
    }

    private void installTabMenu(ToolWindow window) {
        JTabbedPane tabs = (JTabbedPane) window.getContentManager().getComponent();
        popupOn(tabs, e -> {
            int index = tabs.indexAtLocation(e.getX(), e.getY());
            var contents = window.getContentManager().getContents();
            if (index < 0 || index >= contents.length) return;
            ContentTabLabel label = findLabel(tabs.getTabComponentAt(index));
            showMenu("ToolWindowContextMenu", Map.of(PlatformDataKeys.TOOL_WINDOW, window,
                    ToolWindowContentUi.SELECTED_CONTENT_TAB_LABEL, label != null ? label : new ContentTabLabel(contents[index])), e);
        });
    }

    private static void popupOn(Component component, java.util.function.Consumer<MouseEvent> show) {
        component.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { if (e.isPopupTrigger()) show.accept(e); }
            @Override public void mouseReleased(MouseEvent e) { if (e.isPopupTrigger()) show.accept(e); }
        });
    }

    private static ContentTabLabel findLabel(Component component) {
        if (component instanceof ContentTabLabel label) return label;
        if (component instanceof Container container) for (Component child : container.getComponents())
            if (findLabel(child) instanceof ContentTabLabel label) return label;
        return null;
    }

    private void showEditor() {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor == null) return;
        JTextArea area = editor.getContentComponent();
        if (area.getClientProperty(IdeFrame.class) == null) {
            area.putClientProperty(IdeFrame.class, Boolean.TRUE);
            popupOn(area, e -> showMenu("EditorPopupMenu", Map.of(CommonDataKeys.EDITOR, editor), e));
        }
        VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        editorTitle.setText(file == null ? " " : base.relativize(file.toNioPath()).toString());
        editorArea.removeAll();
        editorArea.add(editorTitle, BorderLayout.NORTH);
        editorArea.add(new JScrollPane(area), BorderLayout.CENTER);
        editorArea.revalidate();
        editorArea.repaint();
    }

    /** A popup with the registered group's visible actions (child groups expanded in place). */
    private void showMenu(String groupId, Map<? extends DataKey<?>, ?> data, MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();
        AnAction group = ActionManager.getInstance().getAction(groupId);
        if (group != null) fill(menu, group, data, true);
        if (menu.getComponentCount() == 0) { JMenuItem none = new JMenuItem("（没有可用的操作）"); none.setEnabled(false); menu.add(none); }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    private void fill(JPopupMenu menu, AnAction action, Map<? extends DataKey<?>, ?> data, boolean root) {
        AnActionEvent event = AnActionEvent.createEvent(action, project, data);
        if (!root && !update(action, event)) return;
        // Every child group is expanded in place, even one marked as a popup, which the platform
        // shows as a submenu; items carry text only, with no icons.
        if (action instanceof ActionGroup group) { for (AnAction child : group.getChildren(event)) fill(menu, child, data, false); return; }
        JMenuItem item = new JMenuItem(event.getPresentation().getText());
        item.setEnabled(event.getPresentation().isEnabled());
        item.addActionListener(a -> action.actionPerformed(event));
        menu.add(item);
    }

    /** Runs update on the thread the action asks for; true when the action is visible. */
    private static boolean update(AnAction action, AnActionEvent event) {
        try {
            if (action.getActionUpdateThread() == ActionUpdateThread.BGT)
                ApplicationManager.getApplication().executeOnPooledThread(() -> action.update(event)).get(2, TimeUnit.SECONDS);
            else action.update(event);
            return event.getPresentation().isVisible();
        } catch (Exception e) {
            Logger.getInstance(IdeFrame.class).warn("update failed", e);
            return false;
        }
    }

    /** Lists the project's files (up to 5000), leaving out VCS, IDE and build folders. */
    private void refreshFiles() {
        List<Path> found = new ArrayList<>();
        try {
            Files.walkFileTree(base, new SimpleFileVisitor<>() {
                @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) {
                    return !dir.equals(base) && HIDDEN.contains(dir.getFileName().toString()) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                    found.add(file);
                    // The listing stops at 5000 files, so files later in the walk never appear;
                    // the platform's project view has no such limit.
                    return found.size() < 5000 ? FileVisitResult.CONTINUE : FileVisitResult.TERMINATE;
                }
                @Override public FileVisitResult visitFileFailed(Path file, IOException e) { return FileVisitResult.CONTINUE; }
            });
        } catch (IOException ignored) { }
        found.sort(Comparator.comparing(path -> base.relativize(path).toString()));
        if (!found.equals(Collections.list(files.elements()))) { files.clear(); files.addAll(found); }
    }

    private void exit() {
        exiting = true;
        try { StandInHost.shutdown(); } catch (RuntimeException e) { Logger.getInstance(IdeFrame.class).warn("shutdown failed", e); }
        frame.dispose();
        System.exit(0);
    }
}
