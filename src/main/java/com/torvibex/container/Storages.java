/*
 * Lists the storage directories for product bases: a "bases" folder in the app's internal files
 * dir, always recorded as mounted, and the app's external "bases" folder when the system gives
 * one, with its state at that moment. getAll can filter by state; the helpers test a list for
 * internal or external entries and whether storages are mounted. An Asset is a snapshot and does
 * not follow later state changes.
 */
package com.torvibex.container;

import android.content.Context;
import android.os.Environment;

import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * The places on the device where the app keeps the bases of its products: the app's own storage,
 * then the external storage where there is one.
 */
public class Storages {

    public static class Asset {
        public final String path;
        final String state;
        final boolean internal;

        /**
         * Keeps the absolute path and the state as they are at creation.
         */
        Asset(File dir, String state, boolean internal) {
            this.path = dir.getAbsolutePath();
            this.state = state;
            this.internal = internal;
        }
    }

    /** The app's own storage. */
    public static final Asset INTERNAL = internal(LaunchApplication.getInstance());

    private static Asset internal(Context context) {
        // Internal storage is always recorded as MEDIA_MOUNTED, so it passes a filter on that
        // state.
        return new Asset(new File(context.getFilesDir(), "bases"), Environment.MEDIA_MOUNTED, true);
    }

    /**
     * @param state the storage state (Environment.MEDIA_*) the storages must be in, null for all.
     */
    public static LinkedList<Asset> getAll(String state) {
        Context context = LaunchApplication.getInstance();
        LinkedList<Asset> result = new LinkedList<Asset>();
        result.add(internal(context));
        // Null when external storage is not available; then only the internal entry is listed.
        File external = context.getExternalFilesDir("bases");
        if (external != null) {
            result.add(new Asset(external, Environment.getExternalStorageState(external), false));
        }
        if (state != null) {
            // Walks backwards so a removal does not shift entries not yet visited; filtering
            // [internal, external] on MEDIA_MOUNTED with the external one unmounted leaves
            // [internal].
            for (int i = result.size() - 1; i >= 0; i--) {
                if (!state.equals(result.get(i).state)) {
                    result.remove(i);
                }
            }
        }
        return result;
    }

    public static boolean hasInternal(List<Asset> storages) {
        for (Asset storage : storages) {
            if (storage.internal) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasExternal(List<Asset> storages) {
        for (Asset storage : storages) {
            if (!storage.internal) {
                return true;
            }
        }
        return false;
    }

    /** The storage can be written to now. */
    public static boolean isValid(Asset storage) {
        // A null storage gives false.
        return storage != null && Environment.MEDIA_MOUNTED.equals(storage.state);
    }

    public static boolean areValid(Asset[] storages) {
        // A null or empty array gives false, not a vacuous true; otherwise every entry must be
        // mounted.
        if (storages == null || storages.length == 0) {
            return false;
        }
        for (Asset storage : storages) {
            if (!isValid(storage)) {
                return false;
            }
        }
        return true;
    }
}
