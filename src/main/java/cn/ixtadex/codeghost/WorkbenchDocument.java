/*
 * Gives each panel a unique file URL and accepts only that exact URL, or the same URL followed by
 * a fragment, as a frame address.
 */
package cn.ixtadex.codeghost;

import java.util.UUID;

/** Top-level URI owned by one workbench panel; child browser frames must match it exactly. */
public final class WorkbenchDocument {
    private final String url = "file:///__codeghost_workbench__/" + UUID.randomUUID() + "/index.html";

    public String url() {
        return url;
    }

    public boolean allows(String candidate) {
        return candidate != null
                && (candidate.equals(url) || candidate.startsWith(url + "#"));
    }
}
