/*
 * Copies one asset to a file through a temporary file beside it, so the destination only ever
 * receives a finished copy.
 */
package com.torvibex.container.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetUtils {

    /**
     * Copies a file of the app's assets to dest, over an existing file only with overwrite.
     *
     * @return true when dest holds the asset's data.
     */
    public static boolean copy(Context context, String assetPath, File dest, boolean overwrite) {
        if (dest.exists() && !overwrite) {
            // An existing file counts as done without its content being checked.
            return true;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        File tmp = new File(dest.getPath() + ".tmp");
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the asset, which ends the loop.
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.w("AssetUtils", "copy of " + assetPath + " failed", e);
            tmp.delete();
            return false;
        }
        // When the rename fails with dest present, dest is deleted and the rename is tried once
        // more.
        return tmp.renameTo(dest) || (dest.delete() && tmp.renameTo(dest));
    }
}
