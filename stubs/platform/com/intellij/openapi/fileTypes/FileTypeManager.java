/*
 * Stand-in for the IntelliJ Platform: one file type per extension ("JAVA", "MD"...), or PLAIN_TEXT
 * for a name without one; every type draws the same small page icon.
 */
package com.intellij.openapi.fileTypes;

import java.awt.*;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;

/**
 * Every extension, registered or not, gets a type named by its upper-cased text, and all types
 * share one page icon; the IntelliJ Platform maps an unregistered extension to its unknown file
 * type instead.
 */
public final class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();
    private static final Icon PAGE = new Icon() {
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(new Color(0x7f8a96)); g.drawRect(x + 3, y + 1, 9, 13); g.drawLine(x + 5, y + 5, x + 10, y + 5); g.drawLine(x + 5, y + 8, x + 10, y + 8);
        }
        @Override public int getIconWidth() { return 16; }
        @Override public int getIconHeight() { return 16; }
    };
    private record Type(String getName, Icon getIcon) implements FileType {}
    private final Map<String, FileType> types = new ConcurrentHashMap<>();
    private FileTypeManager() {}

    public static FileTypeManager getInstance() { return INSTANCE; }

    public FileType getFileTypeByExtension(String extension) {
        String name = extension == null || extension.isBlank() ? "PLAIN_TEXT" : extension.toUpperCase(Locale.ROOT);
        return types.computeIfAbsent(name, key -> new Type(key, PAGE));
    }

    public FileType getFileTypeByFileName(String fileName) {
        String name = fileName.substring(fileName.replace('\\', '/').lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return getFileTypeByExtension(dot <= 0 ? "" : name.substring(dot + 1));
    }
}
