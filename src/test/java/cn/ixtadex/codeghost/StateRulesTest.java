/*
 * State and settings rules: CodeGhostProjectState.remember and loadState/normalize (repair, caps,
 * ids, tree flattening, panel numbers), CodeGhostSettings.loadState (migration, clamping),
 * WorkbenchEnvironment (variables, validate), IdeWorkspaceHost.projectPath (confinement).
 */
package cn.ixtadex.codeghost;

import static cn.ixtadex.codeghost.CodeGhostProjectState.remember;
import static cn.ixtadex.codeghost.IdeWorkspaceHost.projectPath;
import static cn.ixtadex.codeghost.WorkbenchEnvironment.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.ixtadex.codeghost.CodeGhostProjectState.Data;
import cn.ixtadex.codeghost.CodeGhostProjectState.SessionEntry;
import com.intellij.openapi.project.Project;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.util.*;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StateRulesTest {
    static final Class<IllegalArgumentException> IAE = IllegalArgumentException.class;
    @TempDir Path dir;

    static Data load(Data d) { var s = new CodeGhostProjectState(); s.loadState(d); assertSame(d, s.getState()); return d; }
    static void assertFreshUuid(String id, String old) { assertNotEquals(old, id); UUID.fromString(id); }
    static Data conv(String id) { var d = new Data(); d.conversationId = id; return d; }
    static String sp(int n) { return "[" + " ".repeat(n - 2) + "]"; }

    @Test void rememberKeepsNewestUniqueSessionsUnderCleanTitles() {
        var d = new Data(); d.providerId = "p"; d.model = "m"; d.routeRevision = "r"; d.reasoning = "高";
        for (String bad : new String[]{null, "", "a b", "x".repeat(257)}) { d.sessionId = bad; remember(d, "t"); }
        assertTrue(d.sessions.isEmpty()); assertEquals("", d.conversationTitle);
        for (int i = 0; i <= 30; i++) { d.sessionId = "s" + i; remember(d, "p" + i); }
        assertEquals(List.of(30, "s30", "s1"), List.of(d.sessions.size(), d.sessions.getFirst().id, d.sessions.getLast().id));
        d.sessionId = "s5"; remember(d, "  fix\r\n\nbug " + "y".repeat(80)); var first = d.sessions.getFirst();
        String title = ("fix bug " + "y".repeat(80)).substring(0, 60);
        assertEquals(List.of("s5", title, "p", "m", "r", "高", title), List.of(first.id, first.title, first.providerId, first.model, first.routeRevision, first.reasoning, d.conversationTitle));
        assertEquals(1, d.sessions.stream().filter(s -> s.id.equals("s5")).count()); assertEquals(30, d.sessions.size());
    }

    @Test void loadRepairsScalarFieldsAndDropsOversizeValuesWhole() {
        var d = new Data();
        d.sessionId = null; d.providerId = "bad provider"; d.model = "m"; d.routeRevision = null; d.reasoning = "max"; d.draft = "d".repeat(128 * 1024 + 1);
        d.queueJson = sp(2_000_001); d.attachmentJson = sp(8_000_001); d.draftAttachmentsJson = sp(100_001); d.referenceJson = sp(500_001);
        d.panelId = "has_underscore"; d.conversationId = null; d.selectedConversationId = null; d.selectedPanelId = null; d.panelOrder = null;
        d.panelTitle = "\tA\u0007B" + "t".repeat(100) + "\n"; d.conversationTitle = "  a\r\nb\u0001c  "; d.panelNumber = 0;
        var noTitle = new SessionEntry("ok", "t"); noTitle.title = null;
        d.sessions = new ArrayList<>(Arrays.asList(null, new SessionEntry("bad id", "t"), noTitle));
        for (int i = 0; i < 31; i++) d.sessions.add(new SessionEntry("s" + i, "t"));
        load(d);
        assertEquals(List.of("", "", "", "", "", "", "", "", "[]", "[]", "[]", "[]"), List.of(d.sessionId, d.providerId, d.model, d.routeRevision, d.reasoning, d.draft,
            d.selectedConversationId, d.selectedPanelId, d.queueJson, d.attachmentJson, d.draftAttachmentsJson, d.referenceJson));
        assertFreshUuid(d.panelId, "has_underscore"); assertFreshUuid(d.conversationId, null);
        assertEquals(List.of(("A B" + "t".repeat(100)).substring(0, 80), "a  b c", 1, List.of()), List.of(d.panelTitle, d.conversationTitle, d.panelNumber, d.panelOrder));
        assertEquals(IntStream.range(0, 30).mapToObj(i -> "s" + i).toList(), d.sessions.stream().map(s -> s.id).toList());
        var keep = new Data(); keep.providerId = "prov_1-A"; keep.model = "m"; keep.reasoning = "高"; keep.draft = "d".repeat(128 * 1024); keep.queueJson = sp(2_000_000);
        keep.conversationTitle = "t".repeat(130); load(keep);
        assertEquals(List.of("prov_1-A", "m", "高", 128 * 1024, 2_000_000, 120),
            List.of(keep.providerId, keep.model, keep.reasoning, keep.draft.length(), keep.queueJson.length(), keep.conversationTitle.length()));
    }

    @Test void loadFlattensConversationAndPanelTreesAndRepairsIds() {
        var d = conv("root"); d.panelId = "P"; var collide = conv("root"); var nested = conv("c2"); var sibling = conv("c2");
        nested.panelId = "P"; nested.conversations.add(new Data()); nested.panels.add(new Data());
        d.conversations = new ArrayList<>(Arrays.asList(null, collide, d, nested, sibling));
        d.conversationOrder = new ArrayList<>(List.of("c2", "ghost", "c2", "root"));
        var p3 = new Data(); var p2a = new Data(); var p2b = new Data();
        p3.panelNumber = 3; p3.panels.add(new Data()); p2a.panelNumber = 2; p2a.panelId = "P"; p2b.panelNumber = 2; p2b.panelId = p3.panelId;
        d.panels = new ArrayList<>(Arrays.asList(p3, null, d, p2a, p2b));
        load(d);
        assertEquals(List.of(collide, nested, sibling), d.conversations);
        assertFreshUuid(collide.conversationId, "root"); assertEquals("c2", nested.conversationId); assertFreshUuid(sibling.conversationId, "c2");
        assertFreshUuid(nested.panelId, "P"); assertTrue(nested.conversations.isEmpty() && nested.panels.isEmpty() && p3.panels.isEmpty());
        assertEquals(List.of("c2", "root"), d.conversationOrder); assertEquals(List.of(p3, p2a, p2b), d.panels);
        assertFreshUuid(p2a.panelId, "P"); assertNotEquals(p3.panelId, p2b.panelId);
        assertEquals(List.of(3, 4, 5, 5), List.of(p3.panelNumber, p2a.panelNumber, p2b.panelNumber, d.nextPanelNumber));
        var many = new Data(); many.nextPanelNumber = 99;
        for (int i = 0; i < 70; i++) { many.conversations.add(new Data()); many.panels.add(new Data()); }
        load(many);
        assertEquals(List.of(63, 64, 99), List.of(many.conversations.size(), many.panels.size(), many.nextPanelNumber));
        var closed = new Data(); closed.conversationOpen = false; assertTrue(load(closed).conversationOpen);
        var keep = new Data(); var shut = conv("shut"); shut.conversationOpen = false; keep.conversations.add(shut);
        assertFalse(load(keep).conversations.getFirst().conversationOpen);
    }

    static CodeGhostSettings.Data settings(int version, int minutes, String mode) {
        var d = new CodeGhostSettings.Data(); d.schemaVersion = version; d.maxMinutes = minutes; d.permissionMode = mode;
        var s = new CodeGhostSettings(); s.loadState(d); assertSame(d, s.getState()); assertEquals(2, d.schemaVersion); return d;
    }

    @Test void settingsLoadMigratesOnceClampsAndFallsBackToConfirmChanges() {
        var old = settings(0, 30, null); assertEquals(360, old.maxMinutes); assertEquals("confirm-changes", old.permissionMode);
        assertEquals(List.of(30, 45, 1, 1440), List.of(settings(2, 30, "x").maxMinutes, settings(1, 45, "x").maxMinutes, settings(2, 0, "x").maxMinutes, settings(2, 2000, "x").maxMinutes));
        assertEquals("plan", settings(2, 30, "plan").permissionMode); assertEquals("confirm-changes", settings(2, 30, "Read-Only").permissionMode);
    }

    @Test void environmentExportsProxyPairAndPrependsNodeFolder() {
        var s = new CodeGhostSettings.Data(); s.proxy = "  "; assertEquals(Map.of(), variables(s));
        s.proxy = "http://proxy:8080"; s.noProxy = "localhost"; s.nodeExecutable = "/opt/node/bin/node";
        assertEquals(Map.of("HTTPS_PROXY", "http://proxy:8080", "HTTP_PROXY", "http://proxy:8080", "NO_PROXY", "localhost",
            "PATH", Path.of("/opt/node/bin") + File.pathSeparator + System.getenv().getOrDefault("PATH", "")), variables(s));
    }

    static CodeGhostSettings.Data with(String exe, String node, String proxy, String noProxy) {
        var s = new CodeGhostSettings.Data(); s.executable = exe; s.nodeExecutable = node; s.proxy = proxy; s.noProxy = noProxy; return s;
    }

    @Test void validateRejectsUnusableProgramsProxiesAndBypassLists() throws IOException {
        String exe = Files.writeString(dir.resolve("codeghost"), "").toString(), script = Files.writeString(dir.resolve("run.SH"), "").toString();
        validate(new CodeGhostSettings.Data()); validate(with(exe, exe, "https://proxy.local:3128/", "x".repeat(2048)));
        for (String bad : List.of("codeghost", dir.resolve("missing").toString(), dir.toString(), script)) {
            assertThrows(IAE, () -> validate(with(bad, "", "", ""))); assertThrows(IAE, () -> validate(with("", bad, "", "")));
        }
        for (String bad : List.of("ftp://h:21", "proxy:8080", "http:///x", "http://u:p@h:1", "http://h/?a=1", "http://h/#f", "http://bad host"))
            assertThrows(IAE, () -> validate(with("", "", bad, "")), bad);
        for (String bad : List.of("x".repeat(2049), "a\nb", "a\rb")) assertThrows(IAE, () -> validate(with("", "", "", bad)));
    }

    static Project project(String base) {
        return (Project) Proxy.newProxyInstance(Project.class.getClassLoader(), new Class<?>[]{Project.class}, (self, m, a) -> switch (m.getName()) {
            case "getBasePath" -> base; case "hashCode" -> System.identityHashCode(self); case "equals" -> self == a[0];
            case "toString" -> "project " + base; default -> throw new UnsupportedOperationException(m.getName());
        });
    }

    @Test void projectPathConfinesRequestsToTheRealProjectOutsideCodeghost() throws IOException {
        Path real = Files.createDirectories(dir.resolve("real/src")), base = real.getParent().toRealPath();
        Files.writeString(real.resolve("A.java"), "");
        Files.createSymbolicLink(real.resolve("escape.txt"), Files.writeString(dir.resolve("out.txt"), ""));
        Files.createSymbolicLink(real.resolve("inner.txt"), real.resolve("A.java"));
        var p = project(Files.createSymbolicLink(dir.resolve("alias"), real.getParent()).toString());
        for (String ok : List.of("src/A.java", "src/inner.txt", "new/file.txt", "docs/.codeghost/x", ".codeghostrc", "a/".repeat(2048)))
            assertEquals(base.resolve(ok), projectPath(p, ok));
        assertEquals(base.resolve("src/A.java"), projectPath(p, "src/./A.java"));
        for (String bad : List.of("", "  ", "a".repeat(4097), "../out.txt", "src/../../out.txt", base.resolve("src/A.java").toString(),
                ".codeghost", ".codeghost/a", "src/../.codeghost/a", "src/escape.txt"))
            assertThrows(IOException.class, () -> projectPath(p, bad), bad);
        assertThrows(IOException.class, () -> projectPath(project(null), "src/A.java"));
    }
}
