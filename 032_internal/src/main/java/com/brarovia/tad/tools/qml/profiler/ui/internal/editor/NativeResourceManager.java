/*
 * Counts open profiler editors in a process-wide singleton and, when the count drops to zero or
 * below, calls dispose on each registered Disposable. Each createEditor is meant to pair with one
 * disposeEditor, and all methods synchronize, so counting and disposal never interleave.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import java.util.LinkedList;
import java.util.List;

/**
 * Resource manager to destroy native object when they no more needed.
 */
public class NativeResourceManager {

    private int nEditors = 0;
    private final List<Disposable> listeners = new LinkedList<Disposable>();

    private NativeResourceManager() {
    }

    public synchronized void addDisposeListener(Disposable listener) {
        listeners.add(listener);
    }

    public synchronized void removeDisposeListener(Disposable listener) {
        listeners.remove(listener);
    }

    public synchronized void createEditor() {
        nEditors++;
    }

    public synchronized void disposeEditor() {
        nEditors--;
        // Example: with two editors open the count is 2; closing one leaves 1 and nothing is
        // disposed, while closing the second reaches 0 and disposes every listener.
        if (nEditors <= 0) {
            //destroy native objects
            for (Disposable disposable : listeners) {
                disposable.dispose();
            }
        }
    }

    public interface Disposable {

        public void dispose();
    }

    public static synchronized NativeResourceManager getInstance() {
        if (instance == null) {
            instance = new NativeResourceManager();
        }
        return instance;
    }

    private static NativeResourceManager instance;
}
