/*
 * Stand-in for the IntelliJ Platform: gives the one Application, started on first use; the host
 * clears it at shutdown so the next use starts afresh and reloads saved state.
 */
package com.intellij.openapi.application;

public final class ApplicationManager {
    private ApplicationManager() {}
    private static Application application;

    public static synchronized Application getApplication() {
        if (application == null) application = new Application();
        return application;
    }

    public static synchronized void setApplication(Application value) { application = value; }
}
