/*
 * Stand-in for the IntelliJ Platform: the selection listeners of all editors; a listener is removed
 * when its parent Disposable is disposed.
 */
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EditorEventMulticaster {
    private final List<SelectionListener> listeners = new CopyOnWriteArrayList<>();

    public void addSelectionListener(SelectionListener listener, Disposable parent) {
        listeners.add(listener);
        Disposer.register(parent, () -> listeners.remove(listener));
    }

    /** Called by the stand-in editors when their selected range changes. */
    public void fireSelectionChanged(SelectionEvent event) { for (SelectionListener listener : listeners) listener.selectionChanged(event); }
}
