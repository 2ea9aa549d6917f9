/*
 * Stand-in for the IntelliJ Platform: a tab was removed or selected, or is about to be
 * removed (consume vetoes the removal).
 */
package com.intellij.ui.content;

import java.util.EventObject;

public final class ContentManagerEvent extends EventObject {
    private final transient Content content;
    private boolean consumed;

    ContentManagerEvent(Object source, Content content) { super(source); this.content = content; }

    public Content getContent() { return content; }
    public void consume() { consumed = true; }
    boolean isConsumed() { return consumed; }
}
