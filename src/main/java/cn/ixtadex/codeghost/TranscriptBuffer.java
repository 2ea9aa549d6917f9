/*
 * Holds only the latest 200,000 characters of transcript text and counts how many older characters
 * were dropped, until drain hands both over and resets them.
 */
package cn.ixtadex.codeghost;

/** Bounds pre-open transcript volume and reports only the omitted quantity. */
public final class TranscriptBuffer {
    private static final int LIMIT = 200_000;
    public record Batch(String text, long omitted) {}
    private final StringBuilder buffer = new StringBuilder();
    private long omitted;

    public synchronized void append(String text) {
        // A single oversized text keeps just its last LIMIT characters; with 50,000 buffered and
        // 250,000 arriving, 100,000 are counted as omitted.
        if (text.length() >= LIMIT) {
            omitted += buffer.length() + text.length() - LIMIT;
            buffer.setLength(0);
            buffer.append(text, text.length() - LIMIT, text.length());
            return;
        }
        buffer.append(text);
        int excess = buffer.length() - LIMIT;
        if (excess > 0) {
            buffer.delete(0, excess);
            omitted += excess;
        }
    }

    public synchronized Batch drain() {
        Batch result = new Batch(buffer.toString(), omitted);
        buffer.setLength(0);
        omitted = 0;
        return result;
    }
}
