/*
 * Web workbench jobs of the composer and its settings, driven through CodeGhostPanel.webMessage as
 * WorkbenchView joins it (see WebDriver): draft, references from the chooser and clipboard
 * attachments reaching the run; model, reasoning, agent and permission choices reaching the run;
 * the environment settings, runtime probe, discovery and runtime chooser.
 */
package cn.ixtadex.codeghost;

import static cn.ixtadex.codeghost.WebDriver.obj;
import static cn.ixtadex.codeghost.WebDriver.texts;
import static org.junit.jupiter.api.Assertions.*;

import cn.ixtadex.codeghost.bridge.StandIn;

import com.google.gson.JsonObject;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TestDialogManager.Kind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the composer through WebDriver, posting page messages by type and reading back snapshots,
 * events and replies. Each post returns an id; `ok` and `error` wait for the reply with that id,
 * `snapshot` polls the latest composer state, and `next` takes run events in order. Files and
 * dialogs are prepared first: the project files exist before the chooser answer points at them,
 * and `answer` is swapped before the message that raises a chooser or question.
 */
class WebComposerTest {
    @TempDir Path dir;

    @Test void draftReferencesAndAttachmentsGoWithTheSend() throws Exception {
        Files.createDirectories(dir.resolve("src"));
        Files.writeString(dir.resolve("src/A.java"), "class A {}\n");
        Files.writeString(dir.resolve("b.txt"), "b\n");
        try (WebDriver d = new WebDriver(dir)) {
            d.post("draft", "text", "看看");
            // The chooser returns two files and one directory, all inside the project.
            d.answer = r -> r.kind() == Kind.CHOOSE_FILES ? List.of(dir.resolve("src/A.java"), dir.resolve("b.txt"), dir.resolve("src")) : null;
            d.post("reference");
            // References are shown relative to the project, with the directory just as its name.
            d.snapshot(s -> texts(s, "references").equals(List.of("src/A.java", "b.txt", "src")) && s.get("draft").getAsString().equals("看看"));
            // Index 1 is b.txt, leaving the file and the directory.
            d.post("removeReference", "index", 1);
            d.snapshot(s -> texts(s, "references").equals(List.of("src/A.java", "src")));

            // Seven raw bytes, so the saved attachment file must be exactly 7 bytes long.
            String png = Base64.getEncoder().encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
            // The reply data carries the path of the file the pasted image was written to.
            JsonObject image = d.ok(d.post("clipboard", "attachment", obj("kind", "image", "mime", "image/png", "content", png, "name", "shot.png", "preview", "data:image/jpeg;base64,AAAA")));
            assertEquals(7, Files.size(Path.of(image.get("path").getAsString())));
            d.ok(d.post("clipboard", "attachment", obj("kind", "text", "mime", "text/plain", "content", "长文本", "name", "粘贴文本.txt")));
            d.snapshot(s -> s.getAsJsonArray("attachments").size() == 2);
            // Index 1 is the text attachment, so only the image goes with the send.
            d.post("removeAttachment", "index", 1);
            d.snapshot(s -> s.getAsJsonArray("attachments").size() == 1);

            d.ok(d.post("send", "text", "看看"));
            // The turn event lists the remaining attachment by its given name, not the saved file
            // name.
            assertEquals("shot.png", d.next("turn").getAsJsonArray("attachments").get(0).getAsJsonObject().get("name").getAsString());
            String reply = d.next("result").get("text").getAsString();
            // A directory reference is reported with a trailing slash, unlike its chooser display.
            assertTrue(reply.contains("引用：src/A.java、src/\n"), reply);
            // The reported count is the preview string's length: "data:" 5 + "image/jpeg" 10 +
            // ";base64," 8 + "AAAA" 4 = 27.
            assertTrue(reply.contains("附件：" + Path.of(image.get("path").getAsString()).getFileName() + "（含预览 27 字符）\n"), reply);
            // A send consumes the references and attachments, so both lists are empty afterwards.
            d.snapshot(s -> s.getAsJsonArray("references").isEmpty() && s.getAsJsonArray("attachments").isEmpty());
        }
    }

    @Test void modelReasoningAgentAndPermissionChoicesReachTheRun() throws Exception {
        try (WebDriver d = new WebDriver(dir)) {
            // The first model of the first provider in the configuration is the one chosen below.
            JsonObject model = d.ok(d.post("inspect", "operation", "configuration")).getAsJsonArray("providers").get(0).getAsJsonObject().getAsJsonArray("models").get(0).getAsJsonObject();
            assertEquals("demo-large", model.get("id").getAsString());
            JsonObject route = obj("providerId", "local", "model", "demo-large", "routeRevision", "r1");
            // The reply echoes back the provider, model and route revision that were set.
            assertEquals(route, d.ok(d.post("model", "providerId", "local", "model", "demo-large", "routeRevision", "r1")));
            d.post("reasoning", "value", "高");
            // The agent list is inspected first so that the chosen id is one the runtime offers.
            assertEquals("reviewer", d.ok(d.post("inspect", "operation", "agents")).getAsJsonArray("agents").get(0).getAsJsonObject().get("id").getAsString());
            d.post("agent", "value", "reviewer", "name", "代码审查");
            d.post("permission", "value", "read-only");
            // All three choices must be in the composer state before the send that uses them.
            d.snapshot(s -> s.get("model").getAsString().equals("demo-large") && s.get("reasoning").getAsString().equals("高") && s.get("permission").getAsString().equals("read-only"));

            d.ok(d.post("send", "text", "write x.txt y"));
            String reply = d.next("result").get("text").getAsString();
            // Each line must end in a newline, so a prefix match inside a longer line does not
            // pass.
            for (String line : List.of("模型：local / demo-large · 路由版本 r1", "Agent：reviewer", "思考：高", "权限：read-only"))
                assertTrue(reply.contains(line + "\n"), reply);
            // Under read-only permission the write command runs but must not create the file.
            assertFalse(Files.exists(dir.resolve("x.txt")));
        }
    }

    @Test void environmentSettingsProbeDiscoverAndChooseRuntime() throws Exception {
        String exe = StandIn.EXE.toString();
        try (WebDriver d = new WebDriver(dir)) {
            // The copy lets the test change fields without touching the recorded snapshot
            // envelope.
            JsonObject settings = d.last().getAsJsonObject("settings").deepCopy();
            settings.addProperty("fontSize", 16); settings.addProperty("theme", "dark");
            // The saved settings come back in the reply data, font size included.
            assertEquals(16, d.ok(d.post("settings", "data", settings)).get("fontSize").getAsInt());
            d.snapshot(s -> s.getAsJsonObject("settings").get("theme").getAsString().equals("dark"));
            // Saving fails once this accent is added, with the appearance error, while the earlier
            // valid save holds.
            settings.addProperty("accent", "#123");
            assertEquals("外观设置无效", d.error(d.post("settings", "data", settings)));

            // The probe message reports the runtime's version string.
            assertTrue(d.ok(d.post("probe", "kind", "cli", "path", exe)).get("message").getAsString().contains("0.1.0-standin"));
            assertEquals(exe, d.ok(d.post("discover")).get("path").getAsString());
            // The chooser picks the executable, and every other question gets YES.
            d.answer = r -> r.kind() == Kind.CHOOSE_FILES ? StandIn.EXE : Messages.YES;
            JsonObject chosen = d.ok(d.post("chooseRuntime"));
            assertEquals(exe, chosen.get("path").getAsString());
            assertTrue(chosen.get("message").getAsString().contains("0.1.0-standin"));
            // The settings store is read on the EDT to confirm the chosen runtime was saved, not
            // just shown.
            assertEquals(exe, d.edt(() -> CodeGhostSettings.getInstance().getState().executable));
        }
    }
}
