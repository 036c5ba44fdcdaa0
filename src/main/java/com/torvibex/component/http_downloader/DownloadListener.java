/*
 * The callback that HttpDownloader posts on its handler's thread, giving the job and whether its
 * status or its progress changed.
 */
package com.torvibex.component.http_downloader;

/**
 * Hears the events of the jobs of an HttpDownloader, on the main thread.
 */
public interface DownloadListener {

    /**
     * STATE: a job's status changed; PROGRESS: more bytes arrived.
     */
    enum DownloadState {
        STATE, PROGRESS
    }

    void onStateChanged(DownloadJob job, DownloadState state);
}
