/*
 * Resolves theme text appearances and loads asset fonts, keeping each loaded Typeface in a static
 * map keyed by asset path so later calls reuse it. getTypeface reads the article font path from
 * the resources and passes it to loadTypeface.
 */
package com.torvibex.container.util;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.TypedValue;

import java.util.HashMap;
import java.util.Map;

public class ActivityHelper {
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * A font shipped in the assets.
     */
    public static class FontInfo {
        public final String path;

        public FontInfo(String path) {
            this.path = path;
        }
    }

    /**
     * The text appearance of the activity's current theme (0 if it names none).
     */
    public static int getStyle(Activity activity) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so resourceId names the style itself; it stays 0 when
        // the attribute is not set.
        activity.getTheme().resolveAttribute(android.R.attr.textAppearance, value, true);
        return value.resourceId;
    }

    /**
     * Each font file is loaded once per process.
     */
    public static Typeface loadTypeface(AssetManager assets, String path) {
        // The key is the path alone, not the AssetManager passed in.
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assets, path);
            typefaces.put(path, typeface);
        }
        return typeface;
    }

    /** The font of the articles' texts (branding_article_font); null for the system's. */
    public static Typeface getTypeface(android.content.Context context) {
        String path = context.getString(com.berlitz.eglish.phrasebooks.R.string.branding_article_font);
        // An empty path string selects the system font.
        return path.isEmpty() ? null : loadTypeface(context.getAssets(), path);
    }
}
