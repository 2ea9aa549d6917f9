/*
 * Tab and conversation rules: PanelLifecycle (open order, 8-open cap, growing numbers, pruning and
 * 63-stored eviction, emptiness, titles, reopen) and ConversationLifecycle (order, active fallback,
 * create/duplicate/reopen caps, move, titles).
 */
package cn.ixtadex.codeghost;

import static cn.ixtadex.codeghost.ConversationLifecycle.*;
import static cn.ixtadex.codeghost.PanelLifecycle.empty;
import static cn.ixtadex.codeghost.PanelLifecycle.open;
import static org.junit.jupiter.api.Assertions.*;

import cn.ixtadex.codeghost.CodeGhostProjectState.Data;
import cn.ixtadex.codeghost.CodeGhostProjectState.SessionEntry;
import java.util.*;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class PanelRulesTest {
    static final Class<IllegalArgumentException> IAE = IllegalArgumentException.class;

    /**
     * Builds a stored tab; in these tests closedAt 0 stands for a panel that was never closed, and
     * a non-empty sessionId alone makes the panel count as non-empty.
     */
    static Data panel(boolean open, long closedAt, String sessionId) { var d = new Data(); d.panelOpen = open; d.closedAt = closedAt; d.sessionId = sessionId; return d; }
    /**
     * Fixed conversation ids let the move test state expected orders as plain strings.
     */
    static Data conv(String id) { var d = new Data(); d.conversationId = id; return d; }

    @Test void openFollowsPanelOrderAndCreateNumbersCopiesRouteAndCapsAtEight() {
        var primary = new Data();
        primary.nextPanelNumber = 3; primary.model = "m"; primary.providerId = "p"; primary.routeRevision = "r"; primary.reasoning = "高";
        Data a = panel(true, 0, ""), closed = panel(false, 5, "s"), c = panel(true, 0, ""), d = panel(true, 0, ""); a.panelNumber = 5;
        // The saved order names c, primary and a; d is open but unlisted, and closed is excluded
        // because it is not open.
        primary.panels.addAll(List.of(a, closed, c, d)); primary.panelOrder = List.of(c.panelId, primary.panelId, a.panelId);
        // Listed ids come first in saved order and unlisted open panels follow, so d lands last;
        // closing primary drops it without disturbing the rest.
        assertEquals(List.of(c, primary, a, d), open(primary)); primary.panelOpen = false; assertEquals(List.of(c, a, d), open(primary));
        var created = PanelLifecycle.create(primary);
        // The new number is one past the larger of nextPanelNumber (3) and the highest existing
        // panelNumber (a's 5), giving 6, and nextPanelNumber moves to 6 as well.
        assertEquals(List.of(6, 6, "m", "p", "r", "高"), List.of(created.panelNumber, primary.nextPanelNumber, created.model, created.providerId, created.routeRevision, created.reasoning));
        assertSame(primary.sessions, created.sessions); var second = PanelLifecycle.create(primary); assertEquals(7, second.panelNumber);
        // After second (7) is removed, the next number is still 8, because numbering goes on from
        // nextPanelNumber rather than reusing freed numbers.
        primary.panels.remove(second); assertEquals(8, PanelLifecycle.create(primary).panelNumber);
        while (open(primary).size() < 8) PanelLifecycle.create(primary);
        var before = new ArrayList<>(primary.panels);
        // A failed ninth open must leave the panel list exactly as it was.
        assertThrows(IAE, () -> PanelLifecycle.create(primary)); assertEquals(before, primary.panels);
    }

    @Test void createPrunesClosedEmptyPanelsAndEvictsOldestDraftlessAt63() {
        var primary = new Data();
        for (int i = 0; i < 63; i++) primary.panels.add(panel(false, 100 + i, "s" + i));
        // drafted has the oldest closedAt but holds a draft; victim, at closedAt 1, is the oldest
        // panel without one.
        Data drafted = primary.panels.get(1), victim = primary.panels.get(5); drafted.closedAt = 0; drafted.draft = "wip"; victim.closedAt = 1;
        // 64 stored panels: create drops the closed empty one, evicts victim and adds the new
        // panel, which brings the count back to 63.
        primary.panels.add(panel(false, 0, "")); var created = PanelLifecycle.create(primary); assertEquals(63, primary.panels.size());
        assertTrue(!primary.panels.contains(victim) && primary.panels.contains(drafted) && primary.panels.contains(created));
        // Once every panel has a non-blank queueJson, none can be evicted, so create has to throw
        // and change nothing.
        primary.panels.forEach(p -> p.queueJson = "[ ]"); var before = new ArrayList<>(primary.panels);
        assertThrows(IAE, () -> PanelLifecycle.create(primary)); assertEquals(before, primary.panels);
    }

    @Test void emptinessCoversSessionDraftJsonFieldsAndNestedConversations() {
        // A draft made only of whitespace does not count as content.
        var blank = new Data(); blank.draft = "  "; assertTrue(empty(blank));
        // Each change alone makes a panel non-empty, including a queueJson that spells an empty
        // array and a nested conversation that has only a session or only a draft.
        List<Consumer<Data>> work = List.of(d -> d.sessionId = "s", d -> d.draft = "x", d -> d.queueJson = " []", d -> d.draftAttachmentsJson = "[\"a\"]",
            d -> d.referenceJson = "[{}]", d -> d.conversations.add(panel(false, 0, "s")), d -> { var c = new Data(); c.draft = "x"; d.conversations.add(c); });
        for (var w : work) { var d = new Data(); w.accept(d); assertFalse(empty(d)); }
        var titled = new Data(); titled.panelNumber = 4;
        // Without a panelTitle the title is derived from panelNumber; a set panelTitle replaces
        // it.
        assertEquals("标签页 4", PanelLifecycle.title(titled)); titled.panelTitle = "Mine"; assertEquals("Mine", PanelLifecycle.title(titled));
    }

    @Test void reopenPrefersLatestClosedPanelWithContent() {
        Data primary = panel(false, 50, "s"), emptyRecent = panel(false, 300, ""), content = panel(false, 200, ""), waiting = panel(false, 9, "s3");
        content.draft = "x"; primary.panels.addAll(List.of(emptyRecent, content, panel(false, 0, "never closed")));
        // content was closed before emptyRecent but wins because it has a draft; reopening marks
        // it open and resets closedAt to 0.
        assertSame(content, PanelLifecycle.reopen(primary)); assertTrue(content.panelOpen); assertEquals(0, content.closedAt);
        // Content comes before recency: primary (session, closed at 50) comes next, and the empty
        // panel only once nothing else remains.
        assertSame(primary, PanelLifecycle.reopen(primary)); assertSame(emptyRecent, PanelLifecycle.reopen(primary));
        // The panel with closedAt 0 is never a candidate, so a fourth reopen throws.
        assertThrows(IAE, () -> PanelLifecycle.reopen(primary));
        for (int i = 0; i < 5; i++) primary.panels.add(panel(true, 0, ""));
        // Three reopened panels and five new open ones reach the 8-open cap, so waiting stays
        // closed.
        primary.panels.add(waiting); assertThrows(IAE, () -> PanelLifecycle.reopen(primary)); assertFalse(waiting.panelOpen);
    }

    @Test void entriesFollowSavedOrderAndActiveFallsBackToFirstOpen() {
        Data primary = new Data(), a = new Data(), b = new Data(), closed = new Data(); closed.conversationOpen = false;
        primary.conversations.addAll(List.of(a, b, closed)); primary.conversationOrder = List.of(b.conversationId, closed.conversationId);
        // The saved order puts b first and skips the closed entry; primary and then a follow in
        // their stored order.
        assertEquals(List.of(b, primary, a), entries(primary));
        primary.selectedConversationId = a.conversationId; assertSame(a, active(primary));
        // A selection that points at a closed or unknown conversation falls back to the first
        // entry.
        for (String stale : List.of(closed.conversationId, "gone")) { primary.selectedConversationId = stale; assertSame(b, active(primary)); }
        primary.conversationOpen = a.conversationOpen = b.conversationOpen = false;
        // When nothing is open, primary is returned and reopened, so there is always an active
        // conversation.
        assertSame(primary, active(primary)); assertTrue(primary.conversationOpen);
    }

    @Test void createDuplicateAndReopenRespectCapsAndCopyRoute() {
        Data primary = new Data(), template = new Data();
        primary.panelNumber = 4; template.providerId = "p"; template.model = "m"; template.routeRevision = "r"; template.reasoning = "off";
        var c = create(primary, template);
        // The route fields come from the template, but panelNumber is taken from primary.
        assertEquals(List.of(4, "p", "m", "r", "off"), List.of(c.panelNumber, c.providerId, c.model, c.routeRevision, c.reasoning));
        assertSame(primary.sessions, c.sessions); assertSame(c, active(primary));
        c.draft = "draft"; c.referenceJson = "[1]"; c.draftAttachmentsJson = "[2]"; var copy = duplicate(primary, c);
        // A duplicate copies the draft, references, attachments and route, and appends " 副本" to
        // the source title, which here is the default "新对话".
        assertEquals(List.of("draft", "[1]", "[2]", "新对话 副本", "p"), List.of(copy.draft, copy.referenceJson, copy.draftAttachmentsJson, copy.conversationTitle, copy.providerId));
        // A conversation that already has a session cannot be duplicated.
        assertSame(copy, active(primary)); c.sessionId = "s"; assertThrows(IAE, () -> duplicate(primary, c));
        while (entries(primary).size() < 32) create(primary, primary);
        // At 32 open entries, create throws.
        assertThrows(IAE, () -> create(primary, primary));
        c.conversationOpen = false; c.conversationClosedAt = 10; primary.conversationOpen = false; primary.conversationClosedAt = 20;
        // Reopen takes the latest closedAt first: primary (20) before c (10).
        assertSame(primary, reopen(primary)); assertSame(c, reopen(primary)); copy.conversationOpen = false; copy.conversationClosedAt = 5;
        // With create back at 32 open, reopen throws and copy stays closed.
        create(primary, primary); assertThrows(IAE, () -> reopen(primary)); assertFalse(copy.conversationOpen);
        assertThrows(IAE, () -> reopen(new Data()));
        var full = new Data();
        for (int i = 0; i < 63; i++) { var x = new Data(); x.conversationOpen = false; full.conversations.add(x); }
        // With 63 closed conversations stored, create throws even though only primary is open.
        assertThrows(IAE, () -> create(full, full));
    }

    @Test void moveRewritesOpenOrderAndTitleFallsBack() {
        Data p = conv("a"), x = conv("x"); x.conversationOpen = false; p.conversations.addAll(List.of(conv("b"), conv("c"), x));
        // c is removed and reinserted before a; the closed x is dropped from the rewritten order.
        p.conversationOrder = List.of("a", "b", "c", "x"); move(p, "c", "a"); assertEquals(List.of("c", "a", "b"), p.conversationOrder);
        // Removing a from [a, b, c] leaves [b, c], and inserting a before c gives [b, a, c].
        p.conversationOrder = List.of("a", "b", "c"); move(p, "a", "c"); assertEquals(List.of("b", "a", "c"), p.conversationOrder);
        // Moving an id onto itself keeps the same list instance.
        var order = p.conversationOrder; move(p, "b", "b"); assertSame(order, p.conversationOrder);
        // Moving a closed conversation, or moving next to an unknown id, throws.
        assertThrows(IAE, () -> move(p, "x", "a")); assertThrows(IAE, () -> move(p, "a", "zz"));
        var t = new Data(); assertEquals("新对话", title(t));
        t.sessionId = "s1"; assertEquals("历史对话", title(t));
        // With a session id, the title is the matching session entry's title; with no match it is
        // "历史对话", and without a session it is "新对话".
        t.sessions.add(new SessionEntry("s1", "Fix bug")); assertEquals("Fix bug", title(t));
        t.conversationTitle = "Named"; assertEquals("Named", title(t));
    }
}
