/*
 * Stand-in for the IntelliJ Platform: runs work on the Swing event thread or a pool, and holds one
 * instance per application service (plugin.xml's applicationService entries and the platform's own).
 */
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.standin.StandInHost;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

public final class Application implements Disposable {
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "ApplicationPool-" + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    Application() {}

    /** Null for a class that is neither a registered service nor a platform (com.intellij) one. */
    public synchronized <T> T getService(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            service = StandInHost.createService(type, null, StandInHost.applicationServices());
            if (service == null) return null;
            services.put(type, service);
            if (service instanceof Disposable disposable) Disposer.register(this, disposable);
        }
        return type.cast(service);
    }

    public void invokeLater(Runnable runnable) { SwingUtilities.invokeLater(runnable); }
    public Future<?> executeOnPooledThread(Runnable runnable) { return pool.submit(runnable); }

    /** Writes the state of every created application service that persists state. */
    public synchronized void saveSettings() { services.values().forEach(service -> StandInHost.saveState(service, PathManager.getConfigDir().resolve("options"))); }

    @Override public void dispose() { pool.shutdown(); }
}
