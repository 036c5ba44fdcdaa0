/*
 * Asks the branding whether ads are turned off, either for the app's own context or for a given
 * activity. It also holds the banner's ad unit id, which it reads from the resources by name.
 * createBannerConfig stores the config it builds, so getBannerConfig returns it later. attach
 * passes the web view to the branding's ad banner.
 */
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

    /**
     * The ad unit a banner shows: the string "ad_banner_unit_id" of the package's resources.
     */
    public static class BannerConfig {
        public final String unitId;

        BannerConfig(String unitId) {
            this.unitId = unitId;
        }
    }

    /**
     * The banner of one screen.
     */
    public static class BannerHelper {
        private BannerConfig banner;

        public void setBanner(BannerConfig banner) {
            this.banner = banner;
        }
    }

    private BannerConfig bannerConfig;

    public BannerConfig createBannerConfig(android.content.res.Resources res, String packageName) {
        // getIdentifier returns 0 when no string of that name exists in the package; the unit id
        // is then null instead of the lookup failing.
        int id = res.getIdentifier("ad_banner_unit_id", "string", packageName);
        return bannerConfig = new BannerConfig(id != 0 ? res.getString(id) : null);
    }

    /**
     * The banner made last, or null.
     */
    public BannerConfig getBannerConfig() {
        return bannerConfig;
    }

    /** The article's web view leaves room for the ad banner under it. */
    public static void attach(android.support.v4.app.FragmentActivity activity, android.webkit.WebView webView) {
        Branding.getInstance().getAdBanner().apply(true, webView);
    }
}
