/*
 * Stand-in for the IntelliJ Platform: an open project folder with its services, user data and
 * message bus. The host (com.intellij.standin.StandInHost) opens and closes projects.
 */
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Key;
import com.intellij.util.messages.MessageBus;

public interface Project extends Disposable {
    <T> T getService(Class<T> serviceClass);
    String getBasePath();
    String getName();
    boolean isDisposed();
    <T> T getUserData(Key<T> key);
    <T> void putUserData(Key<T> key, T value);
    MessageBus getMessageBus();
}
