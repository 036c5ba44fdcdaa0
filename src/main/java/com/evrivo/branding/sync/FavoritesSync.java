/*
 * Keeps one process-wide instance, created lazily, that holds the favorites-sync listeners.
 * getInstance and both list methods lock, on the class and on the instance respectively, so
 * listeners can be added and removed from any thread.
 */
package com.evrivo.branding.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * The sync of the favorites with the user's account, for brands that sync them
 * (branding_favorites_sync); its listeners wait for a sync.
 */
public class FavoritesSync {
    private static FavoritesSync instance;
    /**
     * Guarded by the instance lock; a listener added twice is held twice, and remove drops one
     * copy.
     */
    private final List<SyncListener> listeners = new ArrayList<SyncListener>();

    public static synchronized FavoritesSync getInstance() {
        if (instance == null) {
            instance = new FavoritesSync();
        }
        return instance;
    }

    public synchronized void addListener(SyncListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }
}
