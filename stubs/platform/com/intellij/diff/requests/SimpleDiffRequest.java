/*
 * Stand-in for the IntelliJ Platform: a two-sided diff with a title and a title per side.
 */
package com.intellij.diff.requests;

import com.intellij.diff.contents.DiffContent;

import java.util.List;

public final class SimpleDiffRequest {
    private final String title;
    private final List<DiffContent> contents;
    private final List<String> titles;
    public SimpleDiffRequest(String title, DiffContent content1, DiffContent content2, String title1, String title2) {
        this.title = title; contents = List.of(content1, content2); titles = List.of(title1, title2);
    }
    public String getTitle() { return title; }
    public List<DiffContent> getContents() { return contents; }
    public List<String> getContentTitles() { return titles; }
}
