/*
 * Stand-in for the IntelliJ Platform: one side of a diff (its text).
 */
package com.intellij.diff.contents;

public final class DiffContent {
    private final String text;
    public DiffContent(String text) { this.text = text; }
    public String getText() { return text; }
}
