/*
 * Tells whether a regular file exists at a path relative to a storage root; a directory at that
 * path counts as absent.
 */
package com.torvibex.component.http_downloader;

import java.io.File;

/**
 * Files that downloads leave in a storage.
 */
public class DownloadFiles {

    public static boolean exists(File root, String relativePath) {
        return new File(root, relativePath).isFile();
    }
}
