/*
 * Names the app store this build sells through, read once from the branding_store string when the
 * enum class is loaded.
 */
package com.evrivo.core.market;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.dictionary.LaunchApplication;

/**
 * The app store this build sells through (branding_store).
 */
public enum Store {
    GOOGLE,
    OTHER;

    public static Store current = valueOf(LaunchApplication.getInstance().getString(R.string.branding_store));
}
