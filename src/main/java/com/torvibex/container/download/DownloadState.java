/*
 * Wraps one download update (product base, status and event type) so it can travel as a Bundle and
 * be read back. Both constructors reject any missing field with a NullPointerException, and
 * tryConsume lets exactly one handler claim the update.
 */
package com.torvibex.container.download;

import android.os.Bundle;

import com.torvibex.component.http_downloader.DownloadJob;
import com.torvibex.component.http_downloader.DownloadStatus;
import com.torvibex.component.http_downloader.DownloadListener;
import com.torvibex.container.product.DownloadBase;

public class DownloadState {
    public final DownloadBase base;
    public final DownloadStatus status;
    public final DownloadListener.DownloadState type;

    private Bundle bundle;
    private boolean consumed;

    /**
     * Rebuilds a state from a received Bundle. An empty Bundle is refused up front, and a Bundle
     * missing any of the three keys fails in validate.
     */
    public DownloadState(Bundle bundle) {
        if (bundle.isEmpty()) {
            throw new IllegalArgumentException("Bundle is empty");
        }
        base = (DownloadBase) bundle.getSerializable("base");
        status = (DownloadStatus) bundle.getSerializable("status");
        type = (DownloadListener.DownloadState) bundle.getSerializable("type");
        this.bundle = bundle;
        validate();
    }

    /**
     * Takes the base from the job's request extras under the key "base", and builds a fresh Bundle
     * only after validation passes.
     */
    public DownloadState(DownloadJob job, DownloadListener.DownloadState type) {
        base = (DownloadBase) job.request.extras.get("base");
        status = job.status;
        this.type = type;
        validate();
        writeToBundle();
    }

    private void validate() {
        Object[] objects = {base, status, type};
        for (Object o : objects) {
            if (o == null) {
                throw new NullPointerException();
            }
        }
    }

    private void writeToBundle() {
        bundle = new Bundle();
        bundle.putSerializable("base", base);
        bundle.putSerializable("status", status);
        bundle.putSerializable("type", type);
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * The first call returns true and marks the state as handled; every later call on the same
     * instance returns false.
     */
    public boolean tryConsume() {
        if (!consumed) {
            consumed = true;
            return true;
        } else {
            return false;
        }
    }
}
