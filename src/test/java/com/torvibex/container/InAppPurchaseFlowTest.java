package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.product.PurchaseCache;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.vending.InAppBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseFlowTest {

    /** Buys through the app's purchase path; the store answers as the billing service says. */
    private static void buy(WordsActivity activity, Product2 product) {
        PurchaseManager.getInstance().startPurchase(activity, product);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity store = Robolectric.buildActivity(InAppBilling.PurchaseActivity.class, request).setup().get();
        ShadowActivity shadowStore = shadowOf(store);
        assertTrue(store.isFinishing());
        PurchaseManager.getInstance().onActivityResult(activity, 666, shadowStore.getResultCode(), shadowStore.getResultIntent());
    }

    @Test
    public void storeAnswersUnpaidUntilTheUserPays() {
        PurchaseType.reloadPreferences();
        PurchaseCache.getInstance().invalidate();
        WordsActivity activity = Robolectric.buildActivity(WordsActivity.class).setup().get();
        Product2 product = ProductCatalog.getInstance().findProduct("dict_en_fr");

        buy(activity, product);
        assertEquals(PurchaseType.UNKNOWN, PurchaseTypeTest.typeOf(product));

        InAppBillingService.getInstance().setPaid(product.id);
        buy(activity, product);
        assertEquals(PurchaseType.IN_APP, PurchaseTypeTest.typeOf(product));
        assertTrue(product.isPurchased());
    }
}
