/*
 * Stand-in for the IntelliJ Platform: there is no Chromium here; JCEF counts as supported only when
 * the system property codeghost.standin.jcef=true (then JBCefBrowser records instead of rendering).
 */
package com.intellij.ui.jcef;

public final class JBCefApp {
    private JBCefApp() {}
    public static boolean isSupported() { return Boolean.getBoolean("codeghost.standin.jcef"); }
}
