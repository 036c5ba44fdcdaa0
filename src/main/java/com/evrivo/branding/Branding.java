/*
 * Answers brand-dependent questions for the drawer, catalog, settings, article screen and
 * flashcards, mostly by reading a boolean, string, integer or array from the application's
 * resources on every call. Only the ad banner, the TLS socket factory and the settings listener
 * are kept between calls. Several resource strings name enum constants and are turned into them
 * with valueOf, so a misspelt value throws IllegalArgumentException when it is asked for. The
 * remaining methods are hooks that act on the screen passed in: they start activities, show the
 * brand's message dialog through the support fragment manager, or attach the shared ad banner.
 * System properties can point the activation server and the bases download elsewhere, and one can
 * make TLS trust a single certificate file.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.branding.dialog.cambridge.CambridgeFCDialog;
import com.evrivo.branding.dialog.cambridge.DialogFactory;
import com.evrivo.branding.dialog.cambridge.DialogMessage;
import com.evrivo.branding.sync.FavoritesSync;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.SettingsHelper;
import com.evrivo.core.WordItem;
import com.evrivo.core.list.ListController;
import com.evrivo.wrappers.engine.JNIEngine;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.ActionHelper;
import com.torvibex.container.AdBanner;
import com.torvibex.container.CatalogoFragment;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.SettingsFragment;
import com.torvibex.container.SettingsMyViewActivity;
import com.torvibex.container.SettingsMyViewFragment;
import com.torvibex.container.dialogs.ConfirmDialog;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.flashcard.FlashCardDeck;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.container.flashcard.ui.ButtonAction;
import com.torvibex.container.flashcard.ui.FCMainFragment;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.product.PurchaseStates;
import com.torvibex.container.util.ActivityHelper;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.TranslationActivity;
import com.torvibex.dictionary.TranslationFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * What differs from brand to brand: the answers come from the brand's resources
 * (res/values/branding.xml), the hooks act for the brand.
 */
public class Branding {
    /**
     * The one Branding, created on the first getInstance call; it carries the cached banner,
     * socket factory and settings listener with it.
     */
    private static Branding instance;
    /**
     * Built once, on the first getAdBanner call, from the action bar colour. Later calls return
     * the same banner, so the colour is read only that once.
     */
    private AdBanner adBanner;
    /**
     * The factory built from the file named in sslCertFile; the two are set together and are
     * replaced only after a successful build.
     */
    private SSLSocketFactory sslSocketFactory;
    /**
     * The certificate path the cached factory was built from. When the property names another
     * path, getSslSocketFactory builds a new factory.
     */
    private String sslCertFile;

    /**
     * What the back key does on the first screen: leave at once, warn the first time ever, or warn
     * every time (a second press within 5 s leaves).
     */
    public enum ExitWarning {
        NO, ONCE, ALWAYS
    }

    public static Branding getInstance() {
        // Lazy creation: nothing is built until a screen first asks.
        if (instance == null) {
            instance = new Branding();
        }
        return instance;
    }

    /**
     * Every brand answer below goes through the application's Resources rather than an activity's.
     * Only the methods that take a Context read through the caller's resources.
     */
    private Resources res() {
        return LaunchApplication.getInstance().getResources();
    }

    /**
     * A product of the publishing brand itself, which its users own with the app.
     */
    public boolean isBrandProduct(Product2 product) {
        // Compares product.id with the listed ids by exact, case-sensitive string equality.
        return Arrays.asList(res().getStringArray(R.array.branding_brand_products)).contains(product.id);
    }

    public boolean isToolbarAllowed() {
        return res().getBoolean(R.bool.branding_toolbar_allowed);
    }

    public AdBanner getAdBanner() {
        if (adBanner == null) {
            // The banner takes the action bar colour from the brand's resources.
            adBanner = new AdBanner(res().getColor(R.color.branding_action_bar));
        }
        return adBanner;
    }

    public ExitWarning getExitWarningMode() {
        // The resource must hold exactly NO, ONCE or ALWAYS; any other text makes valueOf throw
        // IllegalArgumentException.
        return ExitWarning.valueOf(res().getString(R.string.branding_exit_warning));
    }

    public String getSupportEmail() {
        return res().getString(R.string.branding_support_email);
    }

    public boolean isTrialPromptEnabled() {
        return res().getBoolean(R.bool.branding_trial_prompt);
    }

    public boolean isTrialBuild() {
        return res().getBoolean(R.bool.branding_trial_build);
    }

    public String getName(Context context) {
        // Read through the caller's context, so that context's configuration decides which
        // app_name applies.
        return context.getString(R.string.app_name);
    }

    /**
     * The name of the brand's account service (IVS), as the texts show it.
     */
    public String getIvsMyName(Context context) {
        return context.getString(R.string.branding_ivs_my_name);
    }

    public boolean showLoggedInDialog() {
        return res().getBoolean(R.bool.branding_ivs_logged_in_dialog);
    }

    /**
     * The activation server; the system property "ivs.server.url" points runs and tests elsewhere.
     */
    public String getServerUrl() {
        // A set property wins over the resource, and the resource is read on every call either
        // way.
        return System.getProperty("ivs.server.url", res().getString(R.string.branding_ivs_server_url));
    }

    /**
     * Trusts the certificate in the file named by the system property "ivs.server.cert" (the
     * activation server's own); without one, the platform's default trust.
     */
    public synchronized SSLSocketFactory getSslSocketFactory() {
        // The property is read on every call, so changing it between calls takes effect on the
        // next request.
        String certFile = System.getProperty("ivs.server.cert");
        if (certFile == null) {
            // With no property, the platform default factory is returned and the cached pair is
            // left as it is.
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        // Builds a factory on first use or when the property names a different file. For the same
        // path, the cached factory is reused even if the file's contents have changed.
        if (sslSocketFactory == null || !certFile.equals(sslCertFile)) {
            try {
                InputStream in = new FileInputStream(certFile);
                // An in-memory store of the platform's default type; load(null, null) initialises
                // it empty, which must happen before an entry can be set.
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                // Stores the single X.509 certificate from the file under the alias "ivs". The
                // trust managers built from this store trust only it, not the platform's usual
                // authorities.
                keyStore.setCertificateEntry("ivs", CertificateFactory.getInstance("X.509").generateCertificate(in));
                in.close();
                // The trust managers come from the default algorithm's factory, fed with the
                // one-certificate store.
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered; null randomness leaves
                // the default source in place.
                context.init(null, trust.getTrustManagers(), null);
                sslSocketFactory = context.getSocketFactory();
                // The path is recorded only after every step has succeeded, so a failed build
                // leaves the earlier factory and path untouched.
                sslCertFile = certFile;
            } catch (Exception e) {
                // Any failure (missing file, bad certificate, unavailable algorithm) comes out as
                // an unchecked IllegalStateException naming the file.
                throw new IllegalStateException("Cannot trust " + certFile, e);
            }
        }
        return sslSocketFactory;
    }

    public String getApplicationId() {
        return LaunchApplication.getInstance().getPackageName();
    }

    public String getPartnerId() {
        return res().getString(R.string.branding_ivs_partner_id);
    }

    public boolean isDebug() {
        return res().getBoolean(R.bool.branding_debug);
    }

    /**
     * Whether the account login may be an email address (the server then reads other keys).
     */
    public boolean isEmailLogin() {
        return res().getBoolean(R.bool.branding_ivs_email_login);
    }

    public boolean isPasswordHashingEnabled() {
        return res().getBoolean(R.bool.branding_ivs_password_hashing);
    }

    public String getPasswordSalt() {
        return res().getString(R.string.branding_ivs_password_salt);
    }

    /**
     * How a drawer screen shows: as a child of the screen it came from (up arrow, drawer locked)
     * or as a screen of the drawer.
     */
    public enum ActivityMode {
        AS_CHILD_ACTIVITY, AS_DRAWER_ACTIVITY
    }

    public ActivityMode resolveActivityMode(NavigationTarget target, Activity activity, boolean fromDrawer, Class<?> screen) {
        // The choice rests only on whether the target's constant name appears in
        // branding_child_screens. For example, a listed name opens as a child screen with the up
        // arrow, and any other name opens as a drawer screen.
        return Arrays.asList(res().getStringArray(R.array.branding_child_screens)).contains(target.name())
                ? ActivityMode.AS_CHILD_ACTIVITY : ActivityMode.AS_DRAWER_ACTIVITY;
    }

    public boolean hasCustomIcon(Context context) {
        // Read through the caller's context rather than the application's.
        return context.getResources().getBoolean(R.bool.branding_custom_icon);
    }

    public boolean hidesDrawerItem(NavigationTarget target) {
        // Hidden items are listed by their NavigationTarget constant names, matched exactly.
        return Arrays.asList(res().getStringArray(R.array.branding_hidden_drawer_items)).contains(target.name());
    }

    /**
     * The name of the string that describes the drawer toggle.
     */
    public String getDrawerDescriptionName() {
        return res().getString(R.string.branding_drawer_description);
    }

    /**
     * The soft keyboard goes away when the drawer opens or closes.
     */
    public void onDrawerToggled(View drawerView, Activity activity) {
        AppUtils.hideKeyboard(drawerView);
    }

    /**
     * The same font for every row; null when the brand has none.
     */
    public ActivityHelper.FontInfo getDrawerFont(boolean group, boolean selected) {
        String path = res().getString(R.string.branding_drawer_font);
        // An empty resource string gives null; any other text is used as the font's path.
        return path.isEmpty() ? null : new ActivityHelper.FontInfo(path);
    }

    /**
     * In pixels; -1 when the brand keeps the rows' own height.
     */
    public int getDrawerItemHeight(Context context) {
        // A negative resource value means the brand keeps the rows' own height; other values are
        // density-independent pixels.
        int dp = context.getResources().getInteger(R.integer.branding_drawer_item_height);
        // For example, 48 dp at density 2.0 gives 96 px, and 0 gives 0 px. Math.round rounds a
        // fractional result to the nearest pixel.
        return dp < 0 ? -1 : Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public boolean opensDrawerOnStart(Activity activity) {
        return activity.getResources().getBoolean(R.bool.branding_opens_drawer_on_start);
    }

    public boolean refreshesOnPurchase() {
        return res().getBoolean(R.bool.branding_refreshes_on_purchase);
    }

    /**
     * Starts the app again from its launcher, so every screen shows the purchase.
     */
    public void refreshAfterPurchase() {
        Context app = LaunchApplication.getInstance();
        // Asks the package manager for this package's own launcher intent.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // NEW_TASK is required to start an activity from the application context. CLEAR_TASK
        // finishes every activity of the existing task, so each screen is built again and shows
        // the purchase.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        app.startActivity(intent);
    }

    public String[] getEulaFiles() {
        return res().getStringArray(R.array.branding_eula_files);
    }

    public String getHelpUrlKey() {
        return res().getString(R.string.branding_help_url_key);
    }

    public String getBrandWebUrlKey() {
        return res().getString(R.string.branding_brand_web_url_key);
    }

    public boolean isSoftwareInfoFirst() {
        return res().getBoolean(R.bool.branding_software_info_first);
    }

    public boolean showsPurchaseStateFilters() {
        return res().getBoolean(R.bool.branding_purchase_state_filters);
    }

    public boolean hidesWissenswertes() {
        return res().getBoolean(R.bool.branding_hides_wissenswertes);
    }

    /**
     * The "good to know" pages of a dictionary: the string array named wissenswertes_<id>, if any.
     */
    public Collection<String> getWissenswertes(String dictionaryId) {
        // Looks up the array resource named from the id; for example, id "de" looks for
        // wissenswertes_de. getIdentifier returns 0 when no such array exists.
        int id = res().getIdentifier("wissenswertes_" + dictionaryId, "array", LaunchApplication.getInstance().getPackageName());
        // A missing array gives an empty list rather than null, so callers can loop over the
        // result without a check.
        return id == 0 ? Collections.<String>emptyList() : Arrays.asList(res().getStringArray(id));
    }

    public boolean isFlashcardsEnabled() {
        return res().getBoolean(R.bool.branding_flashcards);
    }

    public boolean isAdsDisabled(Context context) {
        return !context.getResources().getBoolean(R.bool.branding_ads_enabled);
    }

    /**
     * Dialog titles take the brand's title colour.
     */
    public void applyTitleStyle(TextView title) {
        title.setTextColor(res().getColor(R.color.branding_dialog_title));
    }

    /**
     * Opens the item's article. The article screen shows the title for items opened from the
     * history or the favorites, which the flags name as the screen they came from.
     * @param title null for none
     */
    public void openTranslation(Activity activity, WordItem item, String title) {
        Bundle flags = new Bundle();
        // The calling activity's class name goes in as flag_from; the article screen reads it to
        // decide whether to show the title.
        flags.putString("flag_from", activity.getClass().getName());
        if (title != null) {
            flags.putString("flag_title", title);
        }
        // The extras are built by PurchaseHelper.createArgs from the item together with these
        // flags.
        activity.startActivity(new Intent(activity, TranslationActivity.class)
                .putExtras(PurchaseHelper.createArgs(item, flags)));
    }

    /** The words of a shared text are marked by an underline rather than as chips (ShareWordsFragment). */
    public boolean useUnderlinedWords() {
        return res().getBoolean(R.bool.branding_underlined_words);
    }

    /** What a download shows while it connects. */
    public CharSequence getConnectingMessage(Context context) {
        return context.getString(R.string.download_connecting);
    }

    /** A word of the list was opened: where its article shows beside the list (tablets), its row stays marked. */
    public void onItemClicked(ListController list, int position) {
        // Only tablets mark the row, because there the article shows beside the list; phones leave
        // the list unmarked.
        if (DeviceHelper.isTablet()) {
            list.setChecked(position);
        }
    }

    /**
     * How a word is shown in a list: the word, with its other written form in brackets when asked
     * for and known.
     */
    public CharSequence formatWordItem(WordItem item, Activity activity, boolean withAltWord) {
        // For example, word "colour" with alt word "color" shows "colour (color)". The bracketed
        // form appears only when withAltWord is true and the alt word is not null.
        if (withAltWord && item.getAltWord() != null) {
            return item.getWord() + " (" + item.getAltWord() + ")";
        }
        return item.getWord();
    }

    /**
     * Quiz scores: the words answered worst first.
     */
    public Comparator<FlashCardBox> getScoreComparator() {
        return new Comparator<FlashCardBox>() {
            @Override
            public int compare(FlashCardBox a, FlashCardBox b) {
                // Sorts by ascending score, so the lowest score comes first and equal scores
                // compare as 0. For example, boxes scoring 3, 1 and 2 sort as 1, 2, 3.
                return a.getScore() < b.getScore() ? -1 : a.getScore() == b.getScore() ? 0 : 1;
            }
        };
    }

    /**
     * Asks before deleting flashcards; onConfirmed runs on yes.
     */
    public void confirmDeletion(FragmentActivity activity, Runnable onConfirmed) {
        // onConfirmed is handed to ConfirmDialog.confirm together with the delete-confirmation
        // text.
        ConfirmDialog.confirm(activity, activity.getString(R.string.flashcard_delete_confirmation), onConfirmed);
    }

    /**
     * The help of the card list; "%breakline%" marks its line breaks.
     */
    public int getSettingsInfoText() {
        return R.string.flashcard_settings_info;
    }

    public int getSettingsMenu(Activity activity) {
        return R.menu.flashcard_settings;
    }

    public int getAddingInfoMessageId() {
        return R.string.flashcard_adding_info;
    }

    public CharSequence getEmptyDialogText(Activity activity) {
        return activity.getString(R.string.flashcard_empty_dialog_title);
    }

    public CharSequence getEmptyCardsText(Activity activity) {
        return activity.getString(R.string.flashcard_empty_cards);
    }

    /**
     * The flashcards' menu stays on screen when there are no cards.
     */
    public boolean showListWhenEmpty() {
        return res().getBoolean(R.bool.branding_fc_list_when_empty);
    }

    public int getAnotherCatalogErrorRes() {
        return R.string.flashcard_import_another_catalog;
    }

    public boolean hasVokabeltrainerBanner() {
        return res().getBoolean(R.bool.branding_vokabeltrainer_banner);
    }

    /**
     * The message the flashcards show first on a tablet.
     */
    public DialogMessage.DialogType getStartupDialog() {
        return DialogMessage.DialogType.valueOf(res().getString(R.string.branding_fc_startup_dialog));
    }

    /**
     * The brand's message dialog; the activity gets its buttons (CambridgeFCDialog.OnDialogButtonListener).
     */
    private void showCambridgeDialog(FragmentActivity activity,
                                     DialogMessage.DialogType type, Object extra) {
        CambridgeFCDialog dialog = new CambridgeFCDialog();
        // DialogFactory builds the message for the type and extra, and that message is applied to
        // the dialog before it is shown.
        DialogFactory.create(type, extra).applyTo(dialog);
        // The fragment tag is the type's string, so dialogs of the same type share a tag in the
        // fragment manager.
        dialog.show(activity.getSupportFragmentManager(), type.toString());
    }

    /**
     * Asks whether to stop the running quiz; yes comes back to the activity as the dialog's extra.
     */
    public void showDialog(ActionBarActivity activity, DialogType dialogType) {
        // ActionBarActivity is passed without a cast where a FragmentActivity is expected, so it
        // is one. The caller's dialogType travels as the dialog's extra.
        showCambridgeDialog(activity, DialogMessage.DialogType.FORCE_STOP_QUIZ, dialogType);
    }

    /**
     * Asks before deleting all flashcards; yes comes back to the activity as the dialog's extra.
     */
    public void showConfirmDialog(Activity activity, DialogType dialogType) {
        // The activity must be a FragmentActivity; any other activity throws ClassCastException
        // here.
        showCambridgeDialog((FragmentActivity) activity,
                DialogMessage.DialogType.DELETE_ALL_CARDS, dialogType);
    }

    /**
     * A quiz needs cards, and cards chosen for it; else the user is told what to do.
     */
    public boolean canStartQuiz(Activity activity) {
        FlashCardDeck deck = LaunchApplication.getInstance().getServices().getFlashCardDeck();
        // An empty deck is reported as NO_CARDS_ADDED before the selection check runs, so the user
        // hears about the first missing step.
        if (deck.getCards().isEmpty()) {
            showCambridgeDialog((FragmentActivity) activity,
                    DialogMessage.DialogType.NO_CARDS_ADDED, null);
            return false;
        }
        // A box counts only if it is both selected and active.
        boolean chosen = false;
        for (FlashCardBox box : deck.getCards()) {
            // |= keeps the flag true once any box qualifies, and the loop visits every box. For
            // example, one box that is selected but inactive and one that is active but unselected
            // leave the flag false, which shows CANT_START_QUIZ.
            chosen |= box.isSelected() && box.isActive();
        }
        if (!chosen) {
            showCambridgeDialog((FragmentActivity) activity,
                    DialogMessage.DialogType.CANT_START_QUIZ, null);
            return false;
        }
        return true;
    }

    /**
     * The card list needs cards; else the user is told how to make some.
     */
    public boolean canOpenSettings(Activity activity) {
        // Only emptiness is checked; unlike canStartQuiz, no card has to be selected.
        if (LaunchApplication.getInstance().getServices().getFlashCardDeck().getCards().isEmpty()) {
            showCambridgeDialog((FragmentActivity) activity,
                    DialogMessage.DialogType.NO_CARDS_ADDED, null);
            return false;
        }
        return true;
    }

    /**
     * The drawer shows what the screen now offers.
     */
    public void setupDrawer(MainNavDrawerActivity activity, DrawerController.DrawerHost host) {
        // The controller can be null while the drawer has not been set up; the call then does
        // nothing.
        if (activity.getDrawerController() != null) {
            activity.getDrawerController().refreshDrawer();
        }
    }

    // --- the catalog and the product screen ---

    /** Where the bases of the products are downloaded from; the system property "bases.url" points runs and tests elsewhere. */
    public String getBasesUrl() {
        // A set property wins over the resource.
        return System.getProperty("bases.url", res().getString(R.string.branding_bases_url));
    }

    /** The screens that show the panel to manage the bases of a product in place. */
    public enum Placement {CATALOGO_FRGM, PRODUCT_FRGM, SETTINGS_FRGM}

    public Collection<Placement> getInlineManageScreens() {
        List<Placement> result = new ArrayList<Placement>();
        // The array's names must match Placement constants exactly. Their order and any duplicates
        // are kept in the returned list.
        for (String name : res().getStringArray(R.array.branding_inline_manage_screens)) {
            result.add(Placement.valueOf(name));
        }
        return result;
    }

    /** The product whose bases the in-place panel manages; null: the catalog's first. */
    public Product2 getInlineManageProduct() {
        return ProductCatalog.getInstance().findProduct(res().getString(R.string.branding_inline_manage_product));
    }

    /** @return null: the catalog chooses by what the user has */
    public CatalogoFragment.Mode getDefaultCatalogMode() {
        String mode = res().getString(R.string.branding_catalog_mode);
        // An empty resource gives null; any other text must name a Mode constant, or valueOf
        // throws.
        return mode.length() == 0 ? null : CatalogoFragment.Mode.valueOf(mode);
    }

    public boolean hasFeature(int feature) {
        // A linear scan of the brand's feature numbers; an empty array means no feature is
        // present.
        for (int f : res().getIntArray(R.array.branding_features)) {
            if (f == feature) {
                return true;
            }
        }
        return false;
    }

    /** The catalog's products in the brand's order, as the catalog's filter lets them through. */
    public List<Product2> getOrderedProducts() {
        // Delegates to PurchaseStates, which holds the ordering and the filtering.
        return PurchaseStates.getInstance().getProducts();
    }

    public String getManageHowToHtml() {
        return res().getString(R.string.catalog_manage_howto);
    }

    public boolean showDeleteInActionMode() {
        return res().getBoolean(R.bool.branding_action_mode_delete);
    }

    public boolean allowsHomeScreenShortcut() {
        return res().getBoolean(R.bool.branding_home_screen_shortcut);
    }

    public boolean allowsActionMode() {
        return res().getBoolean(R.bool.branding_action_mode);
    }

    public boolean allowsMultiSelect() {
        return res().getBoolean(R.bool.branding_multi_select);
    }

    public boolean isSourceLanguageFixed() {
        return res().getBoolean(R.bool.branding_source_language_fixed);
    }

    public boolean showsCatalogMenu() {
        return res().getBoolean(R.bool.branding_catalog_menu);
    }

    /** Restoring purchases is offered only where the app sells in the store. */
    public void prepareCatalogMenu(CatalogoFragment.Mode mode, Menu menu) {
        MenuItem restore = menu.findItem(R.id.restore_product);
        // A menu without the restore item is left alone. When the item is present, it is hidden
        // whenever the store is disabled.
        if (restore != null) {
            restore.setVisible(!ProductCatalog.isStoreDisabled());
        }
    }

    public CharSequence getOpenButtonText(Product2 product) {
        return res().getString(R.string.catalog_open);
    }

    public String getInstalledLabel(Context context) {
        return context.getString(R.string.catalog_installed);
    }

    /** The title and subtitle of a partner's promotion: the string array "promo_" + its code. */
    public String[] getPromoTexts(Resources resources, String code) {
        // When no "promo_" + code array exists, getIdentifier gives 0 and getStringArray throws
        // Resources.NotFoundException.
        return resources.getStringArray(resources.getIdentifier("promo_" + code, "array", LaunchApplication.getInstance().getPackageName()));
    }

    public CharSequence formatPromo(Resources resources, String code) {
        // Entry 0 of the promo array is the title, so the array needs at least one item.
        return getPromoTexts(resources, code)[0];
    }

    public boolean isPromoAllowed() {
        return res().getBoolean(R.bool.branding_promo_allowed);
    }

    public String getPromoLabel() {
        return res().getString(R.string.catalog_promo_label);
    }

    public int getSnackbarActionColor(Resources resources) {
        return resources.getColor(R.color.branding_snackbar_action);
    }

    public String getShortcutName(Activity activity, Product2 product) {
        return product.getName();
    }

    public boolean hidesDescription() {
        return res().getBoolean(R.bool.branding_hides_description);
    }

    public CharSequence getDescription(Product2 product) {
        // Html.fromHtml turns the description's markup into styled text.
        return Html.fromHtml(product.getDescription());
    }

    /** The product a single-product brand starts with; null for none. */
    public Product2 getStartProduct() {
        return ProductCatalog.getInstance().findProduct(res().getString(R.string.branding_start_product));
    }

    /** A screen of the brand takes the brand's look. */
    public void registerActivity(AppCompatActivity activity) {
        // Registering a screen currently means attaching the shared banner to it.
        applyActionBarStyle(activity);
    }

    public void applyActionBarStyle(AppCompatActivity activity) {
        // Uses the single banner from getAdBanner, so every registered screen gets the same
        // instance.
        getAdBanner().attach(activity);
    }

    /** The action bar's home button is enabled. */
    public boolean isHomeEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.branding_home_enabled);
    }

    /** The restore FAQ also tells how to restore a standalone (SD card) purchase. */
    public boolean hasStandaloneRestore() {
        return res().getBoolean(R.bool.branding_standalone_restore);
    }

    /** The restore FAQ also tells how to restore a registration code purchase. */
    public boolean hasRegistrationCodeRestore() {
        return res().getBoolean(R.bool.branding_registration_code_restore);
    }

    // --- the settings ---

    public boolean isKeyboardSettingEnabled() {
        return res().getBoolean(R.bool.branding_keyboard_setting);
    }

    /** The text sizes have a screen of their own rather than a place in the settings. */
    public boolean isFontSettingsSeparate() {
        return res().getBoolean(R.bool.branding_font_settings_separate);
    }

    public boolean isGaAdjustmentInNewsCategory() {
        return res().getBoolean(R.bool.branding_ga_adjustment_in_news);
    }

    public boolean isHideBlocksSettingDisabled() {
        return !res().getBoolean(R.bool.branding_hide_blocks_setting);
    }

    /** Hiding blocks is offered in every country but those the brand names. */
    public boolean isHideBlocksAvailable(String country) {
        // Countries are matched by exact string equality against the excluded list; an empty list
        // offers the setting everywhere.
        return !Arrays.asList(res().getStringArray(R.array.branding_hide_blocks_excluded_countries)).contains(country);
    }

    /**
     * A sample article at the size (in percent) that reports its height to the JavaScript object
     * jsName (onresize, in CSS pixels) once laid out.
     */
    public String getFontPreviewHtml(String jsName, int size) {
        // For example, size 120 gives body style font-size:120%. jsName is written verbatim into
        // the onload call, so the page calls that object's onresize with the body's scroll height.
        return "<html><body style=\"font-size:" + size + "%\" onload=\"" + jsName + ".onresize(document.body.scrollHeight)\">"
                + res().getString(R.string.settings_font_preview_article) + "</body></html>";
    }

    public boolean showFontMatchOption() {
        return res().getBoolean(R.bool.branding_font_match);
    }

    public float getMinListTextSize() {
        // The integer resource is widened to float; the same holds for the maximum and default
        // below.
        return res().getInteger(R.integer.branding_list_text_size_min);
    }

    public float getMaxListTextSize() {
        return res().getInteger(R.integer.branding_list_text_size_max);
    }

    public float getDefaultListTextSize() {
        return res().getInteger(R.integer.branding_list_text_size_default);
    }

    public int getMinArticleFontSize() {
        return res().getInteger(R.integer.branding_article_font_size_min);
    }

    public int getMaxArticleFontSize() {
        return res().getInteger(R.integer.branding_article_font_size_max);
    }

    public int getDefaultArticleFontSize() {
        return res().getInteger(R.integer.branding_article_font_size_default);
    }


    // The article screen (TranslationFragment)

    /** A switch block of an article as its script reports it; id is the action offered (switchblock_expand or _collapse). */
    public static class SwitchConfig {
        /**
         * False when the script's entry has no "enabled" value.
         */
        public final boolean enabled;
        /**
         * An R.id resource id: switchblock_collapse for a block that is expanded, otherwise
         * switchblock_expand.
         */
        public final int id;
        /**
         * Null, not an empty array, when the script sends no "values".
         */
        public final int[] values;
        /**
         * Null when the script sends no "overrides".
         */
        public final boolean[] overrides;

        /**
         * Package-private, so outside this package instances come only from getSwitchConfigs.
         */
        SwitchConfig(boolean enabled, int id, int[] values, boolean[] overrides) {
            this.enabled = enabled;
            this.id = id;
            this.values = values;
            this.overrides = overrides;
        }
    }

    /** The switch blocks of the script's answer ("switches": enabled, expanded, values, overrides). */
    public List<SwitchConfig> getSwitchConfigs(JSONObject json) {
        List<SwitchConfig> configs = new ArrayList<SwitchConfig>();
        JSONArray switches = json.optJSONArray("switches");
        // A missing or non-array "switches" value ends the loop at once and gives an empty list.
        for (int i = 0; switches != null && i < switches.length(); i++) {
            JSONObject item = switches.optJSONObject(i);
            JSONArray values = item.optJSONArray("values");
            JSONArray overrides = item.optJSONArray("overrides");
            // A missing array stays null in the config; present arrays are copied element by
            // element.
            int[] valueArray = values == null ? null : new int[values.length()];
            for (int j = 0; valueArray != null && j < valueArray.length; j++) {
                // optInt gives 0 for an element that is not a number.
                valueArray[j] = values.optInt(j);
            }
            boolean[] overrideArray = overrides == null ? null : new boolean[overrides.length()];
            for (int j = 0; overrideArray != null && j < overrideArray.length; j++) {
                // optBoolean gives false for an element that is not a boolean.
                overrideArray[j] = overrides.optBoolean(j);
            }
            // For example, {"enabled":true,"expanded":true} gives an enabled config whose id is
            // switchblock_collapse, with null values and null overrides.
            configs.add(new SwitchConfig(item.optBoolean("enabled"),
                    item.optBoolean("expanded") ? R.id.switchblock_collapse : R.id.switchblock_expand, valueArray, overrideArray));
        }
        return configs;
    }

    public String getSearchHint(Context context, boolean inArticle) {
        // The search field's hint depends on whether the user is searching within an article or
        // within a page.
        return context.getString(inArticle ? R.string.search_in_article_hint : R.string.search_in_page_hint);
    }

    /** Special entries (other lists than the words) are not searched. */
    public boolean isSearchHidden(WordItem item) {
        return item.isSpecial();
    }

    public FlashCardBox.FlashcardMode getFlashcardMode(
            JNIEngine.eWordListType listType) {
        // The resource must name a FlashcardMode constant, and the same mode is returned for every
        // list type.
        return FlashCardBox.FlashcardMode.valueOf(res().getString(R.string.branding_flashcard_mode));
    }

    public boolean isSpellingEnabled() {
        return res().getBoolean(R.bool.branding_spelling);
    }

    /** 0: an article is a favorite or not (add and remove); otherwise it is added each time. */
    public int getFavoritesMode() {
        return res().getInteger(R.integer.branding_favorites_mode);
    }

    public boolean isHideBlocksEnabled() {
        return res().getBoolean(R.bool.branding_hide_blocks);
    }

    public boolean isSwitchBlocksEnabled() {
        return res().getBoolean(R.bool.branding_switch_blocks);
    }

    public boolean hasPracticalPronunciation(WordItem item) {
        // Both conditions must hold: the brand allows practical pronunciation and the item has at
        // least one pronunciation link.
        return res().getBoolean(R.bool.branding_practical_pronunciation) && !item.getPronunciationLinks().isEmpty();
    }

    /** Cards can be made from articles: the engine offers study. */
    public boolean isFlashcardsAvailable() {
        return DictionaryController.Features.getInstance().isStudyAvailable();
    }

    public boolean hasMorphology(WordItem item, DictionaryController controller) {
        // Both conditions must hold: the brand flag is set and the item itself has morphology.
        return res().getBoolean(R.bool.branding_morphology) && item.hasMorphology();
    }

    public boolean isSoundDisabled() {
        return !res().getBoolean(R.bool.branding_sound);
    }

    public boolean isNotesEnabled() {
        return res().getBoolean(R.bool.branding_notes);
    }

    /** A popup's entry gets its own translation controller (sounds, links) rather than plain HTML. */
    public boolean hasPopupController() {
        return res().getBoolean(R.bool.branding_popup_controller);
    }

    public boolean showPopupTitle() {
        return res().getBoolean(R.bool.branding_popup_title);
    }

    public String formatPopupTitle(String header) {
        // String.valueOf turns a null header into "null" before encoding. htmlEncode escapes
        // markup characters, so for example a<b becomes <b>a&lt;b</b>.
        return "<b>" + TextUtils.htmlEncode(String.valueOf(header)) + "</b>";
    }

    public CharSequence getTrialExpiredMessage(Resources resources, Calendar endDate) {
        // The end date goes through the application's date format, which follows the device's
        // locale settings, and is then inserted into trial_ends_on.
        return resources.getString(R.string.trial_ends_on,
                DateFormat.getDateFormat(LaunchApplication.getInstance()).format(endDate.getTime()));
    }

    public CharSequence getPriceLabel(FragmentActivity activity,
                                      PurchaseType.PriceComparison price) {
        // A ZERO price is compared by identity and shows the plain buy label; any other price
        // shows in_app_buy_for with its display text.
        return price.price == PurchaseType.Price.ZERO ? activity.getString(R.string.in_app_buy)
                : activity.getString(R.string.in_app_buy_for, price.price.display);
    }

    public boolean isProductLinkEnabled() {
        return res().getBoolean(R.bool.branding_product_link);
    }

    public CharSequence getDemoMessage(FragmentActivity activity) {
        return activity.getString(R.string.demo_entry_message);
    }

    public void styleDemoView(View view) {
        view.setBackgroundColor(res().getColor(R.color.branding_demo_background));
    }

    public boolean isFavoritesSyncEnabled() {
        return res().getBoolean(R.bool.branding_favorites_sync);
    }

    public boolean showMyViewOnSwitch() {
        return res().getBoolean(R.bool.branding_my_view_on_switch);
    }

    public CharSequence getTitle(Dictionary dictionary, ActionBarActivity activity) {
        // The title is always the current product's name; the dictionary and activity play no part
        // in it.
        return LaunchApplication.getCurrentProduct().getName();
    }

    public CharSequence getSubtitle(Dictionary dictionary, ActionBarActivity activity, WordItem item) {
        // With no item, the subtitle is null.
        return item != null ? item.getWord() : null;
    }

    /** Items with an icon show in the action bar. */
    public boolean showAsIcon(MenuItem item) {
        return item.getIcon() != null;
    }

    /** The article's actions are menu items rather than the bottom toolbar's buttons. */
    public boolean useMenuToolbar(Configuration configuration) {
        return res().getBoolean(R.bool.branding_menu_toolbar);
    }

    public boolean hideActionsWhenSearching() {
        return res().getBoolean(R.bool.branding_hide_actions_when_searching);
    }

    /** The background of the theme the user chose (AdBanner.applyTheme). */
    public void applyTheme(View root) {
        getAdBanner().applyTheme(false, root);
    }

    /** @param enabledByDefault the screen shows the arrows unless the brand does */
    public boolean isHistoryNavigationEnabled(Context context, boolean enabledByDefault) {
        // True when either the brand enables the arrows or the screen does by default.
        return res().getBoolean(R.bool.branding_history_navigation) || enabledByDefault;
    }

    /** The sync of the favorites with the user's account (brands with isFavoritesSyncEnabled). */
    public FavoritesSync getSyncManager() {
        return FavoritesSync.getInstance();
    }

    /** A linked entry opens in the article's place. */
    public void openLinkedItem(DictionaryController controller, TranslationFragment fragment,
                               WordItem target, WordItem current) {
        controller.open(target);
    }

    /** @return null: the brand handles no links of its own */
    public ActionHelper.LinkAction createLinkAction(TranslationFragment fragment,
                                                                           WordItem item, String link) {
        return null;
    }

    public boolean isDisambiguationEnabled() {
        return res().getBoolean(R.bool.branding_disambiguation);
    }

    /** The entries of the item's word, at most max. */
    public List<WordItem> findVariants(Dictionary dictionary, WordItem item, int max) {
        List<WordItem> variants = new ArrayList<WordItem>();
        for (WordItem variant : dictionary.search(item.getWord())) {
            // Keeps only results whose word equals the item's word exactly, in search order, up to
            // max. The loop still walks every result, and a max of 0 gives an empty list. For
            // example, results bank, bank, banking with max 1 give a single "bank".
            if (variants.size() < max && variant.getWord().equals(item.getWord())) {
                variants.add(variant);
            }
        }
        return variants;
    }

    public boolean isBackNavigatingHistory() {
        return res().getBoolean(R.bool.branding_back_navigates_history);
    }

    /** The value a switch block gets when the user turns it on. */
    public int getDefaultSwitch(int index) {
        // index must lie within branding_default_switches, or the array access throws
        // ArrayIndexOutOfBoundsException.
        return res().getIntArray(R.array.branding_default_switches)[index];
    }

    /** The "my view" settings changed: their observers hear it. */
    public void onSwitchesChanged() {
        SettingsMyViewActivity.notifyMyViewChanged();
    }

    public boolean isWordOfDayEnabled() {
        return res().getBoolean(R.bool.branding_word_of_day);
    }

    public CharSequence getTabLabel(WordItem item, Context context, Object style) {
        return item.getWord();
    }

    public boolean showLoadingView() {
        return res().getBoolean(R.bool.branding_loading_view);
    }

    public boolean notifySearchOnSwipe() {
        return res().getBoolean(R.bool.branding_notify_search_on_swipe);
    }

    public boolean isSwipeEnabled() {
        return res().getBoolean(R.bool.branding_swipe);
    }

    /** Special entries are not swiped from. */
    public boolean allowsSwipe(WordItem item) {
        return !item.isSpecial();
    }

    /** @param startScreen the page is part of the start screen */
    public void decoratePage(View page, boolean startScreen) {
        applyTheme(page);
    }

    /** A search result keeps its marks and its words' order after the first article. */
    public boolean keepsSearchState() {
        return res().getBoolean(R.bool.branding_keeps_search_state);
    }

    public boolean showDirectionIcons() {
        return res().getBoolean(R.bool.branding_direction_icons);
    }

    /** @param direction the list the direction reads (DictionaryController.getDirection) */
    public Drawable getDirectionIcon(int direction, Resources resources) {
        // Direction 0 gets the forward icon, and any other value gets the back icon.
        return resources.getDrawable(direction == 0 ? R.drawable.icn_direction : R.drawable.icn_direction_back);
    }

    public boolean useProductIcon() {
        return res().getBoolean(R.bool.branding_product_icon);
    }

    public boolean useCenteredLayout() {
        return res().getBoolean(R.bool.branding_centered_layout);
    }

    /** Views get the brand's look (e.g. the room for its ad banner). */
    public boolean isStylingEnabled() {
        return res().getBoolean(R.bool.branding_styling);
    }

    public boolean showMorphoHome() {
        return res().getBoolean(R.bool.branding_morpho_home);
    }
    /**
     * One listener, created with the singleton and returned by every call for the process's life.
     */
    private final SettingsFragment.SettingsItemListener settingsItemListener =
            new SettingsFragment.SettingsItemListener();

    /** The brand's styling of the settings rows. */
    public SettingsFragment.SettingsItemListener getSettingsItemListener() {
        return settingsItemListener;
    }

    public EnumSet<SettingsFragment.Feature> getSettingsFeatures() {
        // An EnumSet keeps each feature once, however often the array repeats it. Every name must
        // match a Feature constant, or valueOf throws.
        EnumSet<SettingsFragment.Feature> features = EnumSet.noneOf(SettingsFragment.Feature.class);
        for (String name : res().getStringArray(R.array.branding_settings_features)) {
            features.add(SettingsFragment.Feature.valueOf(name));
        }
        return features;
    }

    /** The article shows the items that My View leaves on. */
    public void updateMyViewSettings() {
        // The item ids that My View reports as enabled become the article's items through
        // SettingsHelper.
        SettingsHelper.setArticleItems(SettingsMyViewFragment.getEnabledItemIds());
    }

    /** The selected list of the dictionary holds help articles. */
    public boolean isHelpDictionary(Activity activity, Dictionary dictionary) {
        return dictionary.isHelpList();
    }

    /** The help article as the brand shows it in a popup: as it comes. */
    public String processTranslation(String html) {
        return html;
    }

    /**
     * The flashcards' menu: start a quiz, choose cards, how to make cards, the icons, delete all.
     */
    public ArrayList<SettingsFragment.SettingsItem> createSettingsItems(Context context,
            LinearLayout list, final FCMainFragment.CardsListener listener) {
        ArrayList<SettingsFragment.SettingsItem> items = new ArrayList<SettingsFragment.SettingsItem>();
        // titles and actions are parallel arrays, so row i pairs titles[i] with actions[i]. Both
        // must keep the same length and order, because the loop runs over titles.length.
        int[] titles = {R.string.flashcard_main_start, R.string.flashcard_main_settings, R.string.flashcard_main_how_make_cards,
                R.string.flashcard_main_icons_help, R.string.flashcard_main_delete_all};
        ButtonAction[] actions = {ButtonAction.BUTTON_START_TEST,
                ButtonAction.BUTTON_OPEN_SETTINGS, ButtonAction.BUTTON_HOW_TO_MAKE_CARD,
                ButtonAction.BUTTON_ICONS_HELP, ButtonAction.BUTTON_DELETE_ALL};
        for (int i = 0; i < titles.length; i++) {
            // A final copy per row lets each Runnable capture its own action rather than a shared
            // loop variable.
            final ButtonAction action = actions[i];
            SettingsFragment.SettingsItem item = new SettingsFragment.SettingsItem(
                    context.getString(titles[i]), null, LayoutInflater.from(context), new Runnable() {
                @Override
                public void run() {
                    listener.onCardsUpdated(action);
                }
            }).setShowChevron(true);
            // Each row is built and added to the layout in array order; the same items are also
            // returned.
            item.build().addTo(list);
            items.add(item);
        }
        return items;
    }

    /**
     * The font of the article's search field (branding_article_font); null for the system's.
     * @param bold unused, like italic: the brand's font has one face
     */
    public ActivityHelper.FontInfo getFontInfo(boolean bold, boolean italic) {
        String path = res().getString(R.string.branding_article_font);
        // An empty resource string gives null; any other text is used as the font's path.
        return path.isEmpty() ? null : new ActivityHelper.FontInfo(path);
    }
}
