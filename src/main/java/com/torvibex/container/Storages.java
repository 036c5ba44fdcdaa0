package com.torvibex.container;

import android.content.Context;
import android.os.Environment;

import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The places on the device where the app keeps the bases of its products: the app's own storage,
 * then the external storage where there is one.
 */
public class Storages {

    public static class Asset {
        public final String path;
        final String state;

        Asset(File dir, String state) {
            this.path = dir.getAbsolutePath();
            this.state = state;
        }
    }

    /**
     * @param state the storage state (Environment.MEDIA_*) the storages must be in, null for all.
     */
    public static Iterable<Asset> getAll(String state) {
        Context context = LaunchApplication.getInstance();
        List<Asset> result = new ArrayList<Asset>(2);
        result.add(new Asset(new File(context.getFilesDir(), "bases"), Environment.MEDIA_MOUNTED));
        File external = context.getExternalFilesDir("bases");
        if (external != null) {
            result.add(new Asset(external, Environment.getExternalStorageState(external)));
        }
        if (state != null) {
            for (int i = result.size() - 1; i >= 0; i--) {
                if (!state.equals(result.get(i).state)) {
                    result.remove(i);
                }
            }
        }
        return result;
    }
}
