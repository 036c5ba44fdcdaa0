/*
 * Holds one service reference for the whole process behind the class lock. Until initialize stores
 * the service's shared instance, isInitialized is false and getService returns null; after it,
 * both reflect the stored instance.
 */
package com.evrivo.core.billing.client;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;

/**
 * The app's connection to the store's billing service.
 */
public class BillingClient {
    private static InAppBillingService service;

    public static synchronized boolean isInitialized() {
        return service != null;
    }

    public static synchronized void initialize(Activity activity) {
        service = InAppBillingService.getInstance();
    }

    public static synchronized InAppBillingService getService() {
        return service;
    }
}
