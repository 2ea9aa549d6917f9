/*
 * Stand-in for the IntelliJ Platform: the selected editor changed from one file to another.
 */
package com.intellij.openapi.fileEditor;

import java.util.EventObject;

public final class FileEditorManagerEvent extends EventObject {
    FileEditorManagerEvent(FileEditorManager source) { super(source); }
}
