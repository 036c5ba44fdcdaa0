/*
 * Names the app's preference files by enum constant and opens them, in multi-process mode only
 * when the caller asks for it.
 */
package com.torvibex.container;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preference files.
 */
public enum PrefsFile {
    /** What the user owns: purchases, serials, prices. */
    BuyState,
    /** What the app knows of the bases. */
    Bases;

    /**
     * @param multiProcess read the file anew from disk, as another process may have written it.
     */
    @SuppressWarnings("deprecation")
    public static SharedPreferences open(Context context, PrefsFile file, boolean multiProcess) {
        // The file name is the constant's name, so renaming BuyState or Bases would open a
        // different, empty file.
        return context.getSharedPreferences(file.name(),
                multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public static SharedPreferences get(Context context, PrefsFile file) {
        return open(context, file, false);
    }
}
