/*
 * Maps each drawer target to an action. Most targets build an Intent that is started at the end.
 * Restore purchases, rate app and the login or logout dialogs act directly and leave the intent
 * null. Only the first vararg is read, as the item's argument, and what it is cast to depends on
 * the target: a Product2, a purchase state or a Boolean flag. Targets with no case here, and URL
 * targets whose address is empty, end with a null intent, so nothing starts.
 */
package com.torvibex.container.drawer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.config.IvsDialogs;
import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.ProductActivity;
import com.torvibex.container.SettingsActivity;
import com.torvibex.container.flashcard.ui.FCMainActivity;
import com.torvibex.container.CatalogoFragment;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.intent.Extras;
import com.torvibex.container.pons_games.PonsGamesActivity;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.PurchaseStates;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.HistoryActivity;
import com.torvibex.dictionary.LaunchApplication;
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
        // Null or empty args give a null argument; any value after the first is ignored.
        Object arg = args != null && args.length > 0 ? args[0] : null;
        Intent intent = null;
        switch (target) {
            case MY_DICTIONARIES_PRODUCT:
                // a product whose dictionary is not on the device opens its screen, to be downloaded there
                if (WordsActivity.canOpen(activity, (Product2) arg)) {
                    intent = new Intent(activity, WordsActivity.class).putExtras(WordsActivity.buildArgs((Product2) arg, -1, null));
                } else {
                    intent = new Intent(activity, ProductActivity.class).putExtra(Extras.EXTRA_PRODUCT, ((Product2) arg).id);
                }
                break;
            case HISTORY:
                intent = new Intent(activity, HistoryActivity.class);
                break;
            case FAVORITES:
                intent = new Intent(activity, FavoritesActivity.class);
                break;
            case NOTES:
                intent = new Intent(activity, com.torvibex.dictionary.NotesActivity.class);
                break;
            case FLASHCARD:
                // The flag true opens its file import at once.
                intent = new Intent(activity, FCMainActivity.class)
                        .putExtra("import_Need_Launch", Boolean.TRUE.equals(arg));
                break;
            case PONS_GAMES:
                // Uses the app's current product, not the item's argument.
                intent = PonsGamesActivity.createIntent(activity, LaunchApplication.getCurrentProduct());
                break;
            case MY_DICTIONARIES_MANAGE:
                // A null argument passes through the cast unchanged.
                intent = CatalogoActivity.createIntent(activity, CatalogoFragment.Mode.MANAGE, (Product2) arg);
                break;
            case MY_DICTIONARIES_RESTORE:
                // Opens no screen from here; the intent stays null.
                PurchaseHelper.restorePurchases(activity, false, null);
                break;
            case FIND_DICTIONARY:
                intent = CatalogoActivity.createIntent(activity, CatalogoFragment.Mode.NORMAL, null);
                break;
            case FIND_DICTIONARY_STATE:
                // the catalog shows what the chosen filter lets through, in the mode that suits it
                PurchaseStates.getInstance().setShowMode((PurchaseStates.PurchaseState) arg);
                intent = CatalogoActivity.createIntent(activity, null, null);
                break;
            case SETTINGS:
                intent = new Intent(activity, SettingsActivity.class);
                break;
            case INFO_HELP:
                intent = viewUrl(Branding.getInstance().getHelpUrlKey());
                break;
            case INFO_ADDITIONAL_BRAND_WEB:
                intent = viewUrl(Branding.getInstance().getBrandWebUrlKey());
                break;
            case INFO_RATE_APP:
                // Opens the store page for this app's own package; no intent is built here.
                com.torvibex.container.util.AppUtils.openStorePage(activity, activity.getPackageName());
                break;
            case IVS_LOGIN:
                // the item's flag: an account is signed in
                if (Boolean.TRUE.equals(arg)) {
                    // Both dialogs require the activity to be an ActionBarActivity.
                    new IvsDialogs.IvsLogoutDialog((ActionBarActivity) activity).show();
                } else {
                    new IvsDialogs.IvsLoginDialog((ActionBarActivity) activity).show();
                }
                break;
            case INFO_REPORT_PROBLEM:
                // ACTION_SENDTO with a mailto URI is answered only by mail apps; the support
                // address comes from the branding.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Branding.getInstance().getSupportEmail(), null));
                break;
        }
        // A null intent means the case either acted on its own or had nothing to open.
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    private static Intent viewUrl(String urlKey) {
        // The address is looked up by key in the catalog, with true as the second argument.
        String url = ProductCatalog.getInstance().getUrl(urlKey, true);
        // An empty or null URL yields null, so the caller starts nothing rather than a view intent
        // with no address.
        return TextUtils.isEmpty(url) ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
