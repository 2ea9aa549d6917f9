/*
 * Stand-in for the IntelliJ Platform: a colour scheme with no token colours (code shows as plain text).
 */
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;

public final class EditorColorsScheme {
    EditorColorsScheme() {}
    public TextAttributes getAttributes(TextAttributesKey key) { return null; }
}
