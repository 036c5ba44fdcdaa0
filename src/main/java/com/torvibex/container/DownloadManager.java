package com.torvibex.container;

import android.content.Context;

import com.torvibex.component.http_downloader.DownloadFiles;
import com.torvibex.container.product.DownloadBase;
import com.torvibex.container.product.Product2;
import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Knows where the bases of the products are: shipped in the app's assets, downloaded to a storage,
 * or not on the device.
 */
public class DownloadManager {

    public enum DownloadState {
        ASSETS,
        DOWNLOADED,
        MISSED;

        public boolean isAnyOf(DownloadState... states) {
            for (DownloadState state : states) {
                if (state == this) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Where a base's data comes from. */
    public enum Source {ASSETS, SERVER}

    private static DownloadManager instance;
    private final Map<DownloadBase, DownloadState> states = new HashMap<DownloadBase, DownloadState>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public synchronized DownloadState getDownloadState(Product2 product, DownloadBase base) {
        if (base == null) {
            return null;
        }
        DownloadState state = states.get(base);
        if (state == null) {
            state = readState(product, base);
            states.put(base, state);
        }
        return state;
    }

    /** Reads the state of a base anew (after a purchase, download or deletion). */
    public synchronized void update(Product2 product, DownloadBase base) {
        if (base != null) {
            states.put(base, readState(product, base));
        }
    }

    public Source getSource(Product2 product, DownloadBase base) {
        Context context = LaunchApplication.getInstance();
        try {
            context.getAssets().open(base.getAssetFolder() + File.separator + base.getAssetName()).close();
            return Source.ASSETS;
        } catch (IOException e) {
            return Source.SERVER;
        }
    }

    private DownloadState readState(Product2 product, DownloadBase base) {
        if (getSource(product, base) == Source.ASSETS) {
            return DownloadState.ASSETS;
        }
        for (Storages.Asset storage : Storages.getAll(null)) {
            if (DownloadFiles.exists(new File(storage.path), base.getAssetPath(storage))) {
                return DownloadState.DOWNLOADED;
            }
        }
        return DownloadState.MISSED;
    }
}
