/*
 * Hosts the CodeGhost web page in a JCEF browser and passes JSON messages both ways. The page
 * calls window.codeghostPost to reach the query handler, and emit sends a 'codeghost' DOM event
 * back into the page. A 15-second one-shot timer starts with the first load. If no 'ready' message
 * stops it, or a 'viewError' arrives, the recovery strip with retry and fallback buttons is shown.
 * Page messages are parsed on the callback thread but acted on through invokeLater, and the
 * disposed flag turns late messages and emits into no-ops once dispose has run.
 */
package cn.ixtadex.codeghost;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.ui.jcef.JBCefJSQuery;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.network.CefRequest;

/** CodeGhost 的嵌入式工作台；无法打开时可切换到兼容界面。 */
public final class WorkbenchView implements Disposable {
    /**
     * Reports whether JCEF is available; the constructor creates a JBCefBrowser without checking
     * this, so this is the test to make first.
     */
    public static boolean supported() {
        return JBCefApp.isSupported();
    }

    private final WorkbenchDocument document = new WorkbenchDocument();
    private final JBCefBrowser browser;
    private final JBCefJSQuery query;
    private final JPanel container = new JPanel(new BorderLayout());
    private final JPanel recovery = new JPanel(new BorderLayout(8, 0));
    private final JLabel status = new JLabel("正在打开 CodeGhost…");
    /**
     * One-shot startup watchdog, stopped by a 'ready' message, by showFailure or by dispose.
     */
    private final Timer startup;
    /**
     * Set only by dispose; checked in the message callback and in emit so nothing reaches the
     * consumer or the browser afterwards.
     */
    private boolean disposed;

    /**
     * Reads /web/index.html from the classpath as UTF-8 and throws IOException if it is absent,
     * before any browser exists; consumer receives every page message except 'viewError', and
     * nativeView runs when the compatible view is chosen.
     */
    public WorkbenchView(Consumer<JsonObject> consumer, Runnable nativeView) throws IOException {
        final String html;
        try (InputStream stream = WorkbenchView.class.getResourceAsStream("/web/index.html")) {
            if (stream == null) throw new IOException("工作台资源缺失");
            html = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        browser = new JBCefBrowser();
        startup = new Timer(15_000, event -> showFailure());
        startup.setRepeats(false);
        query = JBCefJSQuery.create(browser);
        // Registering both as Disposer children ties their disposal to this view's lifetime.
        Disposer.register(this, browser);
        Disposer.register(this, query);

        query.addHandler(text -> {
            try {
                // Text over 15,000,000 characters, or text that is not a JSON object, is answered
                // by the catch below with a 400 response and is never forwarded.
                if (text.length() > 15_000_000) throw new IllegalArgumentException("附件过大");
                JsonObject envelope = JsonParser.parseString(text).getAsJsonObject();
                // Parsing happens on the callback thread and the UI work is deferred to the event
                // dispatch thread, so the 'ok' below is returned before the consumer has run.
                ApplicationManager.getApplication().invokeLater(() -> {
                    if (disposed) return;
                    // A missing 'type' compares as the empty string; 'ready' stops the watchdog
                    // and hides the strip, and the message still falls through to the consumer
                    // below.
                    if ("ready".equals(envelope.has("type") ? envelope.get("type").getAsString() : "")) {
                        startup.stop();
                        recovery.setVisible(false);
                        container.revalidate();
                    }
                    // 'viewError' is handled here alone and never reaches the consumer.
                    if ("viewError".equals(envelope.has("type") ? envelope.get("type").getAsString() : "")) {
                        showFailure();
                    } else {
                        consumer.accept(envelope);
                    }
                });
                return new JBCefJSQuery.Response("ok");
            } catch (RuntimeException exception) {
                return new JBCefJSQuery.Response(null, 400, "界面消息无效");
            }
        });

        browser.getJBCefClient().addRequestHandler(new CefRequestHandlerAdapter() {
            @Override
            public boolean onBeforeBrowse(CefBrowser target, CefFrame frame, CefRequest request,
                                          boolean userGesture, boolean redirect) {
                // Returning true cancels the navigation, so the frame can only go to URLs the
                // document allows or to about:blank.
                return !document.allows(request.getURL()) && !request.getURL().equals("about:blank");
            }
        }, browser.getCefBrowser());

        JPanel actions = new JPanel();
        JButton retry = new JButton("重新打开");
        retry.addActionListener(event -> {
            status.setText("正在打开 CodeGhost…");
            // restart re-arms the 15-second watchdog, so a reload that never reports 'ready' shows
            // the failure strip again.
            startup.restart();
            browser.loadURL(document.url());
        });
        JButton fallback = new JButton("使用兼容界面");
        fallback.addActionListener(event -> nativeView.run());
        actions.add(retry);
        actions.add(fallback);
        recovery.add(status, BorderLayout.CENTER);
        recovery.add(actions, BorderLayout.SOUTH);
        recovery.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        container.add(recovery, BorderLayout.NORTH);

        container.add(browser.getComponent(), BorderLayout.CENTER);
        // The page's placeholder comment is replaced by a function that sends
        // JSON.stringify(value) through the JS query; if the placeholder is absent, replace leaves
        // the page unchanged and no bridge is defined.
        String bridge = "window.codeghostPost=function(value){"
                + query.inject("JSON.stringify(value)") + "};";
        // The HTML is loaded under document.url(), the same URL that emit passes to
        // executeJavaScript.
        browser.loadHTML(html.replace("/*CODEGHOST_BRIDGE*/", bridge), document.url());
        startup.start();
    }

    /**
     * Reached from the watchdog and from a 'viewError' message; stopping the timer keeps it from
     * firing again, and revalidate makes the strip's new visibility take effect.
     */
    private void showFailure() {
        startup.stop();
        status.setText("界面未能打开，任务和草稿仍保留。");
        recovery.setVisible(true);
        container.revalidate();
    }

    public JComponent component() {
        return container;
    }

    public void emit(JsonObject envelope) {
        if (disposed) return;
        // JSON 对象直接作为事件 detail 的字面量注入页面。
        browser.getCefBrowser().executeJavaScript("window.dispatchEvent(new CustomEvent('codeghost',{detail:" + envelope + "}));", document.url(), 0);
    }

    @Override
    public void dispose() {
        // browser and query are disposed by Disposer as registered children, so only the flag and
        // the timer are handled here.
        disposed = true;
        startup.stop();
    }
}
