/*
 * Holds the live state of one DownloadTask: its status and byte count, which the download thread
 * and the handler write, and a cancel flag. The fields are volatile, so a write on one thread is
 * seen by the others. isFirstCompletion is synchronized so that only one caller gets true after a
 * success.
 */
package com.torvibex.component.http_downloader;

/**
 * One task as the downloader runs it.
 */
public class DownloadJob {
    public final DownloadTask request;
    public volatile DownloadStatus status = DownloadStatus.CONNECTING;
    public volatile long downloadedBytes;
    volatile boolean canceled;

    public DownloadJob(DownloadTask request) {
        this.request = request;
    }

    public static boolean isSizeKnown(DownloadJob job) {
        // Any positive size counts as known, while 0 or a negative value is unknown.
        return job.request.size > 0;
    }

    /** The job's end is to be told to the user: it was not canceled and its task asks for it. */
    public boolean shouldNotify() {
        return request.showNotification && status != DownloadStatus.CANCELED;
    }

    /** The job still runs. */
    public boolean isRunning() {
        return status == DownloadStatus.CONNECTING || status == DownloadStatus.DOWNLOADING;
    }

    private boolean completionTold;

    /** True the first time it is asked after the job succeeded. */
    public synchronized boolean isFirstCompletion() {
        // For example, when two listeners ask in turn after SUCCESSFULL, the first gets true and
        // the second gets false.
        if (status != DownloadStatus.SUCCESSFULL || completionTold) {
            return false;
        }
        completionTold = true;
        return true;
    }
}
