/*
 * Stand-in for the IntelliJ Platform: a logger that writes warnings to standard error.
 */
package com.intellij.openapi.diagnostic;

public final class Logger {
    private final String category;
    private Logger(String category) { this.category = category; }
    public static Logger getInstance(Class<?> type) { return new Logger(type.getName()); }
    public void warn(String message, Throwable cause) {
        System.err.println("WARN - " + category + " - " + message + (cause == null ? "" : ": " + cause));
    }
}
