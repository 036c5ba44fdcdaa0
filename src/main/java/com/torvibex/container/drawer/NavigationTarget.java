/*
 * Lists every kind of drawer entry with the string resource of its title. The rest of its look is
 * derived from the constant: the title with the item's argument formatted in, an icon found by
 * naming convention, and the row layouts the drawer's adapter uses. Resources come from the
 * application instance, so none of these methods needs an activity.
 */
package com.torvibex.container.drawer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.product.Product2;
import com.torvibex.dictionary.LaunchApplication;

/**
 * One kind of drawer entry: its title, its row layout and the screen NavigationHelper opens for it.
 */
public enum NavigationTarget {
    MY_DICTIONARIES(R.string.drawer_my_dictionaries),
    MY_DICTIONARIES_PRODUCT(R.string.drawer_my_dictionaries_product),
    MY_DICTIONARIES_MANAGE(R.string.drawer_my_dictionaries_manage),
    MY_DICTIONARIES_RESTORE(R.string.drawer_my_dictionaries_restore),
    FAVORITES(R.string.drawer_favorites),
    HISTORY(R.string.drawer_history),
    NOTES(R.string.drawer_notes),
    STUDY(R.string.drawer_study),
    FLASHCARD(R.string.drawer_flashcard),
    HANGMAN(R.string.drawer_hangman),
    SPELLING_GAME(R.string.drawer_spelling_game),
    PONS_GAMES(R.string.drawer_pons_games),
    WISSENSWERTES(R.string.drawer_wissenswertes),
    FIND_DICTIONARY(R.string.drawer_find_dictionary),
    FIND_DICTIONARY_STATE(R.string.drawer_find_dictionary_state),
    FIND_DICTIONARY_SERIAL(R.string.drawer_find_dictionary_serial),
    IVS_LOGIN(R.string.ivs_drawer_login),
    SETTINGS(R.string.drawer_settings),
    INFO(R.string.drawer_info),
    INFO_PRIVACY_POLICY(R.string.drawer_info_privacy_policy),
    INFO_EULA(R.string.drawer_info_eula),
    INFO_HELP(R.string.drawer_info_help),
    IRREGULAR_VERBS(R.string.drawer_irregular_verbs),
    INFO_NEWS(R.string.drawer_info_news),
    INFO_REPORT_PROBLEM(R.string.drawer_info_report_problem),
    INFO_RATE_APP(R.string.drawer_info_rate_app),
    INFO_ADDITIONAL_BRAND_WEB(R.string.drawer_info_brand_web),
    INFO_SOFTWARE(R.string.drawer_info_software);

    /**
     * A string resource id; the title may hold a format placeholder that getContentDescription
     * fills.
     */
    private final int titleRes;

    NavigationTarget(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * E.g. HISTORY.isAnyOf(FAVORITES, HISTORY) is true; with no arguments the result is false.
     */
    public boolean isAnyOf(NavigationTarget... targets) {
        for (NavigationTarget target : targets) {
            if (this == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * The title, with the item's argument (a product's name, a purchase state) filled in. The
     * account item with its flag set (an account is signed in) signs out.
     */
    public CharSequence getContentDescription(Object arg) {
        // Products supply their name; any other argument, null included, goes to the format as it
        // is, and a title without a placeholder ignores it.
        Object label = arg instanceof Product2 ? ((Product2) arg).getName() : arg;
        // E.g. IVS_LOGIN with Boolean.TRUE uses the logout string; with false or null it keeps its
        // own title.
        return resources().getString(this == IVS_LOGIN && Boolean.TRUE.equals(arg) ? R.string.ivs_drawer_logout : titleRes, label);
    }

    /** The screen's icon: the drawable drawer_<target name>; null when it has none. */
    public android.graphics.drawable.Drawable getIcon() {
        int id = resources().getIdentifier("drawer_" + name().toLowerCase(java.util.Locale.ENGLISH), "drawable",
                LaunchApplication.getInstance().getPackageName());
        // getIdentifier returns 0 when no drawable has that name.
        return id == 0 ? null : resources().getDrawable(id);
    }

    public Bitmap getIconBitmap(Integer icon) {
        // The Integer is unboxed to an int, so a null icon throws NullPointerException.
        return BitmapFactory.decodeResource(resources(), icon);
    }

    /**
     * Product rows show the product's icon; every other child row is text only.
     */
    public static int getViewType(NavigationTarget type) {
        // Both values must stay below getViewTypeCount, which is what the adapter reports.
        return type == MY_DICTIONARIES_PRODUCT ? 1 : 0;
    }

    public static int getViewTypeCount() {
        return 2;
    }

    public View createChildView(LayoutInflater inflater, View convertView, ViewGroup parent, DrawerItem item) {
        // A recycled view is reused unchanged; the adapter's separate view types keep icon rows
        // and text-only rows from being mixed up.
        return convertView != null ? convertView : inflater.inflate(getViewType(this) == 1
                ? R.layout.drawer_child_item_icon : R.layout.drawer_child_item, parent, false);
    }

    public View createGroupView(LayoutInflater inflater, View convertView, ViewGroup parent, DrawerItem item) {
        // All groups use one layout, whatever the target.
        return convertView != null ? convertView : inflater.inflate(R.layout.drawer_group_item, parent, false);
    }

    private static Resources resources() {
        return LaunchApplication.getInstance().getResources();
    }
}
