/*
 * Stand-in for the IntelliJ Platform: opens a link in the desktop browser (or mail client); without
 * a display it is recorded through TestDialogManager (kind BROWSE).
 */
package com.intellij.ide;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ui.TestDialogManager;

import java.awt.Desktop;
import java.net.URI;
import java.util.List;

public final class BrowserUtil {
    private BrowserUtil() {}
    public static void browse(String url) {
        if (TestDialogManager.answering() || !Desktop.isDesktopSupported()) {
            TestDialogManager.ask(TestDialogManager.Kind.BROWSE, "browse", url, List.of(), null);
            return;
        }
        try {
            URI uri = URI.create(url);
            if (url.regionMatches(true, 0, "mailto:", 0, 7)) Desktop.getDesktop().mail(uri); else Desktop.getDesktop().browse(uri);
        } catch (Exception e) {
            Logger.getInstance(BrowserUtil.class).warn("cannot open " + url, e);
            TestDialogManager.ask(TestDialogManager.Kind.BROWSE, "browse", url, List.of(), null);
        }
    }
}
