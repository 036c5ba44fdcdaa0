/*
 * Static queries the screens make about purchases and dictionaries, plus small builders. Restores
 * go through PurchaseManager2, which stores the restore time under RESTORE_TIME_KEY in the
 * BuyState prefs that getRestoreInfo reads back. Purchase state comes from LaunchApplication's
 * main product, and dictionary presence from DownloadManager's state of each DICT base in the
 * catalog. It also builds pressed-state row backgrounds and the argument Bundle for the article
 * screen.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.format.DateFormat;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.product.DownloadBase;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;

import java.util.Date;

/**
 * What the screens ask about the user's purchases.
 */
public class PurchaseHelper {
    /**
     * Package-private so PurchaseManager2 writes the very key this class reads.
     */
    static final String RESTORE_TIME_KEY = "purchases_restore_time";

    /** Asks the store for the user's purchases and records them; see PurchaseManager2. */
    public static void restorePurchases(Activity activity, boolean silent, PurchaseManager2.Callback callback) {
        PurchaseManager2.getInstance().restorePurchases(activity, silent, callback);
    }

    /** @return when purchases were last restored, as a line for the restore item; null if never. */
    public static Object getRestoreInfo(Activity activity) {
        // 0 is the default when no restore was ever recorded, so it stands for never.
        long time = PrefsFile.get(activity, PrefsFile.BuyState).getLong(RESTORE_TIME_KEY, 0);
        // The time is shown in the device's short date format inside the restore_last_time text.
        return time == 0 ? null : activity.getString(R.string.restore_last_time,
                DateFormat.getDateFormat(activity).format(new Date(time)));
    }

    /** A dictionary of the catalog is on the device to look words up in. */
    public static boolean hasDictionary() {
        // Stops at the first DICT base in ASSETS or DOWNLOADED state in any product; an empty
        // catalog gives false.
        for (Product2 product : ProductCatalog.getInstance().getProducts()) {
            for (DownloadBase base : product.getBases()) {
                if (base.getType() == DownloadBase.Type.DICT && DownloadManager.getInstance().getDownloadState(product, base)
                        .isAnyOf(DownloadManager.DownloadState.ASSETS, DownloadManager.DownloadState.DOWNLOADED)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * How strongly a list row darkens while pressed.
     */
    public enum BackgroundType {
        /**
         * Factors each colour channel is multiplied by while pressed; the smaller factor darkens
         * more, so Item rows darken more than SubItem rows.
         */
        Item(0.85f), SubItem(0.92f);

        final float pressedShade;

        BackgroundType(float pressedShade) {
            this.pressedShade = pressedShade;
        }
    }

    /** A list row's background: the colour, darker while pressed. */
    public static Drawable createBackground(Context context, int color, BackgroundType type) {
        StateListDrawable background = new StateListDrawable();
        // Each channel is scaled and rounded: a channel of 200 becomes 170 with Item and 184 with
        // SubItem; Color.rgb makes the pressed colour fully opaque.
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(
                Math.round(Color.red(color) * type.pressedShade), Math.round(Color.green(color) * type.pressedShade),
                Math.round(Color.blue(color) * type.pressedShade))));
        // The empty state set matches every state, and StateListDrawable takes the first match, so
        // this entry must come after the pressed one.
        background.addState(new int[0], new ColorDrawable(color));
        return background;
    }

    public static Drawable createDefaultBackground(Context context, int color) {
        return createBackground(context, color, BackgroundType.Item);
    }

    /** The irregular verbs come with the bought app. */
    public static boolean supportsIrregularVerbs() {
        // Gives the same answer as isPurchased.
        return isPurchased();
    }

    /** The arguments of the article screen (TranslationActivity) for the item. */
    public static android.os.Bundle createArgs(com.evrivo.core.WordItem item) {
        return createArgs(item, null);
    }

    /**
     * @param flags e.g. "flag_title" and "flag_from" (the screen the item was opened from); null for none
     */
    public static android.os.Bundle createArgs(com.evrivo.core.WordItem item, android.os.Bundle flags) {
        // The item goes in under "type" ITEM and "item"; the "flags" entry is left out entirely
        // when flags is null.
        android.os.Bundle args = new android.os.Bundle();
        args.putSerializable("type", com.torvibex.dictionary.TranslationFragment.RequestType.ITEM);
        args.putSerializable("item", item);
        if (flags != null) {
            args.putBundle("flags", flags);
        }
        return args;
    }

    /** The app's main product is bought. */
    public static boolean isPurchased() {
        Product2 product = LaunchApplication.getMainProduct();
        // False when there is no main product.
        return product != null && product.isPurchased();
    }

    /** The name of the app's own product, as the restore texts show it. */
    public static String getProductName(android.content.Context context) {
        Product2 product = LaunchApplication.getMainProduct();
        // Falls back to the app name when there is no main product.
        return product != null ? product.getName() : context.getString(R.string.app_name);
    }
}
