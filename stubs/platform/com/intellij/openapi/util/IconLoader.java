/*
 * Stand-in for the IntelliJ Platform: loads an SVG icon resource with jsvg as a 16x16 icon
 * (currentColor drawn mid-grey); a missing or broken resource gives a small placeholder icon.
 */
package com.intellij.openapi.util;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.*;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;

/**
 * Every icon paints into a 16x16 box whatever size its SVG declares, with currentColor fixed to
 * one grey, whereas the IntelliJ Platform sizes an icon from its SVG; icons are cached for each
 * class and path.
 */
public final class IconLoader {
    private IconLoader() {}
    private static final Map<String, Icon> CACHE = new ConcurrentHashMap<>();

    public static Icon getIcon(String path, Class<?> aClass) {
        return CACHE.computeIfAbsent(aClass.getName() + ":" + path, key -> load(path, aClass));
    }

    private static Icon load(String path, Class<?> aClass) {
        URL url = aClass.getResource(path);
        if (url == null) return new SvgIcon(null);
        try (InputStream in = url.openStream()) {
            String svg = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("currentColor", "#7f8a96");
            SVGDocument document = new SVGLoader().load(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)), url.toURI(), LoaderContext.createDefault());
            return new SvgIcon(document);
        } catch (Exception e) {
            return new SvgIcon(null);
        }
    }

    /** A null document paints the placeholder: a small dashed square. */
    private record SvgIcon(SVGDocument document) implements Icon {
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                if (document != null) { document.render(c, g2, new ViewBox(x, y, 16, 16)); return; }
                g2.setColor(new Color(0x7f8a96));
                g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[]{2f, 2f}, 0f));
                g2.drawRect(x + 3, y + 3, 10, 10);
            } finally { g2.dispose(); }
        }
        @Override public int getIconWidth() { return 16; }
        @Override public int getIconHeight() { return 16; }
    }
}
