package com.torvibex.component.http_downloader;

/**
 * One task as the downloader runs it.
 */
public class DownloadJob {
    public final DownloadTask request;
    public DownloadStatus status = DownloadStatus.CONNECTING;

    public DownloadJob(DownloadTask request) {
        this.request = request;
    }
}
