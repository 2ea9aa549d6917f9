/*
 * Stand-in for the IntelliJ Platform: a page-to-IDE query. inject gives the JS call the page would
 * make; post hands a page message to the handlers the way that call would, and returns the Response.
 */
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public final class JBCefJSQuery implements Disposable {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final String function = "cefQuery_" + IDS.incrementAndGet();
    private final List<Function<? super String, ? extends Response>> handlers = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    private JBCefJSQuery() {}

    public static JBCefJSQuery create(JBCefBrowser browser) {
        JBCefJSQuery query = new JBCefJSQuery();
        browser.addQuery(query);
        return query;
    }

    public void addHandler(Function<? super String, ? extends Response> handler) { handlers.add(handler); }
    public String inject(String jsExpression) { return "window." + function + "({request: '' + (" + jsExpression + ")});"; }

    /** The first non-null handler response, or null when there is none or the query is disposed. */
    public Response post(String request) {
        if (disposed) return null;
        for (var handler : handlers) {
            Response response = handler.apply(request);
            if (response != null) return response;
        }
        return null;
    }

    @Override public void dispose() { disposed = true; handlers.clear(); }

    public static final class Response {
        private final String response;
        private final int errCode;
        private final String errMsg;
        public Response(String response) { this(response, 0, null); }
        public Response(String response, int errCode, String errMsg) { this.response = response; this.errCode = errCode; this.errMsg = errMsg; }
        public String getResponse() { return response; }
    }
}
