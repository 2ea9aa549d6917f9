/*
 * Reads the plugin version once, when the class loads, from the first version element in the
 * plugin descriptor, and returns that value from then on.
 */
package cn.ixtadex.codeghost;

import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WorkbenchVersion {
    private static final String VERSION = load();

    private WorkbenchVersion() {
    }

    public static String current() {
        return VERSION;
    }

    private static String load() {
        try (InputStream input = WorkbenchVersion.class.getResourceAsStream("/META-INF/plugin.xml")) {
            if (input == null) return "unknown";
            // The value must be 1 to 80 characters with no '<'; a missing resource, no match or a
            // read failure all give unknown.
            Matcher matcher = Pattern.compile("<version>([^<]{1,80})</version>")
                    .matcher(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            return matcher.find() ? matcher.group(1) : "unknown";
        } catch (IOException ex) {
            Logger.getInstance(WorkbenchVersion.class).warn("插件版本读取失败", ex);
            return "unknown";
        }
    }
}
