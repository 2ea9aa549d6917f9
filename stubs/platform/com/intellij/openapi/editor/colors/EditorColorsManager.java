/*
 * Stand-in for the IntelliJ Platform: gives the global colour scheme.
 */
package com.intellij.openapi.editor.colors;

public final class EditorColorsManager {
    private static final EditorColorsManager INSTANCE = new EditorColorsManager();
    private final EditorColorsScheme scheme = new EditorColorsScheme();
    private EditorColorsManager() {}
    public static EditorColorsManager getInstance() { return INSTANCE; }
    public EditorColorsScheme getGlobalScheme() { return scheme; }
}
