/*
 * Collects streamed conversation events in a bounded queue until a consumer drains them.
 * Consecutive "text" events are merged into one. A new "thinking" or "text-snapshot" event
 * replaces a directly preceding one of the same kind. The oldest events are evicted once there are
 * more than 512 of them or the tracked character count passes 200,000. The omitted counter adds up
 * everything dropped by truncation or eviction. drain returns the events with that count and
 * resets all state, and every mutator is synchronized on the instance.
 */
package cn.ixtadex.codeghost;

import java.util.ArrayDeque;
import java.util.List;

public final class ConversationBuffer {
    public record Event(String kind, String text, boolean success, String stepId, String preview, String summary) {
        /**
         * Counts text plus the bounded metadata strings but not kind; this is the unit that
         * characters and omitted track.
         */
        int size() { return text.length() + stepId.length() + preview.length() + summary.length(); }
    }
    public record Batch(List<Event> events, long omitted) {}
    private final ArrayDeque<Event> events = new ArrayDeque<>();
    /**
     * Running sum of size() over the queued events, adjusted on every add, merge, replace and
     * eviction.
     */
    private int characters;
    private long omitted;
    public synchronized void add(String kind, String text) { add(kind, text, true); }
    public synchronized void add(String kind, String text, boolean success) {
        add(kind, text, success, "", "", "");
    }
    public synchronized void add(String kind, String text, boolean success,
                                 String stepId, String preview, String summary) {
        String safe = text == null ? "" : text;
        // Keeps only the last 200,000 characters; for example, a 250,000-character text adds
        // 50,000 to omitted.
        if (safe.length() > 200_000) {
            omitted += safe.length() - 200_000;
            safe = safe.substring(safe.length() - 200_000);
        }
        // Streaming chunks of "text" accumulate into a single event, so the earlier chunk is
        // removed and its text prepended to the new one.
        if (kind.equals("text") && !events.isEmpty() && events.getLast().kind().equals(kind)) {
            Event previous = events.removeLast();
            characters -= previous.size();
            safe = previous.text() + safe;
        }
        // These kinds carry a full snapshot, so only the newest consecutive one is kept.
        if ((kind.equals("thinking") || kind.equals("text-snapshot"))
            && !events.isEmpty() && events.getLast().kind().equals(kind)) {
            characters -= events.removeLast().size();
        }
        Event event = new Event(kind, safe, success, bounded(stepId, 24),
            bounded(preview, 1_600), bounded(summary, 400));
        events.addLast(event);
        characters += event.size();
        // Evicts from the front until both limits hold again.
        while (events.size() > 512 || characters > 200_000) {
            Event removed = events.removeFirst();
            characters -= removed.size();
            // Counts at least 1 so that dropping an empty event is still reported.
            omitted += Math.max(1, removed.size());
            // A merged text can exceed the limit alone, so instead of emptying the queue its tail
            // is kept; 300,000 characters adds 300,000 then subtracts 200,000, leaving 100,000
            // omitted.
            if (events.isEmpty() && removed.text().length() > 200_000) {
                String retained = removed.text().substring(
                    removed.text().length() - 200_000);
                events.add(new Event(removed.kind(), retained, removed.success(), "", "", ""));
                characters = retained.length();
                omitted -= retained.length();
            }
        }
    }
    private static String bounded(String value, int limit) {
        if (value == null) return "";
        return value.substring(0, Math.min(value.length(), limit));
    }
    public synchronized Batch drain() {
        Batch batch = new Batch(List.copyOf(events), omitted);
        events.clear();
        characters = 0;
        omitted = 0;
        return batch;
    }
}
