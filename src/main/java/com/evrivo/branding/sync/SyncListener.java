/*
 * Callbacks for a favorites sync: progress reports, then a finish result.
 */
package com.evrivo.branding.sync;

/**
 * Hears a sync of the favorites with the user's account.
 */
public interface SyncListener {
    void onProgress(int start, int count);

    void onFinished(boolean ok);
}
