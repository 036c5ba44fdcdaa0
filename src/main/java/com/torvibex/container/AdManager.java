package com.torvibex.container;

import android.app.Activity;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.Branding;

/**
 * Ads as the branding allows them.
 */
public class AdManager {

    public static boolean isEnabled() {
        return !Branding.getInstance().isAdsDisabled(LaunchApplication.getInstance());
    }

    public static boolean willShowAd(Activity activity) {
        return !Branding.getInstance().isAdsDisabled(activity);
    }
}
