/*
 * Stand-in for the IntelliJ Platform: a project's message bus. Subscribers connect with a parent
 * Disposable; syncPublisher calls every subscriber of a topic at once, on the caller's thread.
 */
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageBus {
    private record Subscription(MessageBusConnection connection, Topic<?> topic, Object handler) {}
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    public MessageBusConnection connect(Disposable parent) {
        MessageBusConnection connection = new MessageBusConnection(this);
        Disposer.register(parent, connection);
        return connection;
    }

    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> type = topic.getListenerClass();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "publisher of " + topic;
            for (Subscription subscription : subscriptions) if (subscription.topic() == topic) {
                // A handler that throws stops delivery here, so later subscribers are skipped,
                // whereas the platform's bus keeps calling the remaining subscribers.
                try { method.invoke(subscription.handler(), args); }
                catch (InvocationTargetException e) { throw e.getCause(); }
            }
            return null;
        }));
    }

    void subscribe(MessageBusConnection connection, Topic<?> topic, Object handler) { subscriptions.add(new Subscription(connection, topic, handler)); }
    void disconnect(MessageBusConnection connection) { subscriptions.removeIf(subscription -> subscription.connection() == connection); }
}
