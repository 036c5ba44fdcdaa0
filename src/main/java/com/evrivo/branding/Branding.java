package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.core.WordItem;
import com.torvibex.container.AdBanner;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.util.ActivityHelper;
import com.torvibex.dictionary.LaunchApplication;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * What differs from brand to brand: the answers come from the brand's resources
 * (res/values/branding.xml), the hooks act for the brand.
 */
public class Branding {
    private static Branding instance;
    private AdBanner adBanner;
    private SSLSocketFactory sslSocketFactory;
    private String sslCertFile;

    /**
     * What the back key does on the first screen: leave at once, warn the first time ever, or warn
     * every time (a second press within 5 s leaves).
     */
    public enum ExitWarning {
        NO, ONCE, ALWAYS
    }

    public static Branding getInstance() {
        if (instance == null) {
            instance = new Branding();
        }
        return instance;
    }

    private Resources res() {
        return LaunchApplication.getInstance().getResources();
    }

    /**
     * A product of the publishing brand itself, which its users own with the app.
     */
    public boolean isBrandProduct(com.torvibex.container.product.Product2 product) {
        return Arrays.asList(res().getStringArray(R.array.branding_brand_products)).contains(product.id);
    }

    public boolean isToolbarAllowed() {
        return res().getBoolean(R.bool.branding_toolbar_allowed);
    }

    public AdBanner getAdBanner() {
        if (adBanner == null) {
            adBanner = new AdBanner(res().getColor(R.color.branding_action_bar));
        }
        return adBanner;
    }

    public ExitWarning getExitWarningMode() {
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
        return System.getProperty("ivs.server.url", res().getString(R.string.branding_ivs_server_url));
    }

    /**
     * Trusts the certificate in the file named by the system property "ivs.server.cert" (the
     * activation server's own); without one, the platform's default trust.
     */
    public synchronized SSLSocketFactory getSslSocketFactory() {
        String certFile = System.getProperty("ivs.server.cert");
        if (certFile == null) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        if (sslSocketFactory == null || !certFile.equals(sslCertFile)) {
            try {
                InputStream in = new FileInputStream(certFile);
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ivs", CertificateFactory.getInstance("X.509").generateCertificate(in));
                in.close();
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trust.getTrustManagers(), null);
                sslSocketFactory = context.getSocketFactory();
                sslCertFile = certFile;
            } catch (Exception e) {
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
        return Arrays.asList(res().getStringArray(R.array.branding_child_screens)).contains(target.name())
                ? ActivityMode.AS_CHILD_ACTIVITY : ActivityMode.AS_DRAWER_ACTIVITY;
    }

    public boolean hasCustomIcon(Context context) {
        return context.getResources().getBoolean(R.bool.branding_custom_icon);
    }

    public boolean hidesDrawerItem(NavigationTarget target) {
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
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
    }

    /**
     * The same font for every row; null when the brand has none.
     */
    public ActivityHelper.FontInfo getDrawerFont(boolean group, boolean selected) {
        String path = res().getString(R.string.branding_drawer_font);
        return path.isEmpty() ? null : new ActivityHelper.FontInfo(path);
    }

    /**
     * In pixels; -1 when the brand keeps the rows' own height.
     */
    public int getDrawerItemHeight(Context context) {
        int dp = context.getResources().getInteger(R.integer.branding_drawer_item_height);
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
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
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
        int id = res().getIdentifier("wissenswertes_" + dictionaryId, "array", LaunchApplication.getInstance().getPackageName());
        return id == 0 ? Collections.<String>emptyList() : Arrays.asList(res().getStringArray(id));
    }

    public boolean hasFlashcards() {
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
     * How a word is shown in a list: the word, with its other written form in brackets when asked
     * for and known.
     */
    public CharSequence formatWordItem(WordItem item, Activity activity, boolean withAltWord) {
        if (withAltWord && item.getAltWord() != null) {
            return item.getWord() + " (" + item.getAltWord() + ")";
        }
        return item.getWord();
    }
}
