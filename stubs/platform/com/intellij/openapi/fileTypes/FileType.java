/*
 * Stand-in for the IntelliJ Platform: the kind of a file, named after its extension.
 */
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public interface FileType {
    String getName();
    Icon getIcon();
}
