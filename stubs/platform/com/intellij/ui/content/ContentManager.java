/*
 * Stand-in for the IntelliJ Platform: a tool window's tabs, shown in a JTabbedPane whose tabs carry
 * a ContentTabLabel and a close button. removeContent asks the listeners first (a consumed query
 * keeps the tab), then removes, moves the selection, reports contentRemoved and, with dispose,
 * disposes the tab's disposer. Disposing the manager disposes every tab without asking.
 */
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.wm.impl.content.ContentTabLabel;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.*;

public final class ContentManager implements Disposable {
    private final List<Content> contents = new ArrayList<>();
    private final List<ContentManagerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Tabs sit in a plain Swing JTabbedPane with a small panel per tab, whereas the platform draws
     * tool window tabs through its own content UI.
     */
    private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
    private Content selected;
    private boolean syncing;

    public ContentManager() {
        tabs.addChangeListener(event -> {
            int index = tabs.getSelectedIndex();
            if (!syncing && index >= 0 && index < contents.size()) setSelectedContent(contents.get(index));
        });
    }

    /** The tabbed pane that shows the tabs. */
    public JComponent getComponent() { return tabs; }

    public void addContentManagerListener(ContentManagerListener listener) { listeners.add(listener); }
    public Content getSelectedContent() { return selected; }
    public Content[] getContents() { return contents.toArray(new Content[0]); }
    public int getContentCount() { return contents.size(); }
    public boolean isEmpty() { return contents.isEmpty(); }
    public int getIndexOfContent(Content content) { return contents.indexOf(content); }

    public void addContent(Content content) { addContent(content, contents.size()); }

    public void addContent(Content content, int index) {
        if (contents.contains(content)) return;
        int at = Math.max(0, Math.min(index, contents.size()));
        contents.add(at, content);
        content.setManager(this);
        sync(() -> {
            tabs.insertTab(content.getDisplayName(), null, content.getComponent(), null, at);
            tabs.setTabComponentAt(at, tab(content));
        });
        if (selected == null) setSelectedContent(content);
        else sync(() -> tabs.setSelectedIndex(contents.indexOf(selected)));
    }

    public void setSelectedContent(Content content) {
        int index = contents.indexOf(content);
        if (index < 0 || content == selected) return;
        selected = content;
        sync(() -> tabs.setSelectedIndex(index));
        var event = new ContentManagerEvent(this, content);
        // Listeners hear one selectionChanged event, for the newly selected tab only, whereas the
        // platform also reports the tab that loses the selection.
        for (var listener : listeners) listener.selectionChanged(event);
    }

    /** False when a listener consumed the remove query or the tab is not here. */
    public boolean removeContent(Content content, boolean dispose) {
        int index = contents.indexOf(content);
        if (index < 0) return false;
        var query = new ContentManagerEvent(this, content);
        for (var listener : listeners) { listener.contentRemoveQuery(query); if (query.isConsumed()) return false; }
        index = contents.indexOf(content);
        if (index < 0) return false;
        contents.remove(index);
        content.setManager(null);
        int removed = index;
        sync(() -> tabs.removeTabAt(removed));
        if (content == selected) {
            selected = null;
            if (!contents.isEmpty()) setSelectedContent(contents.get(Math.max(0, index - 1)));
            else for (var listener : listeners) listener.selectionChanged(new ContentManagerEvent(this, content));
        }
        var event = new ContentManagerEvent(this, content);
        for (var listener : listeners) listener.contentRemoved(event);
        if (dispose) content.release();
        return true;
    }

    @Override public void dispose() {
        var all = new ArrayList<>(contents);
        contents.clear(); selected = null;
        sync(tabs::removeAll);
        for (var content : all) { content.setManager(null); content.release(); }
    }

    void refresh(Content content) {
        int index = contents.indexOf(content);
        if (index < 0) return;
        sync(() -> {
            if (tabs.getComponentAt(index) != content.getComponent()) tabs.setComponentAt(index, content.getComponent());
            tabs.setTitleAt(index, content.getDisplayName());
            tabs.setTabComponentAt(index, tab(content));
            if (content == selected) tabs.setSelectedIndex(index);
        });
    }

    private JPanel tab(Content content) {
        JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        tab.setOpaque(false);
        tab.add(new ContentTabLabel(content));
        if (content.isCloseable()) {
            JButton close = new JButton("×");
            close.setMargin(new Insets(0, 2, 0, 2));
            close.setBorderPainted(false); close.setContentAreaFilled(false); close.setFocusable(false);
            close.setToolTipText("关闭标签页");
            close.addActionListener(event -> removeContent(content, true));
            tab.add(close);
        }
        return tab;
    }

    private void sync(Runnable change) {
        boolean was = syncing;
        syncing = true;
        try { change.run(); } finally { syncing = was; }
    }
}
