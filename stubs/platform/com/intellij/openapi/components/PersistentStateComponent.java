/*
 * Stand-in for the IntelliJ Platform: a service whose state the host loads when the service is
 * created and saves (as JSON, one file per @State name) when it saves settings.
 */
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();
    void loadState(T state);
}
