/*
 * Holds the app-wide state that every screen reaches through the static instance set in onCreate.
 * It hands each activity its own DictionaryController, kept in a weak map, and tracks the current
 * controller. That current controller is set whenever an activity asks for one and again when a
 * known activity resumes; the translation-controller accessors read through it. Static helpers
 * answer product, trial and launch questions by delegating to the catalog, download, trial and
 * branding singletons.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evrivo.analytics.AnalyticsTracker;
import com.evrivo.branding.Branding;
import com.evrivo.core.DictionaryController;
import com.evrivo.prefs.PreferenceUtils;
import com.evrivo.translation.TranslationController;
import com.torvibex.container.AdManager;
import com.torvibex.container.DictionaryManager;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.config.SyncManager;
import com.torvibex.container.flashcard.FlashCardDeck;
import com.torvibex.container.product.GameManager;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.security.trial.TrialManager;

import java.util.WeakHashMap;

/**
 * The app's process: every screen reaches the shared state through getInstance().
 */
public class LaunchApplication extends Application {
    /**
     * Null until onCreate runs, so getInstance and getContext return null before then.
     */
    private static LaunchApplication instance;
    /**
     * Created lazily by getGameManager without synchronization.
     */
    private static GameManager gameManager;

    public static LaunchApplication getInstance() {
        return instance;
    }

    private AnalyticsTracker analytics;

    /**
     * The app's analytics, made when the app starts.
     */
    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * The product this app is made for: the catalog's main product.
     */
    public static Product2 getMainProduct() {
        return ProductCatalog.getInstance().getMainProduct();
    }

    private static Product2 currentProduct;
    /**
     * Activities are held as weak keys, so an activity that is gone can be collected together with
     * its controller.
     */
    private final WeakHashMap<Activity, DictionaryController> controllers =
            new WeakHashMap<Activity, DictionaryController>();
    private DictionaryController currentController;

    /**
     * The product whose dictionary the screens show: the one whose word list was opened last, at
     * first the main product.
     */
    public static Product2 getCurrentProduct() {
        // Falls back to the main product whenever nothing has been set or null was set.
        return currentProduct != null ? currentProduct : getMainProduct();
    }

    public static void setCurrentProduct(Product2 product) {
        currentProduct = product;
    }

    public DictionaryManager getDictionaryManager() {
        return DictionaryManager.getInstance();
    }

    /**
     * Each screen has its own dictionary controller.
     */
    public DictionaryController getController(Activity activity) {
        // Repeated calls for the same activity return the same controller; only a first call
        // creates one.
        DictionaryController controller = controllers.get(activity);
        if (controller == null) {
            controller = new DictionaryController(activity);
            controllers.put(activity, controller);
        }
        // Any activity that asks for its controller also becomes the current one, even before it
        // resumes.
        return currentController = controller;
    }

    /**
     * The controller of the screen resumed last (or, before it resumes, of the screen that asked for one last).
     */
    public DictionaryController getCurrentController() {
        return currentController;
    }

    /**
     * The user turned analytics off in the settings.
     */
    public static boolean isTrackingDisabled() {
        // The default is true, so a missing preference means tracking is enabled.
        return !PreferenceUtils.getBoolean("ga_adjustment", true);
    }

    /**
     * The main product is offered with a promotion.
     */
    public static boolean isPromo() {
        // A null main product counts as no promotion.
        return getMainProduct() != null && getMainProduct().promoEnabled;
    }

    public static boolean isTrialBuild() {
        return Branding.getInstance().isTrialBuild();
    }

    public static boolean isTrialRunning() {
        return TrialManager.getInstance().isRunning();
    }

    /**
     * The main product can be opened now: its dictionary is on the device and the licence lets
     * it open.
     */
    public static boolean isReadyToLaunch() {
        DownloadManager.DownloadState state = DownloadManager
                .getInstance().getDownloadState(getMainProduct(), getMainProduct().getDownload(false));
        // Both conditions must hold: the main product's base is in the assets or downloaded, and
        // checkTrial(false) passes.
        return state != null && state.isAnyOf(DownloadManager.DownloadState.ASSETS,
                DownloadManager.DownloadState.DOWNLOADED)
                && TrialManager.getInstance().checkTrial(false);
    }

    /**
     * A session of use begins; a trial build's trial starts with the first one.
     */
    public void startSession() {
        TrialManager.getInstance().start();
    }

    public static String getVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this checked exception is rethrown
            // unchecked rather than declared.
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
        private FlashCardDeck flashCardDeck;

        /**
         * The deck, read from its store on first use.
         */
        public synchronized FlashCardDeck getFlashCardDeck() {
            // The method is synchronized, so concurrent first calls load the deck only once; later
            // calls return the same deck.
            if (flashCardDeck == null) {
                flashCardDeck = FlashCardDeck.load();
            }
            return flashCardDeck;
        }
    }

    private final Services services = new Services();
    private final AdManager ads = new AdManager();

    public AdManager getAds() {
        return ads;
    }

    public Services getServices() {
        return services;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so code run from the rest of onCreate can already use
        // getInstance.
        instance = this;
        analytics = new AnalyticsTracker(this);
        SyncManager.resumePendingRequests(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Only an activity that has asked for a controller replaces the current one; other
                // activities leave the previous controller in place.
                if (controllers.get(activity) != null) {
                    currentController = controllers.get(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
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

    public AssetBinder getAssetBinder(Activity activity) {
        // A new binder is built on every call from the activity's current locale; the country may
        // be empty if the locale names none.
        return new AssetBinder(activity.getResources().getConfiguration().locale.getCountry());
    }

    /** A screen shows articles: its renderer can show them again in new settings. */
    public boolean hasTranslationController() {
        // Call this before getTranslationController, which dereferences currentController without
        // a check.
        return currentController != null && currentController.getTranslationController() != null;
    }

    /** The renderer of the articles of the current controller's screen. */
    public TranslationController getTranslationController() {
        return currentController.getTranslationController();
    }

    /** A trial build: the main product runs a trial until it is bought. */
    public static boolean hasTrial() {
        return isTrialBuild();
    }

    /** The current product is sold: until it is bought, it shows only its demo entries (LicenseManager.isDemo). */
    public static boolean hasDemo() {
        // Depends on the current product, not the main one, so it changes with setCurrentProduct.
        return !getCurrentProduct().free;
    }
}
