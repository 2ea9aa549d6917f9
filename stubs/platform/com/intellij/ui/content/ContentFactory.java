/*
 * Stand-in for the IntelliJ Platform: creates tool window tabs.
 */
package com.intellij.ui.content;

import javax.swing.JComponent;

public final class ContentFactory {
    private static final ContentFactory INSTANCE = new ContentFactory();
    private ContentFactory() {}
    public static ContentFactory getInstance() { return INSTANCE; }
    public Content createContent(JComponent component, String displayName, boolean isLockable) { return new Content(component, displayName); }
}
