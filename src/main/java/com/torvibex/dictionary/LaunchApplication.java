package com.torvibex.dictionary;

import android.app.Application;

import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.product.GameManager;

/**
 * The app's process: every screen reaches the shared state through getInstance().
 */
public class LaunchApplication extends Application {
    private static LaunchApplication instance;
    private static GameManager gameManager;

    public static LaunchApplication getInstance() {
        return instance;
    }

    private com.evrivo.analytics.AnalyticsTracker analytics;

    /**
     * The app's analytics, made when the app starts.
     */
    public com.evrivo.analytics.AnalyticsTracker getAnalytics() {
        return analytics;
    }

    public static android.content.Context getContext() {
        return instance;
    }

    /**
     * The product this app is made for: the catalog's main product.
     */
    public static com.torvibex.container.product.Product2 getMainProduct() {
        return com.torvibex.container.product.ProductCatalog.getInstance().getMainProduct();
    }

    /**
     * The user turned analytics off in the settings.
     */
    public static boolean isTrackingDisabled() {
        return !com.evrivo.prefs.PreferenceUtils.getBoolean("ga_adjustment", true);
    }

    /**
     * The main product is offered with a promotion.
     */
    public static boolean isPromo() {
        return getMainProduct() != null && getMainProduct().promoEnabled;
    }

    public static boolean isTrialBuild() {
        return com.evrivo.branding.Branding.getInstance().isTrialBuild();
    }

    public static boolean isTrialRunning() {
        return com.torvibex.security.trial.TrialManager.getInstance().isRunning();
    }

    /**
     * The main product can be opened now: its dictionary is on the device and the licence lets
     * it open.
     */
    public static boolean isReadyToLaunch() {
        com.torvibex.container.DownloadManager.DownloadState state = com.torvibex.container.DownloadManager
                .getInstance().getDownloadState(getMainProduct(), getMainProduct().getDownload(false));
        return state != null && state.isAnyOf(com.torvibex.container.DownloadManager.DownloadState.ASSETS,
                com.torvibex.container.DownloadManager.DownloadState.DOWNLOADED)
                && com.torvibex.security.trial.TrialManager.getInstance().checkTrial(false);
    }

    /**
     * A session of use begins; a trial build's trial starts with the first one.
     */
    public void startSession() {
        com.torvibex.security.trial.TrialManager.getInstance().start();
    }

    public static String getVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The games the drawer offers.
     */
    public static GameManager getGameManager() {
        if (gameManager == null) {
            gameManager = new GameManager();
        }
        return gameManager;
    }

    /**
     * The id of the dictionary the screens show: the main product's.
     */
    public String getCurrentDictionaryId() {
        return getMainProduct().id;
    }

    /**
     * Study (flashcards, games) needs words: a dictionary on the device.
     */
    public boolean hasStudyContent() {
        return PurchaseHelper.hasDictionary();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        analytics = new com.evrivo.analytics.AnalyticsTracker(this);
        com.torvibex.container.config.SyncManager.resumePendingRequests(this);
    }
}
