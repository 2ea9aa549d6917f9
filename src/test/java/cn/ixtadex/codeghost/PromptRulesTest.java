/*
 * Prompt rules: PendingPrompts (200 cap, blank text, revision, reorder, stale index, history guard),
 * ContextDraft (capture confinement, selection checks, 12-reference merge, context block),
 * WorkbenchPersistence (round trip; restore limits reject the whole queue), WorkbenchAttachment (use
 * after retain emptied it), SessionPermissions.
 */
package cn.ixtadex.codeghost;

import static cn.ixtadex.codeghost.ContextDraft.capture;
import static cn.ixtadex.codeghost.WorkbenchPersistence.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.ixtadex.codeghost.ContextDraft.Reference;
import cn.ixtadex.codeghost.PendingPrompts.Prompt;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each method checks one group of rules through the public API of the classes it names. A thrown
 * IllegalArgumentException is the usual way a rejected input shows up here.
 */
class PromptRulesTest {
    static final Class<IllegalArgumentException> IAE = IllegalArgumentException.class;
    @TempDir Path dir;

    /**
     * Every prompt built here shares model "m", mode "safe" and no references. Equality and the
     * text list therefore depend only on the text.
     */
    static Prompt p(String text) { return new Prompt(text, List.of(), "m", "safe", "", ""); }
    /**
     * A whole-file reference: not a directory, no selection, and both line numbers 0, which is the
     * shape capture gives when the selection is null.
     */
    static Reference ref(String path) { return new Reference(path, false, null, 0, 0); }
    static List<String> texts(PendingPrompts q) { return q.items().stream().map(Prompt::text).toList(); }

    @Test void queueLimitBlankTextReorderStaleIndexAndHistoryGuard() {
        // An empty queue passes the history guard without throwing.
        var q = new PendingPrompts(); q.requireEmptyForHistory();
        // Whitespace-only text is rejected before anything changes, so a failed add leaves the
        // revision at 0.
        assertThrows(IAE, () -> q.add(p(" \n\t"))); assertEquals(0, q.revision());
        for (String s : List.of("a", "b", "c", "d")) q.add(p(s));
        // The four adds bring the revision to 4. Moving the first item up or the last item down
        // would leave the list, so both calls change nothing and the revision stays 4.
        q.move(0, -1); q.move(3, 1); assertEquals(List.of("a", "b", "c", "d"), texts(q)); assertEquals(4, q.revision());
        // Trace: move(0,1) gives b,a,c,d; move(3,-1) gives b,a,d,c; moveToFront(2) gives d,b,a,c.
        // Three real changes raise the revision from 4 to 7.
        q.move(0, 1); q.move(3, -1); q.moveToFront(2); assertEquals(List.of("d", "b", "a", "c"), texts(q)); assertEquals(7, q.revision());
        // Index 4 is one past the end of four items. The message carries the refresh hint, and a
        // negative index is rejected too.
        assertTrue(assertThrows(IAE, () -> q.moveToFront(4)).getMessage().contains("刷新")); assertThrows(IAE, () -> q.moveToFront(-1));
        // The failed calls left the revision at 7, and a non-empty queue fails the history guard.
        // remove(1) drops "b" from d,b,a,c.
        assertEquals(7, q.revision()); assertThrows(IAE, q::requireEmptyForHistory); q.remove(1); assertEquals(List.of("d", "a", "c"), texts(q));
        // items() hands out a view that cannot be modified, so callers cannot change the queue
        // behind its revision counter.
        assertThrows(UnsupportedOperationException.class, () -> q.items().clear());
        // remove and clear each count as one change: 7 becomes 8, then 9. The emptied queue passes
        // the guard again.
        q.clear(); assertEquals(9, q.revision()); q.requireEmptyForHistory();
        for (int i = 0; i < PendingPrompts.LIMIT; i++) q.add(p("t" + i));
        // The 200 adds after the clear raise the revision from 9 to 209. The 201st add fails
        // without counting, which also pins LIMIT at 200.
        assertThrows(IAE, () -> q.add(p("one more"))); assertEquals(200, q.items().size()); assertEquals(209, q.revision());
    }

    @Test void captureConfinesTargetsToRootAndValidatesSelections() throws IOException {
        Path root = Files.createDirectories(dir.resolve("proj")), src = Files.createDirectories(root.resolve("src"));
        Path file = Files.writeString(src.resolve("A.java"), "x");
        // A link inside the root that points at a file outside it.
        Files.createSymbolicLink(root.resolve("link.txt"), Files.writeString(dir.resolve("secret.txt"), "s"));
        var sel = capture(root, root.resolve("src/../src/A.java"), false, "code", 3, 7);
        // The label joins the path and the inclusive line range with an en dash.
        assertEquals(new Reference("src/A.java", false, "code", 3, 7), sel); assertEquals("src/A.java:3–7", sel.label());
        // With a null selection, the line numbers 3 and 7 are dropped to 0 and 0, so the result
        // equals a plain whole-file reference.
        var whole = capture(root, file, false, null, 3, 7); assertEquals(ref("src/A.java"), whole); assertEquals("src/A.java", whole.label());
        // The root itself, captured as a directory, gets the relative path ".".
        assertEquals(".", capture(root, root, true, null, 0, 0).path());
        assertThrows(IAE, () -> capture(root, root.resolve("../secret.txt"), false, null, 0, 0));
        // Leaving the root through ".." and leaving it through a symlink are both refused as bad
        // arguments.
        assertThrows(IAE, () -> capture(root, root.resolve("link.txt"), false, null, 0, 0));
        // A missing target surfaces as IOException rather than IllegalArgumentException.
        assertThrows(IOException.class, () -> capture(root, root.resolve("gone.txt"), false, null, 0, 0));
        // The directory flag must match what is on disk: a folder passed as a file, or a file
        // passed as a directory, is rejected.
        assertThrows(IAE, () -> capture(root, src, false, null, 0, 0)); assertThrows(IAE, () -> capture(root, file, true, null, 0, 0));
        // A selection of exactly MAX_SELECTION_CHARS is accepted as it is.
        String max = "x".repeat(ContextDraft.MAX_SELECTION_CHARS); assertEquals(max, capture(root, file, false, max, 1, 1).selection());
        // Rejected cases: empty text, one character over the maximum, a first line of 0, and a
        // last line before the first.
        for (Object[] bad : new Object[][]{{"", 1, 1}, {max + "x", 1, 1}, {"c", 0, 1}, {"c", 5, 4}})
            assertThrows(IAE, () -> capture(root, file, false, (String) bad[0], (int) bad[1], (int) bad[2]));
        // A directory reference cannot carry a selection.
        assertThrows(IAE, () -> capture(root, src, true, "c", 1, 1));
        // selectedLines counts lines inclusively: 3..7 gives 5, 4..4 gives 1, and the reversed
        // 7..3 gives 0.
        assertEquals(List.of(5, 1, 0), List.of(ContextDraft.selectedLines(3, 7), ContextDraft.selectedLines(4, 4), ContextDraft.selectedLines(7, 3)));
    }

    @Test void referencesMergeUnderCapAndRenderAsContextBlock() {
        var d = new ContextDraft(); var ten = IntStream.range(0, 10).mapToObj(i -> ref("f" + i)).toList(); assertTrue(d.addAll(ten));
        // Refs already held add nothing, so addAll returns false. Three new ones would make 13,
        // over the 12 cap, so the whole batch is refused.
        assertFalse(d.addAll(List.of(ten.get(0), ten.get(3)))); assertThrows(IAE, () -> d.addAll(List.of(ref("x"), ref("y"), ref("z"))));
        // The unchanged list shows the refused batch added nothing. In the next batch, "x" is
        // deduplicated inside the batch and ten.get(1) against what is held, leaving x and y to
        // fill the list to exactly 12.
        assertEquals(ten, d.references()); assertTrue(d.addAll(List.of(ref("x"), ref("x"), ten.get(1), ref("y"))));
        // Order of arrival is kept, so y lands at index 11. With no references, prompt returns the
        // text unchanged, with no context block.
        assertEquals(12, d.references().size()); assertEquals(ref("y"), d.references().get(11)); d.clear(); assertEquals("ask", d.prompt("ask"));
        d.addAll(List.of(new Reference("src/A.java", false, "int a<b;", 2, 3), new Reference("src", true, null, 0, 0), ref("README.md")));
        // Layout: the user text, a blank line, then a JSON array wrapped in codeghost-context
        // tags.
        String out = d.prompt("fix it"), open = "\n<codeghost-context>\n", close = "\n</codeghost-context>";
        assertTrue(out.startsWith("fix it\n\n") && out.endsWith(close));
        // Both sides are parsed, so whitespace and key order do not matter. A selection carries
        // its lines and raw text, while directories and files carry only the path.
        assertEquals(JsonParser.parseString("[{kind:'selection',path:'src/A.java',firstLine:2,lastLine:3,text:'int a<b;'},"
                + "{kind:'directory',path:'src'},{kind:'file',path:'README.md'}]"),
            JsonParser.parseString(out.substring(out.indexOf(open) + open.length(), out.length() - close.length())));
    }

    @Test void queueRoundTripsAndRestoreRejectsWholeQueueOnOneBadPrompt() throws IOException {
        // The store for panel "panel-1" under the cache root; try-with-resources closes it.
        try (var store = new WorkbenchAttachment(dir.resolve("cache"), "panel-1")) {
            // writeString succeeds here only because the store already created its panel folder.
            // The file inside it counts as owned.
            String owned = Files.writeString(dir.resolve("cache/panel-1/image-1.txt"), "hi").toString();
            // "foreign" lies outside the cache and "gone" is never created; both are used below as
            // invalid attachments.
            String foreign = Files.writeString(dir.resolve("other.txt"), "x").toString(), gone = dir.resolve("cache/panel-1/gone.txt").toString();
            // Markup characters in the text, both reference kinds, an owned attachment and its
            // data-URL preview all have to survive the round trip.
            var rich = new Prompt("do <it> & \"more\"", List.of(new Reference("src/A.java", false, "sel", 1, 2), new Reference("src", true, null, 0, 0)),
                "model", "plan", "高", "agent", List.of(owned), "prov", "rev-1", Map.of(owned, "data:image/jpeg;base64,AA=="));
            // Restore yields prompts equal to the saved ones, in the same order.
            assertEquals(List.of(rich, p("second")), restoreQueue(saveQueue(List.of(rich, p("second"))), store));
            // An empty array restores as an empty list. A prompt of about two million characters
            // is already refused when saving.
            assertEquals(List.of(), restoreQueue("[]", store)); assertThrows(IAE, () -> saveQueue(List.of(p("x".repeat(2_000_000)))));
            assertEquals(200, restoreQueue(saveQueue(Collections.nCopies(200, p("q"))), store).size());
            // Saving does not cap the count, so 201 prompts save, but restoring them must fail.
            // "longest" is 128 * 1024 = 131,072 characters.
            String tooMany = saveQueue(Collections.nCopies(201, p("q"))), longest = "x".repeat(128 * 1024);
            // Too many prompts, null, and 2,000,001 characters of input are all refused.
            for (String bad : Arrays.asList(tooMany, null, " ".repeat(2_000_001))) assertThrows(IAE, () -> restoreQueue(bad, store));
            // A JSON object in place of an array fails with some RuntimeException; the exact type
            // is not pinned.
            assertThrows(RuntimeException.class, () -> restoreQueue("{}", store));
            // Text of exactly 131,072 characters is the longest accepted.
            assertEquals(1, restoreQueue(saveQueue(List.of(p(longest))), store).size());
            var thirteen = IntStream.range(0, 13).mapToObj(i -> ref("f" + i)).toList();
            // Bad prompts: blank text, one character over the limit, 13 references, an attachment
            // outside the store, and a missing attachment.
            for (var bad : List.of(p(" "), p(longest + "x"), new Prompt("t", thirteen, "m", "safe", "", ""),
                    new Prompt("t", List.of(), "m", "safe", "", "", List.of(foreign)), new Prompt("t", List.of(), "m", "safe", "", "", List.of(gone)))) {
                // Each bad prompt follows a valid one, and the whole restore still fails rather
                // than keeping the valid prompt.
                String saved = saveQueue(List.of(p("fine"), bad)); assertThrows(IAE, () -> restoreQueue(saved, store));
            }
        }
        try (var emptied = new WorkbenchAttachment(dir.resolve("cache"), "panel-2")) {
            // The new panel's store is emptied before it captures anything.
            emptied.retain(Set.of());
            // Capturing after retain still works, and the store owns the path it returns.
            assertTrue(emptied.owns(emptied.capture(JsonParser.parseString("{kind:'text',mime:'text/plain',content:'hi'}").getAsJsonObject()).get("path").getAsString()));
            emptied.retain(Set.of());
        }
    }

    @Test void sessionGrantsAreScopedCappedAndIsolated() {
        var g = new SessionPermissions();
        // Rejected session ids: null, empty, containing a space or a slash, and 257 characters
        // long.
        for (String bad : new String[]{null, "", "a b", "s/1", "x".repeat(257)}) assertThrows(IAE, () -> g.allow(bad, "write_file"));
        // run_command cannot be granted for a session. A 256-character id is at the limit and is
        // accepted.
        assertThrows(IAE, () -> g.allow("s1", "run_command")); g.allow("x".repeat(256), "write_file");
        for (String tool : List.of("write_file", "create_dir", "replace_text", "write_file")) g.allow("s1", tool);
        // The repeated write_file collapses, tools come back sorted, and a session with no grants
        // gets an empty list.
        assertEquals(List.of("create_dir", "replace_text", "write_file"), g.tools("s1")); assertEquals(List.of(), g.tools("s2"));
        // The 256-character id, s1 and s2..s49 (48 ids) make 50 sessions.
        for (int i = 2; i < 50; i++) g.allow("s" + i, "write_file");
        // A 51st session is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> g.allow("s50", "write_file"));
        // Adding a tool to a session that already exists is allowed at the cap. Clearing s1 frees
        // a slot.
        g.allow("s2", "create_dir"); assertEquals(List.of("create_dir", "write_file"), g.tools("s2")); g.clear("s1");
        // Other sessions keep their grants after clear(s1), and s50 now fits. clear() then drops
        // every session.
        assertEquals(List.of(), g.tools("s1")); assertEquals(List.of("write_file"), g.tools("s3")); g.allow("s50", "write_file"); g.clear();
        assertEquals(List.of(), g.tools("s2"));
    }
}
