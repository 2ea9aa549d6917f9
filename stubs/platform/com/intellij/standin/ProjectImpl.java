/*
 * Stand-in for the IntelliJ Platform: the host's Project: a folder with services (one per class),
 * user data and a message bus. Disposing it (after its tool windows and editors) saves the state of
 * its services under the folder's .idea/.
 */
package com.intellij.standin;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

final class ProjectImpl extends UserDataHolderBase implements Project {
    private final Path base;
    private final MessageBus bus = new MessageBus();
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private volatile boolean disposed;

    ProjectImpl(Path base) { this.base = base; }

    @Override public synchronized <T> T getService(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            if (disposed) return null;
            service = StandInHost.createService(type, this, StandInHost.projectServices());
            if (service == null) return null;
            services.put(type, service);
            if (service instanceof Disposable disposable) Disposer.register(this, disposable);
        }
        return type.cast(service);
    }

    @Override public String getBasePath() { return base.toString(); }
    @Override public String getName() { return base.getFileName() == null ? base.toString() : base.getFileName().toString(); }
    @Override public boolean isDisposed() { return disposed; }
    @Override public MessageBus getMessageBus() { return bus; }

    synchronized void save() { services.values().forEach(service -> StandInHost.saveState(service, base.resolve(".idea"))); }

    @Override public void dispose() { save(); disposed = true; }
    @Override public String toString() { return "Project(" + getName() + ")"; }
}
