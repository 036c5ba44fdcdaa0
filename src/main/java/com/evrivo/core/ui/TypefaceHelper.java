/*
 * Applies the brand's list font, given as an asset path in branding_list_font, to a text view.
 */
package com.evrivo.core.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.util.ActivityHelper;

/**
 * The brand's font of the word lists (res/values/branding.xml, branding_list_font).
 */
public class TypefaceHelper {
    public static void applyTypeface(Context context, TextView view) {
        String path = context.getString(R.string.branding_list_font);
        // An empty string means there is no brand font, and the view keeps its current typeface.
        if (!TextUtils.isEmpty(path)) {
            view.setTypeface(ActivityHelper.loadTypeface(context.getAssets(), path));
        }
    }
}
