/*
 * Stand-in for the IntelliJ Platform: the colours of a highlighting style.
 */
package com.intellij.openapi.editor.markup;

import java.awt.Color;

public final class TextAttributes {
    private final Color foreground;
    public TextAttributes(Color foreground) { this.foreground = foreground; }
    public Color getForegroundColor() { return foreground; }
}
