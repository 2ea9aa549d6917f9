/*
 * Stand-in for the IntelliJ Platform: the parent/child tree of Disposables. Disposing a parent
 * disposes its children first (newest first), and each object is disposed at most once.
 */
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;

import java.util.*;

public final class Disposer {
    private Disposer() {}
    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
    private static final Map<Disposable, Disposable> PARENT = new IdentityHashMap<>();
    private static final Set<Disposable> DISPOSED = Collections.newSetFromMap(new WeakHashMap<>());

    /** Registering under a parent that is already disposed disposes the child at once. */
    public static void register(Disposable parent, Disposable child) {
        boolean late;
        synchronized (Disposer.class) {
            late = DISPOSED.contains(parent);
            if (!late) {
                Disposable old = PARENT.put(child, parent);
                if (old != null) removeChild(old, child);
                CHILDREN.computeIfAbsent(parent, key -> new ArrayList<>()).add(child);
            }
        }
        if (late) dispose(child);
    }

    public static boolean isDisposed(Disposable disposable) {
        synchronized (Disposer.class) { return DISPOSED.contains(disposable); }
    }

    public static void dispose(Disposable disposable) {
        List<Disposable> children;
        synchronized (Disposer.class) {
            if (!DISPOSED.add(disposable)) return;
            children = CHILDREN.remove(disposable);
            Disposable parent = PARENT.remove(disposable);
            if (parent != null) removeChild(parent, disposable);
        }
        if (children != null) for (Disposable child : children.reversed()) {
            try { dispose(child); } catch (RuntimeException e) { Logger.getInstance(Disposer.class).warn("dispose failed", e); }
        }
        disposable.dispose();
    }

    private static void removeChild(Disposable parent, Disposable child) {
        List<Disposable> list = CHILDREN.get(parent);
        if (list != null) list.removeIf(item -> item == child);
    }
}
