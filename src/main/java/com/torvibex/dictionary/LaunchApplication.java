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

    private static com.torvibex.container.product.Product2 currentProduct;
    private final java.util.WeakHashMap<android.app.Activity, com.evrivo.core.DictionaryController> controllers =
            new java.util.WeakHashMap<android.app.Activity, com.evrivo.core.DictionaryController>();
    private com.evrivo.core.DictionaryController currentController;

    /**
     * The product whose dictionary the screens show: the one whose word list was opened last, at
     * first the main product.
     */
    public static com.torvibex.container.product.Product2 getCurrentProduct() {
        return currentProduct != null ? currentProduct : getMainProduct();
    }

    public static void setCurrentProduct(com.torvibex.container.product.Product2 product) {
        currentProduct = product;
    }

    public com.torvibex.container.DictionaryManager getDictionaryManager() {
        return com.torvibex.container.DictionaryManager.getInstance();
    }

    /**
     * Each screen has its own dictionary controller.
     */
    public com.evrivo.core.DictionaryController getController(android.app.Activity activity) {
        com.evrivo.core.DictionaryController controller = controllers.get(activity);
        if (controller == null) {
            controller = new com.evrivo.core.DictionaryController(activity);
            controllers.put(activity, controller);
        }
        return currentController = controller;
    }

    /**
     * The controller a screen asked for last.
     */
    public com.evrivo.core.DictionaryController getCurrentController() {
        return currentController;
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

    /**
     * The app's shared data: the flashcards.
     */
    public static class Services {
        private com.torvibex.container.flashcard.FlashCardDeck flashCardDeck;

        /**
         * The deck, read from its store on first use.
         */
        public synchronized com.torvibex.container.flashcard.FlashCardDeck getFlashCardDeck() {
            if (flashCardDeck == null) {
                flashCardDeck = com.torvibex.container.flashcard.FlashCardDeck.load();
            }
            return flashCardDeck;
        }
    }

    private final Services services = new Services();
    private final com.torvibex.container.AdManager ads = new com.torvibex.container.AdManager();

    public com.torvibex.container.AdManager getAds() {
        return ads;
    }

    public Services getServices() {
        return services;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        analytics = new com.evrivo.analytics.AnalyticsTracker(this);
        com.torvibex.container.config.SyncManager.resumePendingRequests(this);
    }

    /** What the app's assets are bound to: the country the app is used in. */
    public static class AssetBinder {
        private final String countryCode;

        AssetBinder(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }

    public AssetBinder getAssetBinder(android.app.Activity activity) {
        return new AssetBinder(activity.getResources().getConfiguration().locale.getCountry());
    }

    /** A screen shows articles: its renderer can show them again in new settings. */
    public boolean isManagerReady() {
        return currentController != null && currentController.getTranslationController() != null;
    }

    /** The renderer of the articles of the screen that asked for a dictionary last. */
    public com.evrivo.translation.TranslationController getManager() {
        return currentController.getTranslationController();
    }

    /** A trial build: the main product runs a trial until it is bought. */
    public static boolean hasTrial() {
        return isTrialBuild();
    }

    /** The current product is sold: until it is bought, it shows only its demo entries (LicenseManager.isDemo). */
    public static boolean hasDemo() {
        return !getCurrentProduct().free;
    }
}
