package com.torvibex.component.http_downloader;

import java.util.HashMap;

/**
 * What to download; extras carry the caller's own data along with the job.
 */
public class DownloadTask {
    public final HashMap<String, Object> extras = new HashMap<>();
}
