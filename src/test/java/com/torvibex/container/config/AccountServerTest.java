/*
 * Runs the app's account jobs against a local ActivationServer that refuses every account. The
 * server is built from a PKCS#12 keystore resource before each test and stopped after it, along
 * with SyncManager's refresh. The tests wait with await, which polls a condition while idling the
 * main looper. They then read the requests the server recorded, picked by HTTP method and login
 * header. One test starts the app as LeftSignedIn, so startup checks a saved account and resends a
 * waiting device release and purchase registration. The other queues a registration while offline
 * and checks that it goes out after a connectivity broadcast.
 */
package com.torvibex.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.branding.Branding;
import com.torvibex.component.activation.ActivationServer;
import com.torvibex.component.activation.model.Credentials;
import com.torvibex.component.activation.model.PurchaseRecord;
import com.torvibex.component.network.PasswordHasher;
import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.vending.InAppBilling;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The account jobs against the activation-server stand-in, which refuses every account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {
    private ActivationServer server;

    @Before
    public void startServer() throws Exception {
        // The keystore stream is closed as soon as the server is built; start only runs after
        // that.
        try (InputStream in = getClass().getResourceAsStream("/loopback-server.p12")) {
            server = new ActivationServer(in, "changeit");
        }
        server.start();
    }

    @After
    public void stopServer() {
        // SyncManager is reached through getInstance and lives on after a test, so its refresh is
        // stopped together with the server.
        SyncManager.getInstance().stopRefresh();
        server.stop();
    }

    /** Runs the main looper until the background work has answered. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds in all. Each round idles the main
        // looper so results posted back from background work are delivered. The final assertion
        // fails if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The first request of this method for this login; background requests of earlier tests may
     * come in too.
     */
    private ActivationServer.Request request(String method, String login) {
        // Scans while holding the lock on the request list and returns the earliest match, or null
        // if none has arrived yet.
        synchronized (server.requests) {
            for (ActivationServer.Request request : server.requests) {
                if (request.method.equals(method) && login.equals(request.headers.get("login"))) {
                    return request;
                }
            }
        }
        return null;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /** The app as a signed-in user left it: a device release and a purchase registration still wait. */
    public static class LeftSignedIn extends LaunchApplication {
        /**
         * The account and the pending entries are written before super.onCreate, so the app's
         * startup finds them. The registration key ends with the saved login, which is the login
         * whose POST the test later expects.
         */
        @Override
        public void onCreate() {
            Credentials.restore("carol", "carol-hash", null).save(new DeviceConfig(this));
            getSharedPreferences("IVS", MODE_PRIVATE).edit()
                    .putString("PENDING_DELETE_REQUEST_USER_KEY", "bob")
                    .putString("PENDING_DELETE_REQUEST_PASS_KEY", "bob-hash")
                    .putString("PENDING_REGISTER_IAP_REQUEST_KEY_carol", PurchaseRecord.toJsonArray(Collections.singleton(
                            new PurchaseRecord("order-9", "dict_en_de", "token-9", "pkg", 1700000000000L, 0, 1001))))
                    .commit();
            super.onCreate();
        }
    }

    /**
     * Counts every matching request, so the test can see that a refused request was sent again.
     */
    private int count(String method, String login) {
        synchronized (server.requests) {
            return (int) server.requests.stream()
                    .filter(r -> r.method.equals(method) && login.equals(r.headers.get("login"))).count();
        }
    }

    /** Lets the drawer's slide run to its end: it moves as the window is drawn. */
    private static void settle(WordsActivity activity) {
        // Forty rounds of 50 ms each, about two seconds of clock. The decor view is drawn every
        // round because the drawer's slide only moves when the window is drawn.
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    @Test
    @Config(application = LeftSignedIn.class)
    public void theServerRefusesTheSavedAccountEachLoginFromTheDrawerAndThePendingRequests() throws Exception {
        WordsActivity activity = Robolectric.buildActivity(WordsActivity.class).setup().get();
        DeviceConfig config = new DeviceConfig(activity);

        // the start's account check is refused: signed out, and told so
        await(() -> Credentials.load(config).isInvalid());
        // The startup check sent the saved hash unchanged as the pwd header.
        assertEquals("carol-hash", request("GET", "carol").headers.get("pwd"));
        Dialog signedOut = ShadowDialog.getLatestDialog();
        // The sign-out notice names the brand's support email; tapping OK dismisses it before the
        // drawer is used.
        assertTrue(message(signedOut).contains(Branding.getInstance().getSupportEmail()));
        shadowOf((View) signedOut.findViewById(R.id.ok)).checkedPerformClick();

        // the drawer's account item opens the login dialog
        DrawerController drawer = activity.getDrawerController();
        drawer.drawerLayout.openDrawer(drawer.listView);
        settle(activity);
        ExpandableListView list = drawer.listView;
        int group = 0;
        // Finds the group whose item targets IVS_LOGIN by scanning from 0. Its title must be the
        // drawer's login string.
        while (((DrawerItem) list.getExpandableListAdapter().getGroup(group)).type != NavigationTarget.IVS_LOGIN) {
            group++;
        }
        assertEquals(activity.getString(R.string.ivs_drawer_login),
                ((DrawerItem) list.getExpandableListAdapter().getGroup(group)).title.toString());
        // performItemClick takes a flat position, so the group's packed position is converted with
        // the list's current expansion taken into account.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        settle(activity);
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof IvsDialogs.IvsLoginDialog);

        // OK with empty fields shows the login error and leaves the dialog open.
        shadowOf((View) login.findViewById(R.id.ok)).checkedPerformClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_error).getVisibility());

        // Hashing is on and logins are user names, so the password must go out as a salted hash
        // rather than as typed.
        assertTrue(config.isPasswordHashingEnabled() && !config.isEmailLogin());
        ((TextView) login.findViewById(R.id.login)).setText("dora");
        ((TextView) login.findViewById(R.id.password)).setText("secret");
        shadowOf((View) login.findViewById(R.id.ok)).checkedPerformClick();
        // the phone-state permission is asked first; the user's answer starts the login
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Even a denied permission lets the login go ahead: the dialog closes and the request
        // reaches the server.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(login.isShowing());
        await(() -> ShadowDialog.getLatestDialog() instanceof IvsDialogs.IvsResultDialog && request("GET", "dora") != null);

        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ivs_error_bad_username_or_password), message(refused));
        Map<String, String> sent = request("GET", "dora").headers;
        // The hash uses the device's salt. The device id and the app's locale string go as headers
        // too, along with the platform id.
        assertEquals(PasswordHasher.computeSaltedHash("secret", config.getPasswordSalt()), sent.get("pwd"));
        assertEquals(config.getDeviceId(), sent.get("device-id"));
        assertEquals("3", sent.get("platform-id"));
        assertEquals(activity.getString(R.string.locale), sent.get("lang"));
        assertTrue(Credentials.load(config).isInvalid());

        // Dismissing the refusal brings the login dialog back.
        shadowOf((View) refused.findViewById(R.id.ok)).checkedPerformClick();
        ShadowLooper.idleMainLooper();
        assertTrue(login.isShowing());

        // the waiting release and purchase registration went out on start, are refused and tried again
        await(() -> count("DELETE", "bob") >= 2 && count("POST", "carol") >= 2);
        // Each waiting request was seen at least twice. After the refusals both entries are still
        // in the "IVS" store, so they stay queued for another attempt.
        assertEquals("bob-hash", request("DELETE", "bob").headers.get("pwd"));
        assertEquals("order-9", request("POST", "carol").headers.get("orderid"));
        assertEquals("1001", request("POST", "carol").headers.get("ivs-id"));
        SharedPreferences pending = activity.getSharedPreferences("IVS", Context.MODE_PRIVATE);
        assertEquals("bob", pending.getString("PENDING_DELETE_REQUEST_USER_KEY", null));
        assertTrue(pending.getString("PENDING_REGISTER_IAP_REQUEST_KEY_carol", "").contains("order-9"));
    }

    @Test
    public void aPurchaseRegisteredOfflineGoesOutOnReconnect() throws Exception {
        LaunchApplication app = LaunchApplication.getInstance();
        Credentials.restore("fay", "fay-hash", null).save(new DeviceConfig(app));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is cleared before scheduling, so the registration cannot be sent yet.
        // Restoring the network and broadcasting CONNECTIVITY_CHANGE is what makes it go out.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Product2 main = ProductCatalog.getInstance().findProduct("dict_en_de");
        SyncManager.schedulePurchaseRegistration(app, main,
                new InAppBilling.Purchase("order-5", "pkg", main.id, "1700000000000", "0", "", "token-5"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        await(() -> request("POST", "fay") != null);
        assertEquals("order-5", request("POST", "fay").headers.get("orderid"));
    }
}
