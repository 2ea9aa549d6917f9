/*
 * Stand-in for the IntelliJ Platform: the label of one tool window tab; the frame hands it to tab
 * actions as SELECTED_CONTENT_TAB_LABEL (tests may create one for a Content).
 */
package com.intellij.openapi.wm.impl.content;

import com.intellij.ui.content.Content;

public class ContentTabLabel extends BaseLabel {
    private final Content content;
    public ContentTabLabel(Content content) { super(content.getDisplayName()); this.content = content; }
    public Content getContent() { return content; }
}
