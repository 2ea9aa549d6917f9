/*
 * Stand-in for the IntelliJ Platform: a browser that renders nothing. It keeps the HTML and URL it
 * was given (navigation asks the client's request handlers first), the scripts it was asked to run
 * and its JS queries, all readable by tests; find locates the browser shown inside a component.
 */
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;

import java.awt.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.*;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefRequestHandlerAdapter;

public class JBCefBrowser implements Disposable {
    private final JBCefClient client = new JBCefClient();
    private final List<JBCefJSQuery> queries = new CopyOnWriteArrayList<>();
    private final List<String> scripts = new CopyOnWriteArrayList<>();
    private final JPanel component = new JPanel(new BorderLayout());
    private final JLabel label = new JLabel("JCEF 替身：未加载页面", SwingConstants.CENTER);
    private final CefBrowser cefBrowser = (code, url, line) -> { if (!isDisposed()) scripts.add(code); };
    private final CefFrame mainFrame = new CefFrame() {};
    private volatile String html, url;
    private volatile boolean disposed;

    public JBCefBrowser() {
        component.putClientProperty(JBCefBrowser.class, this);
        component.add(label, BorderLayout.CENTER);
    }

    public JBCefClient getJBCefClient() { return client; }
    public CefBrowser getCefBrowser() { return cefBrowser; }
    public JComponent getComponent() { return component; }

    public void loadURL(String url) { if (navigate(url)) { this.url = url; label.setText("JCEF 替身：" + url); } }

    public void loadHTML(String html, String url) {
        if (!navigate(url)) return;
        this.html = html; this.url = url;
        label.setText("JCEF 替身：已载入页面（" + html.length() + " 字符）");
    }

    /** The stand-in's record: the last HTML loaded (null if none) and the current URL. */
    public String getHtml() { return html; }
    public String getURL() { return url; }
    /** Every script passed to executeJavaScript while the browser was alive, in order. */
    public List<String> getExecutedScripts() { return List.copyOf(scripts); }
    public List<JBCefJSQuery> getJSQueries() { return List.copyOf(queries); }
    public boolean isDisposed() { return disposed; }

    /** The browser whose component is root or lies inside it, or null. */
    public static JBCefBrowser find(Component root) {
        if (root instanceof JComponent c && c.getClientProperty(JBCefBrowser.class) instanceof JBCefBrowser browser) return browser;
        if (root instanceof Container container) for (Component child : container.getComponents()) {
            JBCefBrowser found = find(child);
            if (found != null) return found;
        }
        return null;
    }

    void addQuery(JBCefJSQuery query) { queries.add(query); }

    private boolean navigate(String target) {
        if (disposed) return false;
        for (CefRequestHandlerAdapter handler : client.getRequestHandlers())
            if (handler.onBeforeBrowse(cefBrowser, mainFrame, () -> target, false, false)) return false;
        return true;
    }

    @Override public void dispose() { disposed = true; label.setText("JCEF 替身：已关闭"); }
}
