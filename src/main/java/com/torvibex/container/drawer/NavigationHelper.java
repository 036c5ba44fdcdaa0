package com.torvibex.container.drawer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.Branding;

/**
 * Opens the screen of a drawer target. Targets whose screen is not part of the app open nothing;
 * the branding keeps them out of the drawer.
 */
public class NavigationHelper {

    /**
     * @param source unused by the callers so far (always null)
     * @param args the drawer item's argument, e.g. the product of a MY_DICTIONARIES_PRODUCT item
     */
    public static void navigate(Object source, Activity activity, NavigationTarget target, Object... args) {
        Object arg = args != null && args.length > 0 ? args[0] : null;
        Intent intent = null;
        switch (target) {
            case MY_DICTIONARIES_PRODUCT:
                if (WordsActivity.canOpen(activity, (Product2) arg)) {
                    intent = new Intent(activity, WordsActivity.class).putExtras(WordsActivity.buildArgs((Product2) arg, -1, null));
                }
                break;
            case INFO_HELP:
                intent = viewUrl(Branding.getInstance().getHelpUrlKey());
                break;
            case INFO_ADDITIONAL_BRAND_WEB:
                intent = viewUrl(Branding.getInstance().getBrandWebUrlKey());
                break;
            case INFO_RATE_APP:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                break;
            case INFO_REPORT_PROBLEM:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Branding.getInstance().getSupportEmail(), null));
                break;
        }
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    private static Intent viewUrl(String urlKey) {
        String url = ProductCatalog.getInstance().getUrl(urlKey, true);
        return TextUtils.isEmpty(url) ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
