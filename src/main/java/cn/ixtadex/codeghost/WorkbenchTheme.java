/*
 * Builds the colour set sent to the workbench page from the current IDE look, taking each value
 * from the Swing defaults and falling back to a fixed light or dark colour.
 */
package cn.ixtadex.codeghost;

import com.google.gson.JsonObject;
import com.intellij.ui.JBColor;

import java.awt.Color;

import javax.swing.UIManager;

public final class WorkbenchTheme {
    private WorkbenchTheme() {
    }

    public static JsonObject snapshot() {
        return snapshot(!JBColor.isBright());
    }

    /**
     * The dark argument chooses only the fallbacks; the public form derives it from whether the
     * IDE theme is bright.
     */
    static JsonObject snapshot(boolean dark) {
        JsonObject theme = new JsonObject();
        // One fallback serves the panel, editor and input backgrounds.
        Color background = new Color(dark ? 0x2b2d30 : 0xf5f6f8);
        add(theme, "background", "Panel.background", background);
        add(theme, "editorBackground", "EditorPane.background", background);
        add(theme, "foreground", "Label.foreground", new Color(dark ? 0xdfe1e5 : 0x252830));
        add(theme, "muted", "Label.disabledForeground", new Color(dark ? 0x9da0a8 : 0x6b707a));
        add(theme, "border", "Component.borderColor", new Color(dark ? 0x414348 : 0xd9dadd));
        add(theme, "inputBackground", "TextField.background", background);
        add(theme, "selection", "List.selectionBackground", new Color(dark ? 0x354763 : 0xd4e2f8));
        add(theme, "accent", "Component.focusColor", new Color(dark ? 0x6b9bfa : 0x3574f0));
        return theme;
    }

    private static void add(JsonObject theme, String name, String key, Color fallback) {
        Color color = UIManager.getColor(key);
        if (color == null) color = fallback;
        // Colours become lowercase #rrggbb with alpha dropped, so red 255, green 0, blue 10 gives
        // #ff000a.
        theme.addProperty(name, String.format("#%02x%02x%02x",
                color.getRed(), color.getGreen(), color.getBlue()));
    }
}
