/*
 * Test helper for the Web*Test job tests. Opens a temporary folder as a project in the platform
 * stand-in with its JCEF stand-in on (codeghost.standin.jcef, cleared again on close), points the
 * plug-in at the runtime stand-in (stubs/codeghost) and drives the selected CodeGhost tab through
 * its web workbench exactly as index.html does: each page message goes to the panel's JS query on
 * the EDT with an id, and results are read back from the 'codeghost' CustomEvent envelopes the panel
 * executed in the recording browser (snapshots, and events including replies matched by id).
 * Dialogs, choosers and popups are answered by `answer` (default: YES to every question).
 */
package cn.ixtadex.codeghost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import cn.ixtadex.codeghost.bridge.StandIn;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TestDialogManager;
import com.intellij.openapi.ui.TestDialogManager.Kind;
import com.intellij.openapi.ui.TestDialogManager.Request;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.standin.StandInHost;
import com.intellij.ui.jcef.JBCefBrowser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class WebDriver implements AutoCloseable {
    private static final String HEAD = "window.dispatchEvent(new CustomEvent('codeghost',{detail:";
    final Path dir;
    final Project project;
    final ToolWindow window;
    /** Answers every dialog, chooser and popup; tests replace it. */
    volatile Function<Request, Object> answer = r -> r.kind() == Kind.YES_NO ? Messages.YES : null;
    private final CodeGhostSettings.Data previous;
    private JBCefBrowser browser;
    private final List<JsonObject> envelopes = new ArrayList<>(), events = new ArrayList<>();
    private int parsed, cursor, seq;

    /** Opens dir (with PanelDriver's .codeghost/settings.json) and readies its first tab. */
    WebDriver(Path dir) throws IOException {
        this.dir = dir;
        PanelDriver.settingsFile(dir);
        System.setProperty("codeghost.standin.jcef", "true");
        TestDialogManager.setAnswerer(r -> answer.apply(r));
        TestDialogManager.clearHistory();
        project = StandInHost.openProject(dir);
        previous = StandInHost.computeOnEdt(() -> {
            CodeGhostSettings.Data settings = new CodeGhostSettings.Data(), before = CodeGhostSettings.getInstance().getState();
            settings.executable = StandIn.EXE.toString();
            CodeGhostSettings.getInstance().loadState(settings);
            return before;
        });
        window = StandInHost.toolWindow(project, "CodeGhost");
        attach();
    }

    /** The panel of the selected tab. */
    CodeGhostPanel panel() { return StandInHost.computeOnEdt(() -> (CodeGhostPanel) window.getContentManager().getSelectedContent().getComponent()); }

    /** Follows the selected tab's page; a page not yet loaded posts ready and waits for runtime discovery. */
    CodeGhostPanel attach() {
        CodeGhostPanel panel = panel();
        browser = JBCefBrowser.find(panel);
        envelopes.clear(); events.clear(); parsed = cursor = 0;
        if (browser.getExecutedScripts().isEmpty()) {
            assertTrue(browser.getHtml().contains("window.codeghostPost=function(value){window.cefQuery_"), "page joined to the JS query");
            post("ready");
            snapshot(s -> !s.get("runtime").getAsString().isEmpty() && !s.get("discovering").getAsBoolean());
        }
        return panel;
    }

    /** Posts a page message ({type, id, ...fields}) through the JS query on the EDT; returns its id. */
    String post(String type, Object... fields) {
        JsonObject message = obj(fields);
        String id = "t" + (++seq);
        message.addProperty("type", type); message.addProperty("id", id);
        var query = browser.getJSQueries().getFirst();
        StandInHost.onEdt(() -> assertEquals("ok", query.post(message.toString()).getResponse()));
        return id;
    }

    static JsonElement json(Object value) {
        return value == null ? JsonNull.INSTANCE : value instanceof JsonElement e ? e : value instanceof Boolean b ? new JsonPrimitive(b)
                : value instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(value.toString());
    }

    static JsonObject obj(Object... fields) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < fields.length; i += 2) object.add((String) fields[i], json(fields[i + 1]));
        return object;
    }

    private synchronized void read() {
        List<String> scripts = browser.getExecutedScripts();
        for (; parsed < scripts.size(); parsed++) {
            String script = scripts.get(parsed);
            if (!script.startsWith(HEAD)) continue;
            JsonObject envelope = JsonParser.parseString(script.substring(HEAD.length(), script.length() - 4)).getAsJsonObject();
            envelopes.add(envelope);
            if (envelope.get("type").getAsString().equals("events"))
                envelope.getAsJsonArray("events").forEach(e -> events.add(e.getAsJsonObject()));
        }
    }

    synchronized List<JsonObject> events() { read(); return List.copyOf(events); }

    synchronized JsonObject last() {
        read();
        for (int i = envelopes.size() - 1; i >= 0; i--) if (envelopes.get(i).get("type").getAsString().equals("snapshot")) return envelopes.get(i);
        return new JsonObject();
    }

    /** Waits for the latest snapshot to match. */
    JsonObject snapshot(Predicate<JsonObject> test) {
        return await(() -> { JsonObject s = last(); return s.has("type") && test.test(s) ? s : null; }, "snapshot");
    }

    /** Waits for the next event of this type after those already taken, and takes it. */
    JsonObject next(String type) { return next(type, e -> true); }

    JsonObject next(String type, Predicate<JsonObject> test) {
        return await(() -> {
            List<JsonObject> all = events();
            for (int i = cursor; i < all.size(); i++)
                if (all.get(i).get("type").getAsString().equals(type) && test.test(all.get(i))) { cursor = i + 1; return all.get(i); }
            return null;
        }, type + " event");
    }

    /** The reply event answering the message with this id. */
    JsonObject reply(String id) {
        return await(() -> events().stream().filter(e -> e.get("type").getAsString().equals("reply") && id.equals(e.get("id").getAsString())).findFirst().orElse(null), "reply " + id);
    }

    /** The data of a successful reply. */
    JsonObject ok(String id) {
        JsonObject reply = reply(id);
        assertEquals("", reply.get("error").getAsString(), "reply " + id);
        return reply.get("data").isJsonObject() ? reply.getAsJsonObject("data") : new JsonObject();
    }

    String error(String id) { return reply(id).get("error").getAsString(); }


    static List<String> texts(JsonObject snapshot, String key) {
        return snapshot.getAsJsonArray(key).asList().stream().map(JsonElement::getAsString).toList();
    }

    /** Polls (no fixed waits) until the probe answers, for up to 60 s. */
    <T> T await(Supplier<T> probe, String what) {
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (true) {
            T value = probe.get();
            if (value != null) return value;
            if (System.nanoTime() > deadline) fail("timed out waiting for " + what + "; status " + last().get("status") + "; events " + events());
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    <T> T edt(Supplier<T> work) { return StandInHost.computeOnEdt(work); }

    @Override public void close() {
        try { StandInHost.closeProject(project); StandInHost.onEdt(() -> CodeGhostSettings.getInstance().loadState(previous)); }
        finally { System.clearProperty("codeghost.standin.jcef"); TestDialogManager.setAnswerer(null); }
    }
}
