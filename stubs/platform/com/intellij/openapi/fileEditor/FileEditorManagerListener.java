/*
 * Stand-in for the IntelliJ Platform: the project message-bus topic for editor selection changes.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.util.messages.Topic;

public interface FileEditorManagerListener {
    Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER = new Topic<>("file editor manager", FileEditorManagerListener.class);
    default void selectionChanged(FileEditorManagerEvent event) {}
}
