/*
 * A mutable description of one download. It is also the key of HttpDownloader's job map, and since
 * it does not override equals or hashCode, that map matches tasks by identity.
 */
package com.torvibex.component.http_downloader;

import java.io.File;
import java.util.HashMap;

/**
 * What to download; extras carry the caller's own data along with the job.
 */
public class DownloadTask {
    public String url;
    /** The folder the file is written to. */
    public File directory;
    public String fileName;
    /** The file's size in bytes, 0 if unknown. */
    public long size;
    /** A broken download goes on from the bytes already written. */
    public boolean resumable;
    /** The user is told when the download fails. */
    public boolean showNotification = true;
    public final HashMap<String, Object> extras = new HashMap<>();
}
