package com.torvibex.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.branding.Branding;
import com.torvibex.component.activation.ActivationServer;
import com.torvibex.component.activation.model.Credentials;
import com.torvibex.component.activation.model.PurchaseRecord;
import com.torvibex.component.network.PasswordHasher;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;

import java.io.InputStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        try (InputStream in = getClass().getResourceAsStream("/loopback-server.p12")) {
            server = new ActivationServer(in, "changeit");
        }
        server.start();
    }

    @After
    public void stopServer() {
        SyncManager.getInstance().stopRefresh();
        server.stop();
    }

    /** Runs the main looper until the background work has answered. */
    private static void await(BooleanSupplier done) throws InterruptedException {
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

    @Test
    public void aRefusedLoginSaysSoAndBringsTheLoginDialogBack() throws Exception {
        WordsActivity activity = Robolectric.buildActivity(WordsActivity.class).setup().get();
        IvsDialogs.IvsLoginDialog login = new IvsDialogs.IvsLoginDialog(activity);
        login.show();
        ((TextView) login.findViewById(R.id.login)).setText("dora");
        ((TextView) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.ok).performClick();

        // the phone-state permission is asked first; the user's answer starts the login
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(login.isShowing());
        await(() -> ShadowDialog.getLatestDialog() instanceof IvsDialogs.IvsResultDialog);

        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ivs_error_bad_username_or_password), message(refused));
        ActivationServer.Request request = request("GET", "dora");
        assertEquals("/device", request.path);
        assertEquals(PasswordHasher.computeSaltedHash("secret", Branding.getInstance().getPasswordSalt()),
                request.headers.get("pwd"));
        assertTrue(Credentials.load(new DeviceConfig(activity)).isInvalid());

        refused.findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(login.isShowing());
    }

    @Test
    public void aSavedLoginTheServerRefusesIsSignedOutOnStart() throws Exception {
        DeviceConfig config = new DeviceConfig(LaunchApplication.getInstance());
        Credentials.createEncrypted(config, "anna", "secret").save(config);

        Robolectric.buildActivity(WordsActivity.class).setup();
        await(() -> Credentials.load(config).isInvalid());

        assertTrue(message(ShadowDialog.getLatestDialog()).contains(Branding.getInstance().getSupportEmail()));
    }

    @Test
    public void onStartAPendingReleaseAndPendingPurchasesAreSentAgain() throws Exception {
        LaunchApplication app = LaunchApplication.getInstance();
        DeviceConfig config = new DeviceConfig(app);
        Credentials.createEncrypted(config, "carol", "secret").save(config);
        Credentials old = Credentials.createEncrypted(config, "bob", "old-secret");
        app.getSharedPreferences("IVS", Context.MODE_PRIVATE).edit()
                .putString("PENDING_DELETE_REQUEST_USER_KEY", "bob")
                .putString("PENDING_DELETE_REQUEST_PASS_KEY", old.getPassHash())
                .putString("PENDING_REGISTER_IAP_REQUEST_KEY_carol", PurchaseRecord.toJsonArray(Collections.singleton(
                        new PurchaseRecord("order-9", "dict_en_de", "token-9", "pkg", 1700000000000L, 0, 1001))))
                .commit();

        SyncManager.resumePendingRequests(app);
        await(() -> request("DELETE", "bob") != null && request("POST", "carol") != null);

        assertEquals(old.getPassHash(), request("DELETE", "bob").headers.get("pwd"));
        assertEquals("order-9", request("POST", "carol").headers.get("orderid"));
        assertEquals("1001", request("POST", "carol").headers.get("ivs-id"));
    }
}
