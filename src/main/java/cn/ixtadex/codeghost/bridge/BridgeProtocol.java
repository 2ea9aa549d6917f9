/*
 * Line-framed JSON shared by the agent run and the workspace queries: one JSON object a line,
 * UTF-8. readFrame reads one line with a size bound, parse turns it into an object, and text reads
 * a string field that callers use without null checks.
 */
package cn.ixtadex.codeghost.bridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;

/** 行分隔 JSON 帧的读取与字段取值。 */
public final class BridgeProtocol {
    /** A frame may carry attachment previews and long texts, but never more than 16 MiB of chars. */
    public static final int MAX_FRAME_CHARS = 16 * 1024 * 1024;

    private BridgeProtocol() {}

    /**
     * Gives the key's value as text, or "" when the key is absent, JSON null, an object or an
     * array, so a missing field compares like an empty one.
     */
    public static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * Reads one frame without its line ending; null at end of stream. A line over the bound
     * throws IOException rather than being cut, and a last line without a newline still counts.
     */
    public static String readFrame(BufferedReader reader) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n') break;
            if (line.length() >= MAX_FRAME_CHARS) throw new IOException("运行时帧过大");
            line.append((char) c);
        }
        if (c == -1 && line.isEmpty()) return null;
        if (!line.isEmpty() && line.charAt(line.length() - 1) == '\r') line.setLength(line.length() - 1);
        return line.toString();
    }

    /** Parses a frame that must be one JSON object; anything else throws IllegalArgumentException. */
    public static JsonObject parse(String line) {
        JsonElement element;
        try {
            element = JsonParser.parseString(line);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("运行时帧不是有效 JSON", e);
        }
        if (!element.isJsonObject()) throw new IllegalArgumentException("运行时帧不是 JSON 对象");
        return element.getAsJsonObject();
    }
}
