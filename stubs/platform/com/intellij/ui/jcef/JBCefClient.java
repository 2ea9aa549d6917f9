/*
 * Stand-in for the IntelliJ Platform: a browser's client; it keeps the request handlers added to it.
 */
package com.intellij.ui.jcef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefRequestHandlerAdapter;

public final class JBCefClient {
    private final List<CefRequestHandlerAdapter> handlers = new CopyOnWriteArrayList<>();
    JBCefClient() {}
    public void addRequestHandler(CefRequestHandlerAdapter handler, CefBrowser browser) { handlers.add(handler); }
    public List<CefRequestHandlerAdapter> getRequestHandlers() { return List.copyOf(handlers); }
}
