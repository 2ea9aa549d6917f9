/*
 * Stand-in for the IntelliJ Platform: the name of a highlighting style.
 */
package com.intellij.openapi.editor.colors;

public final class TextAttributesKey {
    private TextAttributesKey() {}
}
