/*
 * Keeps locally stored serial-based purchases in step with the activation service, and queues
 * server requests that must survive restarts and lost connectivity. A singleton holds the
 * listeners and a single current Refresher. maybeStartRefresh starts a Refresher when the catalog
 * has the feature enabled, credentials are valid and the last successful sync is over a day old;
 * its result is merged into PurchaseType and reported to listeners as added and removed products.
 * Delete requests and purchase registrations are first written to the "IVS" shared preferences,
 * then sent by RetryTask subclasses that retry or wait for connectivity, and success removes the
 * stored entry. LoginTask activates entered credentials, saves the matched serials and shows the
 * outcome.
 */
package com.torvibex.container.config;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.component.activation.ActivationClient;
import com.torvibex.component.activation.ClientConfig;
import com.torvibex.component.activation.model.ActivatedSerial;
import com.torvibex.component.activation.model.ActivationResult;
import com.torvibex.component.activation.model.Credentials;
import com.torvibex.component.activation.model.Platform;
import com.torvibex.component.activation.model.PurchaseRecord;
import com.torvibex.component.activation.model.Product;
import com.torvibex.component.network.ErrorCode;
import com.torvibex.component.network.PasswordHasher;
import com.torvibex.container.AppTasks;
import com.torvibex.container.Dialogs;
import com.torvibex.container.PurchaseManager2;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.TextPicker;
import com.torvibex.container.drawer.NavigationHelper;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.products.ProductIds;
import com.torvibex.container.util.AppUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.InAppBilling;
import com.evrivo.branding.Branding;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

public class SyncManager {

    /**
     * A HashSet, so registering the same listener twice keeps one entry and the callback order is
     * unspecified. It is read by every notify and isAny method in this class.
     */
    private HashSet<Listener> listeners = new HashSet<Listener>();

    /**
     * The refresh currently in progress, or null when none is. isRefreshing depends on this being
     * cleared when a refresh ends.
     */
    private Refresher refresher;

    private static SyncManager instance;

    /**
     * Epoch milliseconds of the last activation that returned OK. It starts at 0, so the first
     * maybeStartRefresh always passes the 24 hour check. It is static, so LoginTask and
     * fetchProducts update the same value.
     */
    private static final AtomicLong lastSyncTime = new AtomicLong(0);

    private SyncManager() {

    }

    /**
     * Lazily creates the single instance on the first call.
     */
    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * Stopping first means only the newest Refresher's result is applied: the old one's cancelled
     * flag makes its onPostExecute return without merging.
     */
    public void startRefresh(Context context) {
        stopRefresh();
        refresher = new Refresher(context);
        refresher.start();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * True from startRefresh until the Refresher's onPostExecute or stopRefresh clears the field;
     * maybeStartRefresh uses it to avoid overlapping fetches.
     */
    public boolean isRefreshing() {
        return refresher != null;
    }

    public void stopRefresh() {
        if (refresher != null) {
            // onPostExecute checks this flag, so a result delivered after this point is discarded
            // even if cancel(true) does not stop the task.
            refresher.cancelled = true;
            refresher.cancelFetch();
            refresher = null;
        }
    }

    /**
     * Clears the field only when the given Refresher is still current, so a stale Refresher
     * finishing after a newer one started does not drop the newer reference.
     */
    private void clearRefresher(Refresher refresher) {
        if (this.refresher == refresher) {
            this.refresher = null;
        }
    }

    /**
     * Callbacks for screens that show purchase state. isBusy and isPending are polled by isAnyBusy
     * and isAnyPending, and onLoggedOut follows a server rejection of the saved credentials.
     */
    public interface Listener {

        /**
         * Both lists can be empty: LoginTask sends two empty lists when its "not found" dialog
         * closes.
         */
        void onPurchasesChanged(LinkedList<Product2> added, LinkedList<Product2> removed);

        boolean isBusy();

        boolean isPending();

        void onLoggedOut();
    }

    /**
     * One background fetch of the saved account's serials. It keeps its AsyncTask so stopRefresh
     * can cancel it.
     */
    private static class Refresher {

        private ClientConfig client;

        /**
         * Set by stopRefresh and read in onPostExecute, both on the main thread.
         */
        public boolean cancelled;

        private final Context context;

        private AsyncTask<Void, Void, Map<Product2, ActivatedSerial>> fetchTask;


        public Refresher(Context context) {
            this.context = context;
            this.client = new DeviceConfig(context);
        }

        public void start() {
            fetchTask = new AsyncTask<Void, Void, Map<Product2, ActivatedSerial>>() {
                @Override
                protected Map<Product2, ActivatedSerial> doInBackground(Void... params) {
                    synchronized (this) {
                        try {
                            // Waits 789 ms on the task's own monitor before fetching. An interrupt
                            // ends the wait early, is ignored, and the fetch still runs.
                            wait(789);
                        } catch (InterruptedException e) {

                        }
                    }
                    Map<Product2, ActivatedSerial> result = null;
                    try {
                        // Passing true makes a 401 response clear the saved credentials and
                        // serials. Any exception is printed and becomes a null result, which
                        // onPostExecute treats as nothing to merge.
                        result = SyncManager.fetchProducts(context, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Map<Product2, ActivatedSerial> productMap) {
                    // Cleared before the early return, so isRefreshing becomes false even when the
                    // refresh was cancelled or failed.
                    getInstance().clearRefresher(Refresher.this);
                    if (cancelled || productMap == null) {
                        return;
                    }
                    LinkedList<Product2> added = new LinkedList<Product2>();
                    LinkedList<Product2> removed = new LinkedList<Product2>();
                    // Listeners hear about the result only when the merge reports at least one
                    // addition or removal.
                    if (mergeProducts(productMap, added, removed)) {
                        notifyPurchasesChanged(added, removed);
                    }
                }
            };
            AppTasks.execute(fetchTask, new Void[0]);
        }

        protected void cancelFetch() {
            // fetchTask is always set here, because startRefresh calls start right after
            // construction. cancel(true) also interrupts the background thread if it is running.
            if (this.fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
                this.fetchTask.cancel(true);
            }
        }
    }

    /**
     * Calls each listener on the caller's thread, passing the same two list instances to all of
     * them.
     */
    public static void notifyPurchasesChanged(LinkedList<Product2> added, LinkedList<Product2> removed) {
        SyncManager syncManager = getInstance();

        for (Listener listener : syncManager.listeners) {
            listener.onPurchasesChanged(added, removed);
        }
    }

    /**
     * Uses includePresent false, so products already stored are not reported again as added.
     */
    public static boolean mergeProducts(Map<Product2, ActivatedSerial> productMap, List<Product2> added, LinkedList<Product2> removed) {
        return mergeProducts(productMap, added, false, removed);
    }

    /**
     * First clears every stored product that is missing from newProducts and lists it as removed,
     * then saves all new serials, then lists each new product as added. A product is skipped if it
     * was already stored (unless includePresent) or is already in added. Example: stored {A, B}
     * and new {B, C} gives removed [A], added [C] and a result of true; with includePresent it
     * gives added [B, C]. A null map changes nothing and returns false. Updating serials only for
     * products that were already stored also returns false.
     */
    public static boolean mergeProducts(Map<Product2, ActivatedSerial> newProducts, List<Product2> added, boolean includePresent, LinkedList<Product2> removed) {
        boolean changed = false;
        if (newProducts != null) {

            //check removed
            LinkedList<Product2> activeProducts = PurchaseType.getIvsSerialProducts();
            for (Product2 product : activeProducts) {
                // Uses get() == null, so a key mapped to a null serial counts as removed as well
                // as a missing key.
                if (newProducts.get(product) == null) {
                    PurchaseType.clearIvsSerial(product);
                    removed.add(product);
                    changed = true;
                }
            }

            //save new products
            PurchaseType.saveIvsSerials(newProducts);

            //check added
            for (Product2 product : newProducts.keySet()) {
                // The check against added lets a caller pass a list that already holds entries
                // without creating duplicates.
                if ((!includePresent && activeProducts.contains(product)) || added.contains(product)) {
                    continue;
                }
                added.add(product);
                changed = true;
            }
        }
        return changed;
    }

    public static Map<Product2, ActivatedSerial> fetchProducts(final Context context) {
        return fetchProducts(context, false);
    }

    /**
     * Activates with the stored credentials. On OK it records the sync time and returns the
     * catalog products matched to Android or ANY-platform serials, or an empty map when there are
     * no serials. Any other status returns null. Callers must treat these differently: an empty
     * map makes mergeProducts remove every stored product, while null leaves everything untouched.
     */
    public static Map<Product2, ActivatedSerial> fetchProducts(final Context context, boolean loggedOutIfInvalid) {
        ActivationClient client = new ActivationClient(new DeviceConfig(context));
        ActivationResult response = client.activateSaved();
        ErrorCode status = response.getStatus();
        if (status == ErrorCode.OK) {
            // Only a successful call moves the sync time, so failed attempts do not push the next
            // automatic refresh back by a day.
            touchLastSync();
            if (response.getSerials() != null && !response.getSerials().isEmpty()) {
                return matchProducts(ActivationClient.filterByPlatform(response.getSerials(), Platform.PlatformType.ANDROID, Platform.PlatformType.ANY));
            }
            return Collections.emptyMap();
        } else if (loggedOutIfInvalid && (status == ErrorCode.HTTP_CODE_401_UNAUTHORIZED || status == ErrorCode.HTTP_CODE_401_UNAUTHORIZED_LOGIN || status == ErrorCode.HTTP_CODE_401_UNAUTHORIZED_PASSWORD)) {
            // Fetching runs on a background thread, so clearing state and calling onLoggedOut are
            // posted to the main looper to keep listener callbacks on the main thread.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Credentials.clear(new DeviceConfig(context));
                    for (Product2 product : PurchaseType.getIvsSerialProducts()) {
                        PurchaseType.clearIvsSerial(product);
                    }
                    notifyLoggedOut();
                }
            });

        }
        return null;
    }

    private static void notifyLoggedOut() {
        SyncManager syncManager = getInstance();
        for (Listener listener : syncManager.listeners) {
            listener.onLoggedOut();
        }
    }

    /**
     * Iterates the catalog, not the serials, so serials for products the catalog does not know are
     * ignored, and unmatched catalog products are left out of the map. A product whose id from
     * ProductIds.getIvsId is null never matches, because equals(null) is false.
     */
    public static HashMap<Product2, ActivatedSerial> matchProducts(List<ActivatedSerial> bundles) {
        HashMap<Product2, ActivatedSerial> ret = new HashMap<Product2, ActivatedSerial>();
        for (Product2 product : ProductCatalog.getInstance().getProducts()) {
            ActivatedSerial bundle = findActiveProduct(bundles, ProductIds.getIvsId(product));
            if (bundle != null) {
                ret.put(product, bundle);
            }
        }
        return ret;
    }

    /**
     * Collects every active serial that lists productId. When there is more than one,
     * ExpiryComparator puts the longest-lasting first, so a serial with no end date beats one
     * ending at 100, and one ending at 200 beats one ending at 100.
     */
    private static ActivatedSerial findActiveProduct(List<ActivatedSerial> bundles, String productId) {
        List<ActivatedSerial> found = new ArrayList<ActivatedSerial>();

        for (ActivatedSerial bundle : bundles) {
            for (Product product : bundle.getProducts()) {
                // Compares the string form of the serial's product id with the string id derived
                // from the catalog.
                if (product.getProductId().toString().equals(productId) && isActive(bundle)) {
                    found.add(bundle);
                }
            }
        }

        if (found.isEmpty()) {
            return null;
        } else if (found.size() > 1) {
            Collections.sort(found, new ExpiryComparator());
        }

        return found.get(0);
    }

    /**
     * A serial is active with no end date, or with an end date strictly after now in epoch
     * milliseconds; an end date equal to now counts as expired.
     */
    private static boolean isActive(ActivatedSerial bundle) {
        long nowMillis = Calendar.getInstance().getTimeInMillis();
        return bundle.getEndDate() == null || bundle.getEndDate() > nowMillis;
    }

    /**
     * The guards run in order: feature disabled or invalid credentials; then a refresh already
     * running, a purchase pending in PurchaseManager2, or sync not allowed; then the age check.
     * Example: with lastSyncTime still 0, the elapsed time far exceeds 86,400,000 ms, so a refresh
     * starts even without force.
     */
    public static void maybeStartRefresh(Context context, boolean force) {
        if (!ProductCatalog.getInstance().isIvsEnabled() || Credentials.load(new DeviceConfig(context)).isInvalid()) {
            return;
        }
        SyncManager syncManager = SyncManager.getInstance();
        if (syncManager.isRefreshing() || PurchaseManager2.getInstance().hasPendingPurchase() || !AppUtils.isSyncAllowed(context)) {
            return;
        }

        if (force || System.currentTimeMillis() - SyncManager.lastSyncTime.get() > 24 * 60 * 60 * 1000L) {
            syncManager.startRefresh(context);
        }
    }

    public static void touchLastSync() {
        lastSyncTime.set(System.currentTimeMillis());
    }

    // Orders serials by end date, latest (or unlimited) first.
    private static class ExpiryComparator implements Comparator<ActivatedSerial> {

        @Override
        public int compare(ActivatedSerial a, ActivatedSerial b) {
            return compareExpiry(a, b);
        }

        /**
         * A null end date becomes Long.MAX_VALUE, and the arguments are swapped in Long.compare to
         * sort in descending order. Example: ends 100 and 200 give Long.compare(200, 100) > 0, so
         * the serial ending at 100 sorts after the other.
         */
        public int compareExpiry(ActivatedSerial b0, ActivatedSerial b1) {
            Long t0 = b0.getEndDate() == null ? Long.MAX_VALUE : b0.getEndDate();
            Long t1 = b1.getEndDate() == null ? Long.MAX_VALUE : b1.getEndDate();
            return Long.compare(t1, t0);
        }

    }

    /**
     * Resumes work stored in preferences by earlier runs: first a pending delete, then every
     * pending purchase registration for the current login. Nothing is resumed while the feature is
     * disabled.
     */
    public static void resumePendingRequests(Application application) {
        if (!ProductCatalog.getInstance().isIvsEnabled()) {
            return;
        }
        resumePendingDelete(application);
        registerPendingPurchases(application);
    }

    /**
     * A stored delete request is sent again only when its login differs from the login saved now.
     * TextUtils.equals treats two nulls as equal.
     */
    private static void resumePendingDelete(Application application) {
        SharedPreferences sharedPreferences = application.getSharedPreferences("IVS", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("PENDING_DELETE_REQUEST_USER_KEY")) {
            DeviceConfig config = new DeviceConfig(application);
            String login = sharedPreferences.getString("PENDING_DELETE_REQUEST_USER_KEY", null);
            Credentials credentials = Credentials.load(config);
            if (TextUtils.equals(credentials.getLogin(), login)) {
                // the pending request is for the current user: drop it
                application.getSharedPreferences("IVS", Context.MODE_PRIVATE)
                        .edit()
                        .remove("PENDING_DELETE_REQUEST_USER_KEY")
                        .remove("PENDING_DELETE_REQUEST_PASS_KEY")
                        .remove("PENDING_DELETE_REQUEST_FB_TOKEN_KEY")
                        .apply();

            } else {
                // Rebuilds the old account's credentials from the stored values.
                // scheduleDeleteRequest then writes them back and restarts the attempt count at 0.
                credentials = Credentials.restore(
                        login,
                        sharedPreferences.getString("PENDING_DELETE_REQUEST_PASS_KEY", null),
                        sharedPreferences.getString("PENDING_DELETE_REQUEST_FB_TOKEN_KEY", null));
                scheduleDeleteRequest(
                        application,
                        config,
                        credentials);
            }
        }
    }

    /**
     * The credentials are persisted before any network attempt, so the request survives process
     * death and resumePendingDelete can find it. A single set of keys is used, so each call
     * replaces any delete request already stored.
     */
    public static void scheduleDeleteRequest(final Application application, final DeviceConfig config, final Credentials credentials) {
        application.getSharedPreferences("IVS", Context.MODE_PRIVATE).edit()
                .putString("PENDING_DELETE_REQUEST_USER_KEY", credentials.getLogin())
                .putString("PENDING_DELETE_REQUEST_PASS_KEY", credentials.getPassHash())
                .putString("PENDING_DELETE_REQUEST_FB_TOKEN_KEY", credentials.getFbToken())
                .apply();

        // Online, the first attempt (attempt 0) starts now; offline, the request waits for a
        // connectivity broadcast.
        if (AppUtils.isOnline()) {
            AppTasks.execute(new DeleteRequestTask(application, config, credentials, 0), new Void[0]);
        } else {
            deleteWhenOnline(application, config, credentials);
        }

    }

    /**
     * Sends the account delete. On success it removes the three stored keys; an offline failure
     * goes back through scheduleDeleteRequest, which stores the request again.
     */
    private static class DeleteRequestTask extends RetryTask {

        private DeleteRequestTask(Application application, DeviceConfig client, Credentials credentials, int attempt) {
            super(application, client, credentials, attempt);
        }

        @Override
        protected ErrorCode performRequest(DeviceConfig client, Credentials credentials) {
            return new ActivationClient(client).delete(credentials);
        }

        @Override
        protected RetryTask createRetry(Application application, DeviceConfig client, Credentials credentials, int attempt) {
            return new DeleteRequestTask(application, client, credentials, attempt);
        }

        @Override
        protected void retryWhenOnline(Application application, DeviceConfig client, Credentials credentials) {
            SyncManager.deleteWhenOnline(application, client, credentials);
        }

        @Override
        protected void onSucceeded(Application application, Credentials credentials) {
            application.getSharedPreferences("IVS", Context.MODE_PRIVATE)
                    .edit()
                    .remove("PENDING_DELETE_REQUEST_USER_KEY")
                    .remove("PENDING_DELETE_REQUEST_PASS_KEY")
                    .remove("PENDING_DELETE_REQUEST_FB_TOKEN_KEY")
                    .apply();
        }
    }

    /**
     * Converts a billing purchase into a PurchaseRecord. Products without an id from
     * ProductIds.getIvsId are skipped. A non-numeric purchase time, state or id throws
     * NumberFormatException, which is caught and printed, so that purchase is simply not
     * registered.
     */
    public static void schedulePurchaseRegistration(Application application, Product2 product, InAppBilling.Purchase purchaseState) {
        if (!ProductCatalog.getInstance().isIvsEnabled()) {
            return;
        }
        if (ProductIds.getIvsId(product) == null) {
            return;
        }
        try {
            // Locking on the application serializes the load, add and store of the pending set
            // with registerPendingPurchases, which locks the same object.
            synchronized (application) {
                registerPurchase(application, false, new PurchaseRecord(purchaseState.orderId, product.id, purchaseState.purchaseToken,
                        purchaseState.packageName, Long.parseLong(purchaseState.purchaseTime),
                        Integer.parseInt(purchaseState.purchaseState),
                        Integer.parseInt(ProductIds.getIvsId(product))));
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends each stored record for the current login with resend true, so the duplicate check in
     * registerPurchase does not drop records that are already pending.
     */
    private static void registerPendingPurchases(final Application application) {
        Credentials credentials = Credentials.load(new DeviceConfig(application));
        for (PurchaseRecord record : loadPendingRegisters(application, credentials.getLogin())) {
            synchronized (application) {
                registerPurchase(application, true, record);
            }
        }
    }

    /**
     * With resend, a record already pending is sent again (after a restart or on reconnect).
     */
    private static void registerPurchase(final Application application, boolean resend, final PurchaseRecord purchase) {
        // Pending records are stored under the login, so nothing is stored or sent without valid
        // credentials.
        DeviceConfig config = new DeviceConfig(application);
        Credentials credentials = Credentials.load(config);
        if (credentials.isInvalid()) {
            return;
        }
        Set<PurchaseRecord> registers = loadPendingRegisters(application, credentials.getLogin());
        // Uses PurchaseRecord equality. A new record already pending for this login is neither
        // stored nor sent again.
        if (!resend && registers.contains(purchase)) {
            Log.w("shdd", "IVS register purchase. Request duplicate: " + purchase.productId + " " + purchase.state);
            return;
        }
        // The whole set is written back as a JSON array under the per-login key before sending, so
        // a crash after this point leaves the record to be resent by resumePendingRequests.
        registers.add(purchase);
        application.getSharedPreferences("IVS", Context.MODE_PRIVATE)
                .edit()
                .putString("PENDING_REGISTER_IAP_REQUEST_KEY_" + credentials.getLogin(), PurchaseRecord.toJsonArray(registers))
                .apply();

        if (AppUtils.isOnline()) {
            AppTasks.execute(new RegisterPurchaseTask(application, config, credentials, purchase, 0), new Void[0]);
        } else {
            runRegisterWhenOnline(application, purchase);
        }
    }

    /**
     * Re-enters registerPurchase with resend true, so the credentials are reloaded at reconnect
     * time and the record is not rejected as a duplicate.
     */
    private static void runRegisterWhenOnline(final Application application, final PurchaseRecord record) {
        runWhenOnline(application, new Runnable() {
            @Override
            public void run() {
                registerPurchase(application, true, record);
            }
        });
    }

    private static void deleteWhenOnline(final Application application, final DeviceConfig config, final Credentials credentials) {
        runWhenOnline(application, new Runnable() {
            @Override
            public void run() {
                scheduleDeleteRequest(application, config, credentials);
            }
        });
    }

    /**
     * Each call registers its own receiver on the application context for connectivity changes.
     * Broadcasts that arrive while still offline are ignored; the first one seen online
     * unregisters the receiver before running the action on the main thread, so the action runs
     * once.
     */
    private static void runWhenOnline(final Application application, final Runnable runnable) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AppUtils.isOnline()) {
                    application.unregisterReceiver(this);
                    runnable.run();
                }
            }
        };
        application.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Always returns a new, mutable set: empty when nothing is stored for the user or when parsing
     * returns null. Duplicate stored entries collapse through PurchaseRecord equality.
     */
    private static Set<PurchaseRecord> loadPendingRegisters(Application application, String userName) {
        String source = application.getSharedPreferences("IVS", Context.MODE_PRIVATE).getString("PENDING_REGISTER_IAP_REQUEST_KEY_" + userName, null);
        List<PurchaseRecord> records = source == null ? null : PurchaseRecord.parseList(source);
        if (records != null) {
            return new HashSet<PurchaseRecord>(records);
        }
        return new HashSet<PurchaseRecord>();
    }

    /**
     * Schedules registration for every in-app purchase that PurchaseType reports. Records already
     * pending are dropped by the duplicate check, so this can be called repeatedly.
     */
    public static void retryPendingPurchases(Application application) {
        for (Pair pair : PurchaseType.getInAppPurchases()) {
            SyncManager.schedulePurchaseRegistration(application, (Product2) pair.first, (InAppBilling.Purchase) pair.second);
        }
    }

    /**
     * Sends one purchase record. On success only that record leaves the stored set, and the key is
     * removed once the set is empty.
     */
    private static class RegisterPurchaseTask extends RetryTask {

        private final PurchaseRecord purchase;

        private RegisterPurchaseTask(Application application, DeviceConfig client, Credentials credentials, PurchaseRecord purchase, int attempt) {
            super(application, client, credentials, attempt);
            this.purchase = purchase;
        }

        @Override
        protected ErrorCode performRequest(DeviceConfig client, Credentials credentials) {
            return new ActivationClient(client).activatePurchase(credentials, this.purchase);
        }

        @Override
        protected RetryTask createRetry(Application application, DeviceConfig client, Credentials credentials, int attempt) {
            return new RegisterPurchaseTask(application, client, credentials, purchase, attempt);
        }

        @Override
        protected void retryWhenOnline(Application application, DeviceConfig client, Credentials credentials) {
            runRegisterWhenOnline(application, purchase);
        }

        @Override
        protected void onSucceeded(Application application, Credentials credentials) {
            // The login comes from the credentials captured when the task was created, so the
            // record is removed from that account's set even if another user has logged in since.
            SharedPreferences.Editor editor = application.getSharedPreferences("IVS", Context.MODE_PRIVATE).edit();
            // Reloading at this point keeps records that were added while the request was in
            // flight.
            Set<PurchaseRecord> pending = loadPendingRegisters(application, credentials.getLogin());
            pending.remove(purchase);
            if (pending.isEmpty()) {
                editor
                        .remove("PENDING_REGISTER_IAP_REQUEST_KEY_" + credentials.getLogin())
                        .apply();
            } else {
                editor.putString("PENDING_REGISTER_IAP_REQUEST_KEY_" + credentials.getLogin(),
                        PurchaseRecord.toJsonArray(pending))
                        .apply();
            }
        }
    }

    /**
     * Shared retry loop. Each attempt sleeps 5 s, sends on a background thread and handles the
     * result on the main thread. OK and PRE_SEND_INVALID_USER_DATA both go to onSucceeded, which
     * clears the stored request so it is not sent again. Other codes wait for connectivity when
     * offline, or start attempt + 1 while attempt is below 10. That allows up to 11 sends per
     * online run, after which the stored entry stays for the next resume.
     */
    private abstract static class RetryTask extends AsyncTask<Void, Void, ErrorCode> {

        /**
         * A cleared reference means onPostExecute returns without handling the result or retrying.
         */
        private final WeakReference<Application> appRef;

        private final DeviceConfig client;

        private final Credentials credentials;

        private final int attempt;

        protected RetryTask(Application application, DeviceConfig client, Credentials credentials, int attempt) {
            this.appRef = new WeakReference<Application>(application);
            this.client = client;
            this.credentials = credentials;
            this.attempt = attempt;
        }

        @Override
        protected ErrorCode doInBackground(Void... params) {
            try {
                // Attempts are spaced 5 s apart. An interrupt, as from cancel(true), ends the task
                // without sending.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return null;
            }
            return performRequest(client, credentials);
        }

        @Override
        protected void onPostExecute(ErrorCode result) {
            Application application = appRef.get();
            if (isCancelled() || application == null) {
                return;
            }
            switch (result) {
                case OK:
                case PRE_SEND_INVALID_USER_DATA:
                    onSucceeded(application, credentials);
                    break;
                default:
                    if (!AppUtils.isOnline()) {
                        retryWhenOnline(application, client, credentials);
                    } else if (attempt < 10) {
                        AppTasks.execute(createRetry(application, client, credentials, attempt + 1), new Void[0]);
                    }
            }
        }

        protected abstract ErrorCode performRequest(DeviceConfig client, Credentials credentials);

        protected abstract RetryTask createRetry(Application application, DeviceConfig client, Credentials credentials, int attempt);

        protected abstract void onSucceeded(Application application, Credentials credentials);

        protected abstract void retryWhenOnline(Application application, DeviceConfig client, Credentials credentials);
    }

    /**
     * Shows a cancellable progress dialog, activates the entered credentials after a 200 ms pause,
     * and reports the outcome. Subclasses supply onFinished, which runs when the user cancels or
     * closes an error dialog but not on the OK path.
     */
    public abstract static class LoginTask extends AsyncTask<Void, Void, ActivationResult> {

        private final ActionBarActivity activity;
        /**
         * Created in onPreExecute on the main thread, before doInBackground reads it.
         */
        private DeviceConfig client;
        private final Credentials credentials;
        private Dialogs.ProgressDialog progressDialog;

        public LoginTask(ActionBarActivity activity, Credentials credentials) {
            this.activity = activity;
            this.credentials = credentials;
        }

        @Override
        protected ActivationResult doInBackground(Void... params) {
            return login(params);
        }

        protected abstract void onFinished();

        /**
         * Protected so subclasses can replace the request. An interrupt during the pause returns
         * null without contacting the server.
         */
        protected ActivationResult login(Void[] params) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                return null;
            }
            return new ActivationClient(client).activate(credentials);
        }

        @Override
        protected void onPreExecute() {
            client = new DeviceConfig(activity.getApplicationContext());
            progressDialog = new Dialogs.ProgressDialog(activity, activity.getString(R.string.ivs_loginning));
            progressDialog.setCancelable(true);
            // Cancelling through the dialog cancels the task, so AsyncTask skips onPostExecute,
            // and onFinished runs at once.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    dialog.dismiss();
                    onFinished();
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(ActivationResult response) {
            onLoginResult(response);
        }

        protected void onLoginResult(ActivationResult response) {
            // A cancelled task shows nothing and leaves the progress dialog to the cancel
            // listener.
            if (isCancelled()) {
                return;
            }
            progressDialog.dismiss();

            // HTTP_CODE_401_UNAUTHORIZED without a login or password variant is not listed, so it
            // goes to the generic error in the default branch.
            switch (response.getStatus()) {
                case OK:
                    touchLastSync();
                    boolean noPrcaductsFound;
                    List<ActivatedSerial> bundles = ActivationClient.filterByPlatform(response.getSerials(), Platform.PlatformType.ANDROID, Platform.PlatformType.ANY);
                    Map<Product2, ActivatedSerial> productMap = matchProducts(bundles);
                    // True when no serial is for Android or ANY, or when none of them matches a
                    // catalog product.
                    noPrcaductsFound = bundles.isEmpty() || productMap.isEmpty();
                    // Credentials are saved before retryPendingPurchases runs, so the
                    // registrations load and are keyed by the login that just succeeded.
                    response.getCredentials().save(client);
                    PurchaseType.saveIvsSerials(productMap);
                    retryPendingPurchases(activity.getApplication());
                    // While any listener reports busy, no dialog, toast or navigation follows the
                    // login.
                    if (!isAnyBusy()) {
                        if (noPrcaductsFound) {
                            // %ivs_my% becomes the branding name and %linebreaks% becomes two HTML
                            // line breaks before Html.fromHtml renders the text.
                            String message = activity.getString(TextPicker.get().pick(R.string.ivs_bought_product_not_found,
                                    R.string.ivs_bought_product_not_found_standalone))
                                    .replaceAll("%ivs_my%", Branding.getInstance().getIvsMyName(activity))
                                    .replaceAll("%linebreaks%", "<br/><br/>");
                            new IvsDialogs.IvsResultDialog(activity, Html.fromHtml(message))
                                    .setListener(new IvsDialogs.IvsResultDialog.OnCloseListener() {
                                        @Override
                                        public void onClosed(IvsDialogs.IvsResultDialog dialog, boolean ok) {
                                            // Closing this dialog sends an empty change
                                            // notification so listeners refresh even though
                                            // nothing was added.
                                            notifyPurchasesChanged(new LinkedList<Product2>(), new LinkedList<Product2>());
                                        }
                                    }).show();
                        } else if (Branding.getInstance().showLoggedInDialog()) {
                            String message = activity.getString(TextPicker.get().pick(R.string.ivs_logged_in_dialog,
                                    R.string.ivs_logged_in_dialog_standalone))
                                    .replaceAll("%ivs_my%", Branding.getInstance().getIvsMyName(activity))
                                    .replaceAll("%linebreaks%", "<br/><br/>");
                            new IvsDialogs.IvsResultDialog(activity, Html.fromHtml(message))
                                    .setListener(new IvsDialogs.IvsResultDialog.OnCloseListener() {
                                        @Override
                                        public void onClosed(IvsDialogs.IvsResultDialog dialog, boolean ok) {
                                            NavigationHelper.navigate(null,
                                                    activity, NavigationTarget.MY_DICTIONARIES_MANAGE);
                                        }
                                    }).show();
                        } else {
                            // Uses literal replace to put the login in bold for Html.fromHtml.
                            String message = activity.getString(R.string.ivs_logged_in_toast)
                                    .replace("%username%", "<b>" + response.getCredentials().getLogin() + "</b>");
                            Toast.makeText(activity, Html.fromHtml(message), Toast.LENGTH_LONG).show();

                            NavigationHelper.navigate(null,
                                    activity, NavigationTarget.MY_DICTIONARIES_MANAGE);
                        }
                    }
                    break;
                case HTTP_CODE_401_UNAUTHORIZED_LOGIN:
                case HTTP_CODE_401_UNAUTHORIZED_PASSWORD:
                    new IvsDialogs.IvsResultDialog(activity,
                            activity.getString(R.string.ivs_error_bad_username_or_password))
                            .setListener(new IvsDialogs.IvsResultDialog.OnCloseListener() {
                                @Override
                                public void onClosed(IvsDialogs.IvsResultDialog dialog, boolean ok) {
                                    onFinished();
                                }
                            }).show();
                    break;
                // The message names the branding so the user knows which account has reached its
                // device limit.
                case HTTP_CODE_403_FORBIDDEN_DEVICE_LIMIT:
                    String message = activity.getString(R.string.ivs_error_max_devices_limit_exceeded)
                            .replaceAll("%ivs_my%", Branding.getInstance().getIvsMyName(activity));
                    new IvsDialogs.IvsResultDialog(activity, message)
                            .setListener(new IvsDialogs.IvsResultDialog.OnCloseListener() {
                                @Override
                                public void onClosed(IvsDialogs.IvsResultDialog dialog, boolean ok) {
                                    onFinished();
                                }
                            }).show();
                    break;
                default:
                    // Shows the server's message as detail text when the response carries one, and
                    // null otherwise.
                    new IvsDialogs.IvsResultDialog(activity,
                            activity.getText(R.string.ivs_error),
                            response.getResponse() != null && response.getResponse().getMessage() != null ?
                                    String.valueOf(response.getResponse().getMessage()) :
                                    null, null)
                            .setListener(new IvsDialogs.IvsResultDialog.OnCloseListener() {
                                @Override
                                public void onClosed(IvsDialogs.IvsResultDialog dialog, boolean ok) {
                                    onFinished();
                                }
                            }).show();
            }
        }
    }

    /**
     * Uses |= rather than short-circuit OR, so every listener's isBusy is called. The result is
     * false when no listener is registered.
     */
    static boolean isAnyBusy() {
        boolean ret = false;
        for (Listener listener : SyncManager.getInstance().listeners) {
            ret |= listener.isBusy();
        }
        return ret;
    }

    /**
     * Like isAnyBusy, it queries every listener and returns false when there are none.
     */
    static boolean isAnyPending() {
        boolean ret = false;
        for (Listener listener : SyncManager.getInstance().listeners) {
            ret |= listener.isPending();
        }
        return ret;
    }

    /**
     * endDate is in epoch milliseconds and is formatted in UTC with a US locale, so the shown day
     * does not shift with the device time zone. Example: 0 becomes "01.01.1970" in place of
     * %date%.
     */
    public static CharSequence formatAvailableUntil(Long endDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return LaunchApplication.getInstance().getResources().getString(R.string.ivs_prod_available_until).
                replaceAll("%date%", dateFormat.format(new Date(endDate)));
    }

}
