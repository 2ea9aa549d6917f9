/*
 * Jobs of the "CodeGhost" tool window around the Swing panel, through CodeGhostToolWindowFactory as
 * the stand-in host creates it: splitting into a new tab; the registered "CodeGhost.TabActions"
 * group (rename, duplicate, move, reopen a closed tab); closing a tab with its close button, which
 * asks while the tab is busy and never closes the last tab; state kept across a restart (tabs,
 * selected tab, draft, settings); the settings page (reached by sending without a runtime,
 * an invalid path keeps it open, a valid form is saved) and runtime discovery finding the stand-in
 * through the runtime notice file.
 */
package cn.ixtadex.codeghost;

import static com.intellij.openapi.ui.TestDialogManager.Kind.INPUT;
import static com.intellij.openapi.ui.TestDialogManager.Kind.MESSAGE;
import static com.intellij.openapi.ui.TestDialogManager.Kind.SETTINGS;
import static com.intellij.openapi.ui.TestDialogManager.Kind.YES_NO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.ixtadex.codeghost.bridge.StandIn;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.standin.StandInHost;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the tool window's tab jobs through PanelDriver, which owns the window, the dialog answers
 * and the project directory. Each test opens the panel on a fresh temporary directory and closes
 * it through try-with-resources. Dialog replies are set with `on` before the action that raises
 * them, and `asked` counts how often each kind was shown. After actions that open tabs or start
 * runs, `awaitSettled` or `await` polls before the next assertion.
 */
class TabJobsTest {
    @TempDir Path dir;

    @Test
    void splitThenRenameDuplicateAndMoveTabsThroughTheTabActions() {
        try (var d = new PanelDriver(dir)) {
            // The draft typed into the first tab is what the duplicate must carry over at the
            // later check.
            d.type("第一页草稿");
            d.click("新开独立会话面板");
            d.awaitSettled();
            assertEquals(List.of("标签页 1", "标签页 2"), d.tabNames());
            assertEquals("", d.inputText(), "the split tab starts empty and selected");
            // The rename action asks through an INPUT dialog, so its answer must be set first.
            d.on(INPUT, r -> "主标签");
            d.tabAction(d.tabs()[0], "重命名标签页");
            d.tabAction(d.tabs()[0], "复制标签页");
            d.awaitSettled();
            assertEquals(List.of("主标签", "标签页 2", "主标签 副本"), d.tabNames());
            assertEquals("第一页草稿", d.inputText(), "the copy is selected and keeps the draft");
            // Moving index 2 left swaps it with index 1, so the copy lands between the renamed tab
            // and the split tab.
            d.tabAction(d.tabs()[2], "标签左移");
            assertEquals(List.of("主标签", "主标签 副本", "标签页 2"), d.tabNames());
            // The first tab moving left and the last tab moving right must both leave the order
            // unchanged.
            d.tabAction(d.tabs()[0], "标签左移");
            d.tabAction(d.tabs()[2], "标签右移");
            assertEquals(List.of("主标签", "主标签 副本", "标签页 2"), d.tabNames(), "no move past either end");
        }
    }

    @Test
    void closingABusyTabAsksReopenBringsItBackAndTheLastTabStays() {
        try (var d = new PanelDriver(dir)) {
            d.click("新开独立会话面板");
            d.awaitSettled();
            // The wait command keeps the run busy long enough for both close attempts to hit a
            // running tab.
            d.send("wait 40");
            d.await("the wait step", () -> d.status().equals("正在调用 wait"));
            // The split tab is selected, so this is the session of the tab about to be closed,
            // kept to compare after reopening.
            String session = d.panel().sessionId();
            Component strip = d.window.getComponent();
            d.on(YES_NO, r -> false);
            // Index 1 is the close button of the second tab; declining the YES_NO question must
            // leave both tabs and the run alive.
            d.click(strip, "关闭标签页", 1);
            assertEquals(2, d.tabs().length);
            assertTrue(d.running());
            d.on(YES_NO, r -> true);
            d.click(strip, "关闭标签页", 1);
            assertEquals(List.of("标签页 1"), d.tabNames());
            // One question per close attempt: the declined one and the accepted one.
            assertEquals(2, d.asked(YES_NO).size());
            assertTrue(PanelDriver.buttons(strip, "关闭标签页").isEmpty(), "the last tab has no close button");
            // Removing the only tab directly through the content manager is refused too, not just
            // hidden in the strip.
            assertFalse(PanelDriver.edt(() -> d.window.getContentManager().removeContent(d.tabs()[0], true)));
            Path saved = dir.resolve(".codeghost/sessions/" + session + ".json");
            // Reopening needs the stopped run's session file, so the test waits for it to be
            // written.
            d.await("the stopped run's session", () -> Files.exists(saved));
            d.tabAction(d.tabs()[0], "恢复关闭的标签");
            d.awaitSettled();
            assertEquals(List.of("标签页 1", "标签页 2"), d.tabNames());
            // The reopened tab takes back the closed tab's session id rather than starting a new
            // one.
            assertEquals(session, d.panel().sessionId());
            assertTrue(d.transcript().contains("任务已停止"), "the reopened tab shows its stopped session: " + d.transcript());
        }
    }

    @Test
    void tabsSelectionDraftAndSettingsSurviveARestart() {
        try (var d = new PanelDriver(dir)) {
            // Set directly on the settings object, so the restart must persist it without the
            // settings page.
            PanelDriver.settings().maxMinutes = 90;
            d.on(INPUT, r -> "长期标签");
            d.tabAction(d.tabs()[0], "重命名标签页");
            d.click("新开独立会话面板");
            d.awaitSettled();
            // Two splits give the order 长期标签, 标签页 2, 标签页 3 before the move.
            d.click("新开独立会话面板");
            d.awaitSettled();
            d.tabAction(d.tabs()[1], "标签右移"); // selects it: order 长期标签, 标签页 3, 标签页 2
            // The draft goes into the tab selected by the move, so the restart must restore both
            // the selection and this text.
            d.type("没发出的草稿");
            d.restart();
            assertEquals(List.of("长期标签", "标签页 3", "标签页 2"), d.tabNames());
            assertEquals("标签页 2", PanelDriver.edt(() -> d.window.getContentManager().getSelectedContent().getDisplayName()));
            assertEquals("没发出的草稿", d.inputText());
            assertEquals(90, PanelDriver.settings().maxMinutes);
        }
    }

    @Test
    void sendingWithoutARuntimeOpensTheSettingsPageWhichRefusesAScriptAndSavesAValidForm() {
        try (var d = new PanelDriver(dir, StandIn.EXE.toString(), "confirm-changes")) {
            // Clearing the executable on the EDT forces the send below to stop and open the
            // settings page.
            StandInHost.onEdt(() -> PanelDriver.settings().executable = "");
            // Declining the page leaves the status asking for a runtime and the text unsent.
            d.on(SETTINGS, r -> false);
            d.send("write a.txt 1");
            assertEquals("请先选择 CodeGhost 运行程序", d.status());
            assertEquals(1, d.asked(SETTINGS).size());
            d.on(SETTINGS, r -> {
                Component form = (Component) r.options().getFirst();
                // The history already counts the current request, so size 2 marks the first form
                // after the declined page; it gets a script path, and the third form gets the real
                // executable.
                boolean first = d.asked(SETTINGS).size() == 2;
                PanelDriver.first(form, TextFieldWithBrowseButton.class, f -> true).setText(first ? "/opt/codeghost.sh" : StandIn.EXE.toString());
                PanelDriver.first(form, JSpinner.class, s -> true).setValue(90);
                // Index 5 is the combo choice the save check below expects as permission mode
                // fullauto.
                PanelDriver.first(form, JComboBox.class, c -> true).setSelectedIndex(5);
                return true;
            });
            d.click("CodeGhost 设置");
            // Declined page, refused script form, then the accepted form: three pages in all.
            assertEquals(3, d.asked(SETTINGS).size(), "the refused script path keeps the page open");
            assertEquals("请选择官方 CodeGhost 可执行文件的绝对路径，不支持脚本", d.asked(MESSAGE).getFirst().message());
            var saved = PanelDriver.settings();
            assertEquals(List.of(StandIn.EXE.toString(), 90, "fullauto"), List.of(saved.executable, saved.maxMinutes, saved.permissionMode));
            // The unsent text stays in the input, so sending again reuses it.
            assertEquals("write a.txt 1", d.inputText());
            d.click("发送");
            d.awaitIdle();
            // A file written plus the permission line in the transcript shows the saved settings
            // reached the run.
            assertTrue(Files.exists(dir.resolve("a.txt")) && d.transcript().contains("权限：fullauto"), d.transcript());
        }
    }

    @Test
    void discoveryFindsTheStandInThroughTheRuntimeNotice(@TempDir Path home) throws Exception {
        Path notice = home.resolve(".local/share/CodeGhost/ide-runtime.json");
        Files.createDirectories(notice.getParent());
        // The notice names the product id and the executable path that discovery must read.
        Files.writeString(notice, "{\"productId\":\"cn.ixtadex.codeghost\",\"path\":\"" + StandIn.EXE + "\"}");
        String userHome = System.getProperty("user.home");
        // Discovery looks under user.home, which is pointed at the temporary home and restored in
        // the finally block.
        System.setProperty("user.home", home.toString());
        // An empty executable leaves the runtime notice as the only way to find the runtime.
        try (var d = new PanelDriver(dir, "", "fullauto")) {
            assertTrue(d.status().startsWith("已连接 CodeGhost v"), d.status());
            assertEquals(StandIn.EXE.toString(), PanelDriver.settings().executable);
        } finally { System.setProperty("user.home", userHome); }
    }
}
