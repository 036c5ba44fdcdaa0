/*
 * Checks whether a folder, created first if it is missing, has at least the given number of usable
 * bytes.
 */
package com.torvibex.component.http_downloader;

import java.io.File;

/**
 * Room on the storages that downloads are written to.
 */
public class StorageUtils {

    /** The folder (made if missing) has room for so many bytes. */
    public static boolean hasFreeSpace(File dir, long bytes) {
        dir.mkdirs();
        return dir.getUsableSpace() >= bytes;
    }
}
