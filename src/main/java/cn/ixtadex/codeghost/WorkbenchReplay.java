/*
 * Keeps recent workbench events in order so a newly opened panel can catch up, capped at a million
 * characters of JSON and marked when older events were dropped.
 */
package cn.ixtadex.codeghost;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.List;

/** Bounded replay of workbench events for a newly opened panel. */
public final class WorkbenchReplay {
    private static final int CHARACTER_LIMIT = 1_000_000;
    private final ArrayDeque<JsonObject> events = new ArrayDeque<>();
    private int characters;
    private boolean omitted;

    public void remember(JsonObject event) {
        String type = event.has("type") ? event.get("type").getAsString() : "";
        // Replies, draft acknowledgements, heartbeats and hellos are never replayed.
        if (List.of("reply", "draftAccepted", "heartbeat", "hello").contains(type)) return;
        // A clear, or a history without prepend true, discards earlier events, yet the event
        // itself is still stored as the new first entry; only a history with prepend true keeps
        // what came before.
        if (type.equals("clear") || (type.equals("history") && !event.has("prepend"))) clear();
        if (type.equals("history") && event.has("prepend") && !event.get("prepend").getAsBoolean()) clear();
        JsonObject stored = event.deepCopy();
        events.addLast(stored);
        characters += stored.toString().length();
        // Oldest events are dropped first, and an event larger than the limit on its own ends up
        // removed too.
        while (characters > CHARACTER_LIMIT && !events.isEmpty()) {
            characters -= events.removeFirst().toString().length();
            omitted = true;
        }
    }

    public JsonArray events() {
        JsonArray result = new JsonArray();
        if (omitted) {
            JsonObject marker = new JsonObject();
            marker.addProperty("type", "replayOmitted");
            result.add(marker);
        }
        events.forEach(event -> result.add(event.deepCopy()));
        return result;
    }

    public void clear() {
        events.clear();
        characters = 0;
        omitted = false;
    }
}
