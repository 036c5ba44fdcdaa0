/*
 * Single shared broadcaster of product status changes, keyed by product id. Screens add and remove
 * listeners; notifyStatusChanged, reachable only from this package, calls each one on the calling
 * thread. The copy-on-write set lets a listener remove itself during a notification and keeps one
 * entry for a listener added twice.
 */
package com.torvibex.container;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells the screens when what a product has on the device changed (a base downloaded, deleted or
 * unlocked).
 */
public class UpdateNotifier {

    public interface Listener {
        void onStatusChanged(String productId);
    }

    private static final UpdateNotifier instance = new UpdateNotifier();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    public static UpdateNotifier getInstance() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    void notifyStatusChanged(String productId) {
        for (Listener listener : listeners) {
            listener.onStatusChanged(productId);
        }
    }
}
