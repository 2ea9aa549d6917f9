/*
 * Stand-in for the IntelliJ Platform: a typed key for the data an AnActionEvent carries.
 */
package com.intellij.openapi.actionSystem;

public final class DataKey<T> {
    private final String name;
    private DataKey(String name) { this.name = name; }
    public static <T> DataKey<T> create(String name) { return new DataKey<>(name); }
    @Override public String toString() { return name; }
}
