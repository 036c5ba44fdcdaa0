/*
 * Maps resource names to ids through Resources.getIdentifier, which returns 0 for a missing name,
 * and reads strings by id or by name. Most lookups use the application instance and its package,
 * while getStringId uses the context it is given.
 */
package com.torvibex.container.util;

import android.support.v4.content.ContextCompat;
import android.graphics.drawable.Drawable;
import android.content.Context;
import android.content.res.Resources;

import com.torvibex.dictionary.LaunchApplication;

/**
 * Looks the app's resources up by name.
 */
public class ResourceUtils {

    private static int getIdentifier(String name, String type) {
        LaunchApplication app = LaunchApplication.getInstance();
        // Names are looked up in the app's own package only.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /**
     * @return 0 when the app has no string of that name
     */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * @return the id of the app's layout of that name, 0 if there is none
     */
    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    /**
     * Throws Resources.NotFoundException when the app has no string of that name.
     */
    public static String getStringByName(String name) {
        int id = getIdentifier(name, "string");
        // getIdentifier returns 0 when no such string exists; throwing here puts the name in the
        // message instead of looking up id 0.
        if (id == 0) {
            throw new Resources.NotFoundException("string " + name);
        }
        return LaunchApplication.getInstance().getString(id);
    }

    public static String getString(int id) {
        return LaunchApplication.getInstance().getString(id);
    }

    /**
     * @return the id of the app's view id of that name, 0 if there is none
     */
    public static int getIdByName(String name) {
        return getIdentifier(name, "id");
    }

    public static Drawable getDrawable(Context context, int id) {
        // ContextCompat picks the platform method that fits the API level and applies the
        // context's theme.
        return ContextCompat.getDrawable(context, id);
    }

    /** The string naming a language by its code ("lang_" + code); 0 if the app has none. */
    public static int getLanguageNameRes(Resources resources, String language) {
        // For example, "de" looks up lang_de.
        return resources.getIdentifier("lang_" + language, "string", LaunchApplication.getInstance().getPackageName());
    }
}
