/*
 * Pairs a download job with the downloader that runs it. A caller holding only this object, e.g.
 * from SearchConfig's map, can then stop the job by handing its request back to that downloader.
 */
package com.evrivo.core;

import com.torvibex.component.http_downloader.DownloadJob;
import com.torvibex.component.http_downloader.HttpDownloader;

/**
 * The download of a base of pictures that articles show.
 */
public class PictureDownload {
    private final HttpDownloader downloader;
    private final DownloadJob job;

    public PictureDownload(HttpDownloader downloader, DownloadJob job) {
        this.downloader = downloader;
        this.job = job;
    }

    /** The download stops; its job reports CANCELED. */
    public void cancel() {
        downloader.cancel(job.request);
    }
}
