/*
 * Stand-in for the IntelliJ Platform: builds list choosers shown as popups.
 */
package com.intellij.openapi.ui.popup;

import java.util.List;

public final class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();
    private JBPopupFactory() {}
    public static JBPopupFactory getInstance() { return INSTANCE; }
    public <T> PopupChooserBuilder<T> createPopupChooserBuilder(List<? extends T> items) { return new PopupChooserBuilder<>(items); }
}
