/*
 * Stand-in for the IntelliJ Platform: configures a list chooser popup (title, renderer, callback).
 */
package com.intellij.openapi.ui.popup;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Copies the items on creation, so later edits to the caller's list never reach the popup.
 */
public final class PopupChooserBuilder<T> {
    private final List<? extends T> items;
    private String title = "";
    private ListCellRenderer<? super T> renderer;
    private Consumer<? super T> chosen = item -> {};

    PopupChooserBuilder(List<? extends T> items) { this.items = List.copyOf(items); }

    public PopupChooserBuilder<T> setTitle(String title) { this.title = title; return this; }
    public PopupChooserBuilder<T> setRenderer(ListCellRenderer<? super T> renderer) { this.renderer = renderer; return this; }
    public PopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) { this.chosen = callback; return this; }

    public JBPopup createPopup() {
        JList<T> list = new JList<>(new java.util.Vector<T>(items));
        if (renderer != null) list.setCellRenderer(renderer);
        return new JBPopup(title, items, list, index -> chosen.accept(items.get(index)));
    }
}
