/*
 * Base activity for the app's screens. It tracks which activity is current and keeps a
 * process-wide list of weak references to live activities. It also drives purchase, trial and
 * dictionary-launch flows from lifecycle callbacks. onCreate registers event handlers, logs the
 * screen and prunes the activity list. onStart and onResume register with the sync and trial
 * managers, run security checks and, for CONTAINER and PRODUCT screens, post trial notices.
 * Activity results are queued in pendingResults and turned into dialogs only from onCreate or
 * onPostResume, and the dialogs it opens lead on close to checkDictionaryState, which either
 * navigates to the dictionary search screen or launches the main product.
 */
package com.torvibex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.AdBanner;
import com.torvibex.container.Dialogs;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.PrefsFile;
import com.torvibex.container.ProductDialogs;
import com.torvibex.container.ProductLauncher;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.PurchaseManager2;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.TextPicker;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.ConfirmDialog;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.drawer.NavigationHelper;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.product.PurchaseStates;
import com.torvibex.container.product.TrialDuration;
import com.torvibex.container.config.IvsDialogs;
import com.torvibex.container.config.SyncManager;
import com.torvibex.container.ui.ActivityTracker;
import com.torvibex.container.ui.Toaster;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.events.ActivityEventHandler;
import com.torvibex.events.Event;
import com.torvibex.events.EventHandler;
import com.torvibex.events.PermissionEventHandler;
import com.torvibex.events.ResultEventHandler;
import com.torvibex.security.SecurityChecker;
import com.torvibex.security.trial.TrialManager;
import com.evrivo.analytics.AnalyticsTracker;
import com.evrivo.branding.Branding;
import com.evrivo.core.billing.client.BillingClient;
import com.evrivo.preferences.AppPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ActionBarActivity extends android.support.v7.app.ActionBarActivity
        implements SyncManager.Listener, CommonDialogFragment.ButtonListener,
        TrialManager.TrialListener {

    /**
     * Set in onCreate, onStart and onResume, and cleared in onDestroy only by the instance it
     * points to; most flows here act only when this instance is the one in front.
     */
    private static ActionBarActivity currentActivity;
    /**
     * Static, so it is false only for the first onStart in the process; onStart passes its
     * negation to the refresh and the security check, then sets it true.
     */
    private static boolean firstStart;
    /**
     * Shared by every instance; weak references let finished activities be collected, and onCreate
     * drops cleared entries before adding itself.
     */
    private static List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();
    /**
     * Static, so one back-press warning state is shared across activities; in ONCE mode it is
     * reloaded from preferences on each back press.
     */
    private static boolean exitWarningShown = false;

    /**
     * Dialog opened by this class; onResume skips trial notices while it is set, and each close
     * listener clears it only if it still refers to the dialog being closed.
     */
    private Dialog currentDialog;
    /**
     * Held weakly, so the caller must keep its own reference to the Runnable or onPause may find
     * it already collected.
     */
    private WeakReference<Runnable> pauseCallback;
    /**
     * True after onCreate and onPostResume, false after onSaveInstanceState and onStop;
     * isActivityResumed reports it.
     */
    private boolean resumed;

    private List<EventHandler> eventHandlers = new ArrayList<EventHandler>();
    /**
     * Activity results keyed by request code, waiting for dispatchPendingResults; a later result
     * with the same code replaces an earlier one.
     */
    private HashMap<Integer, Intent> pendingResults = new HashMap<Integer, Intent>();

    private List<ConfigurationListener> configListeners = new ArrayList<ConfigurationListener>();

    public void addConfigListener(ConfigurationListener listener) {
        this.configListeners.add(listener);
    }

    public void removeConfigListener(ConfigurationListener listener) {
        this.configListeners.remove(listener);
    }

    /**
     * Called from onConfigurationChanged before the toolbar state is reapplied.
     */
    public void notifyConfigurationChanged(Configuration newConfig) {
        for (ConfigurationListener listener : configListeners) {
            listener.notifyConfigurationChanged(newConfig);
        }
    }

    /**
     * Dispatches an {@link Event} to every handler that accepts it.
     *
     * @param event to dispatch
     */
    public void dispatchEvent(Event event) {
        // Every accepting handler runs, unlike onRequestPermissionsResult, which stops at the
        // first handler that takes the result.
        for (EventHandler handler : eventHandlers) {
            if (handler.accepts(event)) {
                handler.handle(event);
            }
        }
    }

    /**
     * Does nothing by default.
     *
     * @param dialog which was shown
     */
    public void onDialogShown(Dialog dialog) {
    }

    public ScreenType getScreenType() {
        // The screen type travels as the serializable intent extra "w"; a missing intent or extra
        // yields UNSPECIFIED, so callers never get null.
        ScreenType screenType = getIntent() != null ? (ScreenType) getIntent().getSerializableExtra("w") : null;
        if (screenType == null) {
            screenType = ScreenType.UNSPECIFIED;
        }
        return screenType;
    }

    public boolean isCurrent() {
        return this == currentActivity;
    }

    protected interface ActivityVisitor {
        /**
         * Called to visit element
         *
         * @param index
         * @param activityRef
         * @return <pre>true</pre> if continue.
         */
        boolean visit(int index, WeakReference<Activity> activityRef);
    }

    /**
     * Returns null both for a missing reference and for one whose activity was collected.
     */
    protected static Activity resolveActivity(WeakReference<Activity> weakRef) {
        return weakRef != null ? weakRef.get() : null;
    }

    protected String getScreenName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Runs on create, resume and configuration change, so the flat action bar and the ad banner
     * are reapplied each time.
     */
    protected void applyToolbarState() {
        if (Branding.getInstance().isToolbarAllowed()) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(0);
            }
        }
        AdBanner adBanner = Branding.getInstance().getAdBanner();
        if (adBanner != null) {
            adBanner.attach(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1122 with result 3344 restores purchases at once and is never queued; every
        // other code is queued for dispatchPendingResults, including 5567, which is also handled
        // right below.
        if (requestCode == 1122) {
            if (resultCode == 3344){
                PurchaseHelper.restorePurchases(this, false, (PurchaseManager2.Callback) null);
            }
        } else {
            pendingResults.put(requestCode, data);
        }
        switch (requestCode) {
            case 5567:
                // For 5567, the register dialog found by its tag is dismissed only when
                // ProductDialogs.handleRegisterResult returns true for the returned result_key.
                if (resultCode == Activity.RESULT_OK) {
                    CommonDialogFragment dialogFragment = (CommonDialogFragment) getSupportFragmentManager()
                            .findFragmentByTag(DialogType.PD_REGISTER_DIALOG_TAG.name());
                    if (dialogFragment != null && dialogFragment.getProduct() != null
                            && ProductDialogs.handleRegisterResult(this, dialogFragment.getProduct(),
                                    data.getExtras().getString("result_key"))) {
                        dialogFragment.dismiss();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Branding.ExitWarning exitWarning = Branding.getInstance().getExitWarningMode();
        SharedPreferences prefs = AppPreferences.getPreferences();
        // Example: in ALWAYS mode the first back press on the task root shows the warning and arms
        // a 5 second reset, so a second press within 5 s leaves and a later one warns again. In
        // ONCE mode the flag comes from preferences, so after the first warning every back press
        // leaves at once.
        if (exitWarning == Branding.ExitWarning.ONCE) {
            exitWarningShown = prefs.getBoolean("exit_wrn_shown", false);
        }
        // Back presses on non-root activities, or with the warning mode NO, go straight to the
        // default handling.
        if (!isTaskRoot() || exitWarning == Branding.ExitWarning.NO) {
            super.onBackPressed();
        } else {
            if (!exitWarningShown) {
                Toaster.show(this, getString(R.string.leave_warning));

                exitWarningShown = true;
                if (exitWarning == Branding.ExitWarning.ONCE) {
                    prefs.edit().putBoolean("exit_wrn_shown", true).apply();
                }
                if (exitWarning == Branding.ExitWarning.ALWAYS) {
                    // Re-arms the warning after 5000 ms; the flag is static, so the reset applies
                    // to whichever activity is shown then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitWarningShown = false;
                        }
                    }, 5000);
                }
            } else {
                super.onBackPressed();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        notifyConfigurationChanged(newConfig);
        applyToolbarState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: onRequestPermissionsResult stops at the first of these handlers that
        // reports handling the result.
        eventHandlers.add(new ResultEventHandler());
        eventHandlers.add(new PermissionEventHandler());
        eventHandlers.add(new ActivityEventHandler());
        this.resumed = true;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }
        currentActivity = this;
        // Product screens are tracked with the main product and a PROMO or DEMO checkout action;
        // without a main product, or with tracking disabled, only the screen name is sent.
        if (LaunchApplication.getMainProduct() != null && !LaunchApplication.isTrackingDisabled()) {
            AnalyticsTracker.ProductInfo productInfo =
                    new AnalyticsTracker.ProductInfo(LaunchApplication.getMainProduct());
            LaunchApplication.getInstance().getAnalytics().trackProductScreen(getScreenName(), productInfo,
                    LaunchApplication.isPromo() ? AnalyticsTracker.CheckoutAction.PROMO :
                            AnalyticsTracker.CheckoutAction.DEMO
            );
        } else {
            LaunchApplication.getInstance().getAnalytics().trackScreen(getScreenName());
        }
        // drop references to activities that were already collected
        forEachActivity(new ActivityVisitor() {
            @Override
            public boolean visit(int i, WeakReference<Activity> activityRef) {
                Activity activity = resolveActivity(activityRef);
                if (activity == null) {
                    // Removing index i during the walk skips no entry, because forEachActivity
                    // goes from the last index down.
                    activities.remove(i);
                }
                return true;
            }
        });
        // The newest activity goes last, so forEachActivity visits it first.
        activities.add(new WeakReference<Activity>(this));
        applyToolbarState();
        ActivityTracker.attach(this);
        // Results that arrived before creation are shown now; onPostResume repeats this for
        // results delivered later.
        dispatchPendingResults();
    }

    protected void forEachActivity(ActivityVisitor visitor) {
        // Walks from newest to oldest; a visitor returning false ends the walk early.
        for (int i = activities.size() - 1; i >= 0; --i) {
            if (!visitor.visit(i, activities.get(i))) {
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Another activity may already have become current before this one is destroyed, so the
        // field is cleared only if it still points here.
        if (currentActivity == this) {
            currentActivity = null;
        }
        // Undoes the listener registrations made in onStart.
        SyncManager.getInstance().removeListener(this);
        TrialManager.getInstance().removeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pauseCallback != null && pauseCallback.get() != null) {
            pauseCallback.get().run();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.resumed = true;
        // Queued results are turned into dialogs only once the activity has resumed.
        dispatchPendingResults();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Stops at the first handler that returns true, so later handlers never see a result
        // already handled.
        for (EventHandler eventHandler : eventHandlers) {
            if (eventHandler.onPermissionResult(requestCode, permissions, grantResults)) {
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        if (getScreenType().isAnyOf(ScreenType.CONTAINER, ScreenType.PRODUCT)) {
            // Posted so the check runs after the current lifecycle work; it is skipped if the
            // activity is finishing or a dialog from this class is already showing.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && currentDialog == null) {
                        showTrialNotices();
                    }
                }
            });
        }
        verifySecurity();
        applyToolbarState();
    }

    public void setPauseCallback(Runnable callback) {
        if (callback == null) {
            pauseCallback = null;
        }
        pauseCallback = new WeakReference<Runnable>(callback);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // From here until onPostResume, isActivityResumed reports false.
        this.resumed = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        currentActivity = this;
        SyncManager.getInstance().addListener(this);
        if (getScreenType().isAnyOf(ScreenType.CONTAINER, ScreenType.PRODUCT)) {
            // Example: the first onStart in the process passes true to both calls, and every later
            // one passes false.
            SyncManager.maybeStartRefresh(getApplicationContext(), !firstStart);
            runSecurityCheck(!firstStart);
        }
        // The sound_offered key is written before the product check, so the download offer is
        // considered only once for this preferences file and shown only if the first catalog
        // product is a sound product.
        if (ProductCatalog.getInstance().hasProducts() &&
                !PrefsFile.get(this, PrefsFile.Bases).contains("sound_offered")) {
            PrefsFile.get(this, PrefsFile.Bases).edit().putBoolean("sound_offered", true).commit();
            if (ProductCatalog.getInstance().getProducts().get(0).isSound()) {
                showOfferDownloadDialog();
            }
        }
        // The billing client is set up once, and only when the catalog has products.
        if (ProductCatalog.getInstance().hasProducts() && !BillingClient.isInitialized()) {
            BillingClient.initialize(this);
        }
        TrialManager.getInstance().addListener(this);
        firstStart = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.resumed = false;
    }

    private void runSecurityCheck(final boolean threaded) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                SecurityChecker.check(ActionBarActivity.this, threaded);
            }
        });
    }

    private void dispatchPendingResults() {
        // Every queued result is dispatched, then the map is emptied so none is shown twice.
        for (Map.Entry<Integer, Intent> entry : pendingResults.entrySet()) {
            dispatchResult(entry);
        }
        pendingResults.clear();
    }

    private void dispatchResult(Map.Entry<Integer, Intent> entry) {
        switch (entry.getKey()) {
            // 5555 shows a confirm dialog for the first serial in RESULT_SERIAL.
            case 5555: {
                String serial = ((String[]) entry.getValue().getSerializableExtra("RESULT_SERIAL"))[0];
                ConfirmDialog.show(this, serial);
                break;
            }
            case 6666: {
                // 6666 uses the first two serials and resolves each id in PRODUCT_IDS through the
                // catalog, keeping list order.
                String[] serials = ((String[]) entry.getValue().getSerializableExtra("RESULT_SERIAL"));
                ArrayList<String> productIds = (ArrayList<String>) entry.getValue().getSerializableExtra("PRODUCT_IDS");
                ArrayList<Product2> products = new ArrayList<Product2>();
                for (String productId : productIds) {
                    products.add(ProductCatalog.getInstance().findProduct(productId));
                }
                ProductDialogs.showPurchaseResult(this, serials[0], serials[1], products.toArray(new Product2[products.size()]));
                break;
            }
            case 7777: {
                // 7777 picks between the multi-product and the single-product success text and
                // passes the restored ids.
                ArrayList<String> productIds = (ArrayList<String>) entry.getValue().getSerializableExtra("listProductIds");
                ProductDialogs.showProductsRestored(this, TextPicker.get().pick(
                        R.string.restore_purchasing_success,
                        R.string.restore_purchasing_success_single_product), productIds);
                break;
            }
        }
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    @Override
    public void onLoggedOut() {
        if (!isFinishing() && currentActivity == this) {
            // Order of replacements matters: %email% inserts a mailto link whose own %email%
            // placeholders are already filled, and the later %subject% step fills the link's
            // subject with the URL-encoded subject text, in which %ivs_my% was replaced first.
            currentDialog = new IvsDialogs.IvsResultDialog(this,
                    Html.fromHtml(getString(R.string.ivs_account_inaccessible)
                            .replace("%ivs_my%", Branding.getInstance().getIvsMyName(this))
                            .replace("%email%", "<a href=\"mailto:%email%?subject=%subject%\">%email%</a>".replace("%email%", Branding.getInstance().getSupportEmail()))
                            .replace("%subject%", Uri.encode(getString(R.string.ivs_account_inaccessible_email_subject)
                                    .replace("%ivs_my%", Branding.getInstance().getIvsMyName(this)))))
            ).setMessageMovementMethod(new LinkMovementMethod())
                    .setListener(new IvsDialogs.IvsResultDialog.OnCloseListener() {
                        @Override
                        public void onClosed(IvsDialogs.IvsResultDialog ivsResultDialog,
                                             boolean activated) {
                            // Cleared only if no newer dialog has replaced it; dictionary state is
                            // then rechecked through onInaccessibleAccountDismissed.
                            if (currentDialog == ivsResultDialog) {
                                currentDialog = null;
                            }
                            onInaccessibleAccountDismissed();
                        }
                    });
            currentDialog.show();
        }
    }

    protected void onInaccessibleAccountDismissed() {
        checkDictionaryState();
    }

    protected void showTrialNotices() {
        // IVS serial products whose purchase type is still UNKNOWN are reported as restored but
        // unpurchased, and their serials are cleared afterwards.
        LinkedList<Product2> pendingIvsProducts = new LinkedList<Product2>();
        for (Product2 product2 : PurchaseType.getIvsSerialProducts()) {
            if (PurchaseType.getPurchaseType(product2) == PurchaseType.UNKNOWN) {
                pendingIvsProducts.add(product2);
            }
        }
        if (!pendingIvsProducts.isEmpty()) {
            onPurchasesChanged(new LinkedList<Product2>(), pendingIvsProducts);
            for (Product2 product : pendingIvsProducts) {
                PurchaseType.clearIvsSerial(product);
            }
        } else if (!PurchaseManager2.getInstance().hasPendingPurchase() &&
                LaunchApplication.getMainProduct() != null &&
                !LaunchApplication.getMainProduct().isBlocked() &&
                LaunchApplication.isReadyToLaunch()) {
            LaunchApplication.getInstance().startSession();
            if (getScreenType().isProduct()) {
                if (TrialManager.getInstance().hasTrialBonus()) {
                    // TrialDuration.getDays returns text, parsed here for the plural form; e.g.
                    // "7" gives the quantityOfDay plural for 7 days.
                    int trialDays = Integer.parseInt(TrialDuration.getDays(LaunchApplication.getMainProduct()));
                    Dialogs.showMessage(this, getString(R.string.trial_good_message_title),
                            getString(R.string.trial_good_message_body,
                                    getResources().getQuantityString(R.plurals.quantityOfDay, trialDays, trialDays)
                            ));
                } else if (TrialManager.getInstance().hasTrialEndDate()) {
                    Calendar c = TrialManager.getInstance().getTrialEndDate();
                    Resources res = getResources();
                    // Calendar.MONTH is zero-based, so it indexes the month array directly; e.g.
                    // an end date in March reads index 2.
                    ConfirmDialog.show(this, getString(R.string.trial_good_message_title),
                            getString(R.string.trial_is_get, c.get(Calendar.DAY_OF_MONTH),
                                    res.getStringArray(R.array.month)[c.get(Calendar.MONTH)], c.get(Calendar.YEAR))
                    );
                } else if (!TrialManager.getInstance().checkTrial(false)) {
                    // When checkTrial(false) fails, the app's launch activity is started in a new
                    // task that clears the current one.
                    Intent activityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(activityIntent);
                }
            } else if (MainNavDrawerActivity.class.isAssignableFrom(getClass())) {
                // Non-product screens that are drawer activities only refresh their drawer.
                DrawerController drawerController = ((MainNavDrawerActivity) this).getDrawerController();
                if (drawerController != null) {
                    drawerController.refreshIfSpecial();
                }
            }
        }
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void onPurchasesChanged(LinkedList<Product2> purchased, LinkedList<Product2> restored) {
        // The purchased list is not read; only restored products that are still not purchased
        // count. One such product gets a single-product dialog and several get a list dialog. If
        // there are none, or this activity is not current, the code goes straight to
        // onDialogsDismissed.
        if (!isFinishing()) {
            final LinkedList<Product2> pendingIvsProducts = new LinkedList<Product2>();
            for (Product2 product2 : restored) {
                if (!product2.isPurchased()) {
                    pendingIvsProducts.add(product2);
                }
            }
            if (pendingIvsProducts.size() == 1 && currentActivity == this) {
                currentDialog = new IvsDialogs.IvsUnavailableSingleDialog(this, pendingIvsProducts.get(0))
                        .setListener(new IvsDialogs.IvsUnavailableSingleDialog.OnCloseListener() {
                            @Override
                            public void onClosed(IvsDialogs.IvsUnavailableSingleDialog ivsUnavailableSingleDialog,
                                                 boolean activate) {
                                if (currentDialog == ivsUnavailableSingleDialog) {
                                    currentDialog = null;
                                }
                                onDialogsDismissed();
                            }
                        });
                currentDialog.show();
            } else if (pendingIvsProducts.size() > 1 && currentActivity == this) {
                IvsDialogs.IvsUnavailableMultipleDialog dialog =
                        new IvsDialogs.IvsUnavailableMultipleDialog(this,
                                pendingIvsProducts).setListener(new IvsDialogs.IvsUnavailableMultipleDialog.OnCloseListener() {
                            @Override
                            public void onClosed(IvsDialogs.IvsUnavailableMultipleDialog ivsUnavailableMultipleDialog,
                                                 boolean activate) {
                                if (currentDialog == ivsUnavailableMultipleDialog) {
                                    currentDialog = null;
                                }
                                onDialogsDismissed();
                            }
                        });
                currentDialog = dialog;
                dialog.show();
            } else {
                onDialogsDismissed();
            }
        }
    }

    protected void onDialogsDismissed() {
        checkDictionaryState();
    }

    @Override
    public boolean isPending() {
        // Always returns true, but acts only on the current activity. A product screen prompts for
        // an unpurchased main product without a running trial when branding enables the prompt,
        // and otherwise checks the dictionary state; other screens navigate by the current
        // purchase state.
        if (currentActivity == this) {
            PurchaseStates.PurchaseState purchaseState;
            if (getScreenType().isProduct()) {
                if (Branding.getInstance().isTrialPromptEnabled() &&
                        LaunchApplication.getMainProduct() != null && !LaunchApplication.isTrialRunning() &&
                        !LaunchApplication.getMainProduct().isPurchased()) {
                    currentDialog = new IvsDialogs.IvsUnavailableSingleDialog(this, LaunchApplication.getMainProduct())
                            .setListener(new IvsDialogs.IvsUnavailableSingleDialog.OnCloseListener() {
                                @Override
                                public void onClosed(IvsDialogs.IvsUnavailableSingleDialog ivsUnavailableSingleDialog,
                                                     boolean activate) {

                                    if (currentDialog == ivsUnavailableSingleDialog) {
                                        currentDialog = null;
                                    }
                                    checkDictionaryState();
                                }
                            });
                    currentDialog.show();
                } else {
                    checkDictionaryState();
                }
            } else if ((purchaseState = PurchaseStates.current()).compareTo(
                    PurchaseStates.PurchaseState.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS) == 0) {
                NavigationHelper.navigate(null, this, NavigationTarget.MY_DICTIONARIES_MANAGE);
            } else {
                NavigationHelper.navigate(null, this, NavigationTarget.FIND_DICTIONARY_STATE, purchaseState);
            }
        }
        return true;
    }

    private void checkDictionaryState() {
        final Product2 mainProduct = LaunchApplication.getMainProduct();
        // Acts only for the current activity with an unblocked main product.
        if (this == currentActivity && mainProduct != null && !mainProduct.isBlocked()) {
            // The download looked up depends on whether the purchase type is UNKNOWN; a null
            // state, or one other than ASSETS or DOWNLOADED, means the product cannot be launched
            // yet.
            DownloadManager.DownloadState downloadState = DownloadManager.getInstance().getDownloadState(mainProduct,
                    mainProduct.getDownload(PurchaseType.getPurchaseType(mainProduct) == PurchaseType.UNKNOWN));
            if (downloadState == null || !downloadState.isAnyOf(DownloadManager.DownloadState.ASSETS,
                    DownloadManager.DownloadState.DOWNLOADED)) {
                try {
                    DrawerController drawerController = ((MainNavDrawerActivity) this).getDrawerController();
                    drawerController.refresh();
                } catch (Exception e) {
                    //ignore, assume current activity is not MainNavDrawerActivity
                }
                // Falls back to the dictionary search screen with every purchase state.
                NavigationHelper.navigate(null, this, NavigationTarget.FIND_DICTIONARY_STATE,
                        PurchaseStates.PurchaseState.ALL);
            } else {
                // Otherwise the product opens with its ready download state.
                ProductLauncher.launch(this, mainProduct, downloadState);
            }
        }
    }

    @Override
    public void showTrialOverDialog() {
        // Shown only once the trial is over; the dialog cannot be cancelled, so its OK button,
        // handled in onButtonClick, is the only way on.
        if (!TrialManager.getInstance().isTrialOver()) {
            return;
        }
        CommonDialogCharSequence.CharSequenceArgs args = new CommonDialogCharSequence.CharSequenceArgs();
        args.setTitleRes(R.string.trial_sad_message_title);
        args.setCancelable(false);
        args.setTextRes(R.string.trial_sad_message_body);
        args.setButtons(CommonDialogFragment.DialogButton.OK);
        new CommonDialogCharSequence().show(this, args, DialogType.TAG_TRIAL_IS_OVER, null);
    }

    private void showOfferDownloadDialog() {
        CommonDialogCharSequence.CharSequenceArgs args = new CommonDialogCharSequence.CharSequenceArgs();
        args.setText(getResources().getString(R.string.offer_download));
        args.setLines(2);
        args.setButtons(CommonDialogFragment.DialogButton.positive(getResources().getString(R.string.yes_offer)),
                CommonDialogFragment.DialogButton.negative(getResources().getString(R.string.no_offer)));
        new CommonDialogCharSequence().show(this, args, DialogType.TAG_OFFER_DOWNLOAD, null);
    }

    @Override
    public void onButtonClick(DialogType tag, int buttonId, Bundle extras) {
        switch (tag) {
            case  TAG_TRIAL_IS_OVER:
                // Rechecks the trial with true, then continues to the product or the search
                // screen.
                TrialManager.getInstance().checkTrial(true);
                checkDictionaryState();
                break;
            case  TAG_OFFER_DOWNLOAD:
                switch (buttonId) {
                    // Only the positive button acts; the negative one just closes the offer.
                    case Dialog.BUTTON_POSITIVE:
                        NavigationHelper.navigate(null, this, NavigationTarget.MY_DICTIONARIES_MANAGE);
                        break;
                }
                break;
        }
    }

    public interface ConfigurationListener {
        public void notifyConfigurationChanged(Configuration newConfig);
    }

    protected void verifySecurity() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                SecurityChecker.check(ActionBarActivity.this);
            }
        });
    }

    /**
     * Read from the "w" intent extra by getScreenType; only CONTAINER and PRODUCT screens get
     * trial notices, refreshes and security checks from onStart and onResume.
     */
    public enum ScreenType {
        CONTAINER, PRODUCT, UNSPECIFIED, FLASHCARDS, API, SHARE;

        public boolean isProduct() {
            return this == PRODUCT;
        }

        public boolean isAnyOf(ScreenType ... values) {
            // Returns false when called with no values.
            boolean result = false;
            for (ScreenType v : values) {
                if (this == v) {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }

    protected ViewGroup getContentRoot() {
        View content = findViewById(android.R.id.content);
        // The instanceof test also covers a missing view, so null comes back unless the content
        // view is a ViewGroup.
        return content != null && content instanceof ViewGroup ?
                ((ViewGroup) content) : null;
    }
}
