/*
 * Groups stateless helpers for the device id, network checks, keyboard control, and store and web
 * links, plus a scan for products bought through the brand's legacy apps. findPurchases walks the
 * branding_legacy_apps entries, checks each package with the PackageManager and maps the installed
 * ones to catalog products. hasLegacyPurchases reduces that scan to a yes or no. The network
 * checks ask the ConnectivityManager on each call and keep no state.
 */
package com.torvibex.container.util;

import android.net.Uri;
import android.content.Intent;
import android.content.ActivityNotFoundException;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torvibex.dictionary.LaunchApplication;

import java.util.UUID;

/**
 * Small helpers on the device and its connection.
 */
public class AppUtils {

    /**
     * The device's own id; a random one where the system gives none. Callers store it.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an Android id, a new random UUID comes back on every call, so two calls can
        // differ.
        return id != null ? id : UUID.randomUUID().toString();
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) LaunchApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // When there is no active network the result is null, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Background work may use the network: online, and the user's data saver does not hold the
     * app back.
     */
    public static boolean isSyncAllowed(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getRestrictBackgroundStatus exists from API 24; before that only the online check
        // applies.
        return isOnline() && (Build.VERSION.SDK_INT < 24
                || manager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard whether it was shown implicitly or explicitly.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens the app's page in the store app, or on the store's web site where no store app is.
     */
    public static void openStorePage(Activity activity, String packageName) {
        try {
            // A store app handles the market scheme; without one, startActivity throws
            // ActivityNotFoundException and the web address is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /** What a scan for the purchases of the legacy apps found. */
    public static class PurchaseScan {
        /** Every legacy app could be asked. */
        public boolean complete = true;
        public com.torvibex.container.product.Product2[] purchases;
    }

    /**
     * The products bought in the brand's legacy apps: those whose app (branding_legacy_apps,
     * "package:product id") is installed.
     */
    public static PurchaseScan findPurchases(Context context) {
        PurchaseScan scan = new PurchaseScan();
        java.util.List<com.torvibex.container.product.Product2> found = new java.util.ArrayList<com.torvibex.container.product.Product2>();
        for (String entry : context.getResources().getStringArray(com.berlitz.eglish.phrasebooks.R.array.branding_legacy_apps)) {
            // The entry "pkg:p1" gives package pkg and product id p1; an entry without ':' throws
            // on parts[1], which the RuntimeException catch counts as an incomplete scan.
            String[] parts = entry.split(":");
            try {
                // Throws NameNotFoundException when the package is not installed; the returned
                // info itself is not used.
                context.getPackageManager().getPackageInfo(parts[0], 0);
                com.torvibex.container.product.Product2 product = com.torvibex.container.product.ProductCatalog.getInstance().findProduct(parts[1]);
                // A product the catalog does not know is skipped without marking the scan
                // incomplete.
                if (product != null) {
                    found.add(product);
                }
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                // that legacy app is not installed
            } catch (RuntimeException e) {
                // The loop goes on, so one failing entry does not hide the purchases found through
                // the others.
                scan.complete = false;
            }
        }
        scan.purchases = found.toArray(new com.torvibex.container.product.Product2[found.size()]);
        return scan;
    }

    /** Some legacy app of the brand is installed. */
    public static boolean hasLegacyPurchases(Context context) {
        // True only when the product id of some installed legacy app is found in the catalog.
        return findPurchases(context).purchases.length > 0;
    }

    /** Opens the web page in the browser. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void showKeyboard(View view) {
        // Focus comes first, because the input method shows for the focused view.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
