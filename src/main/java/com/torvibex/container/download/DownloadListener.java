/*
 * Defines the app-specific download broadcast action and a callback that receives each download
 * state.
 */
package com.torvibex.container.download;

import com.torvibex.dictionary.LaunchApplication;

public interface DownloadListener {
    public static final String ACTION_DOWNLOAD_BROADCAST = LaunchApplication.getInstance().getPackageName() + ".DownloadBroadcast";

    public void onStateReceived(DownloadState state);
}
