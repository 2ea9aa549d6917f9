/*
 * Stand-in for the IntelliJ Platform: a set of subscriptions that ends when it is disposed.
 */
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public final class MessageBusConnection implements Disposable {
    private final MessageBus bus;
    MessageBusConnection(MessageBus bus) { this.bus = bus; }
    public <L> void subscribe(Topic<L> topic, L handler) { bus.subscribe(this, topic, handler); }
    @Override public void dispose() { bus.disconnect(this); }
}
