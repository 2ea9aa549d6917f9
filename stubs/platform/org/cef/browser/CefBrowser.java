/*
 * Stand-in for the IntelliJ Platform's JCEF: a browser that can be asked to run a script.
 */
package org.cef.browser;

public interface CefBrowser {
    void executeJavaScript(String code, String url, int line);
}
