/*
 * Checks SyncManager's work that depends on sign-in: the account recheck started by the first
 * screen, the queue of store purchases awaiting registration for the signed-in account, and the
 * reaction to a device-limit refusal at login. signIn writes encrypted credentials through a
 * DeviceConfig over the application. The refresh belongs to a singleton, and stopping it after
 * each test keeps one test's refresh from leaking into the next.
 */
package com.torvibex.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.app.Dialog;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.branding.Branding;
import com.torvibex.component.activation.model.ActivationResult;
import com.torvibex.component.network.ErrorCode;

import com.torvibex.component.activation.model.Credentials;
import com.torvibex.component.activation.model.PurchaseRecord;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.vending.InAppBilling;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    private static void signIn(String login) throws Exception {
        DeviceConfig config = new DeviceConfig(LaunchApplication.getInstance());
        // The password is fixed; the login also forms the suffix of the per-account queue key.
        Credentials.createEncrypted(config, login, "secret").save(config);
    }

    @After
    public void stopRefresh() {
        SyncManager.getInstance().stopRefresh();
    }

    @Test
    public void theFirstScreenRechecksTheAccountOnlyWhenSignedIn() throws Exception {
        Robolectric.buildActivity(WordsActivity.class).setup();
        // With no stored credentials, building the activity leaves the refresh idle.
        assertFalse(SyncManager.getInstance().isRefreshing());

        signIn("anna");
        Robolectric.buildActivity(WordsActivity.class).setup();
        // Once credentials exist, a fresh activity setup starts the refresh.
        assertTrue(SyncManager.getInstance().isRefreshing());
    }

    @Test
    public void aStorePurchaseIsQueuedForTheSignedInAccount() throws Exception {
        LaunchApplication app = LaunchApplication.getInstance();
        signIn("anna");
        SharedPreferences ivs = app.getSharedPreferences("IVS", Context.MODE_PRIVATE);
        // an unreadable queue is started afresh
        ivs.edit().putString("PENDING_REGISTER_IAP_REQUEST_KEY_anna", "[{").commit();
        Product2 main = ProductCatalog.getInstance().findProduct("dict_en_de");
        Product2 phrasebook = ProductCatalog.getInstance().findProduct("phrases_en_es");

        // Both purchases go through the same call, yet the queue ends with one record. So the
        // phrasebook purchase is not queued, and the dictionary record replaces the unreadable
        // text instead of being appended to it.
        SyncManager.schedulePurchaseRegistration(app, main,
                new InAppBilling.Purchase("order-1", "pkg", main.id, "1700000000000", "0", "", "token-1"));
        SyncManager.schedulePurchaseRegistration(app, phrasebook,
                new InAppBilling.Purchase("order-2", "pkg", phrasebook.id, "1700000000000", "0", "", "token-2"));

        // The queue is a JSON list whose key ends in the login; the record keeps the purchase's
        // order id and token.
        List<PurchaseRecord> pending = PurchaseRecord.parseList(ivs.getString("PENDING_REGISTER_IAP_REQUEST_KEY_anna", null));
        assertEquals(1, pending.size());
        assertEquals("order-1", pending.get(0).orderId);
        assertEquals("token-1", pending.get(0).token);
        assertEquals(1001, pending.get(0).ivsId);
    }

    @Test
    public void aDeviceLimitRefusalSaysSoAndBringsTheLoginBack() {
        WordsActivity activity = Robolectric.buildActivity(WordsActivity.class).setup().get();
        List<String> finished = new ArrayList<>();
        SyncManager.LoginTask task = new SyncManager.LoginTask(activity, null) {
            @Override
            protected void onFinished() {
                finished.add("login dialog again");
            }
        };
        // The lifecycle methods are called directly on the main thread, so no background request
        // runs and the result is supplied by hand.
        task.onPreExecute();
        // A 403 device-limit status makes the task show a dialog naming the account service as
        // Branding reports it; the overridden onFinished is checked after that dialog's ok is
        // pressed.
        task.onLoginResult(new ActivationResult.Builder().setStatus(ErrorCode.HTTP_CODE_403_FORBIDDEN_DEVICE_LIMIT).build());

        Dialog limit = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) limit.findViewById(R.id.message)).getText().toString()
                .contains(Branding.getInstance().getIvsMyName(activity)));
        shadowOf((View) limit.findViewById(R.id.ok)).checkedPerformClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, finished.size());
    }
}
