/*
 * Robolectric tests that read back the hits recorded by the trackers built from the app tracker
 * configuration. Launching WordsActivity, logging an action and saving a serial code must each add
 * a hit with the expected fields. The analytics preference set to false must stop new hits, and
 * userType must name each combination of activations.
 */
package com.evrivo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.preferences.AppPreferences;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /** The hits of every tracker made from this configuration, in order. */
    private static List<Map<String, String>> hits(int configResId) {
        List<Map<String, String>> hits = new ArrayList<>();
        // Hits of every tracker made from the same configuration are merged in order, so none are
        // missed when one configuration yields several trackers.
        for (Tracker tracker : GoogleAnalytics.getInstance(LaunchApplication.getInstance()).trackers) {
            if (tracker.configResId == configResId) {
                hits.addAll(tracker.hits);
            }
        }
        return hits;
    }

    private static Map<String, String> last(List<Map<String, String>> hits) {
        // The list must hold at least one hit; an empty list throws IndexOutOfBoundsException.
        return hits.get(hits.size() - 1);
    }

    @Test
    public void theFirstScreenAnActionAndASerialActivationReachTheAppTracker() {
        WordsActivity activity = Robolectric.buildActivity(WordsActivity.class).setup().get();
        // The screen hit must carry "screenview" as its type, the activity's simple class name as
        // the screen, and product "dict_en_de" with action "click".
        Map<String, String> screen = last(hits(R.xml.app_tracker));
        assertEquals("screenview", screen.get("&t"));
        assertEquals(activity.getClass().getSimpleName(), screen.get("&cd"));
        assertEquals("dict_en_de", screen.get("&pr1id"));
        assertEquals("click", screen.get("&pa"));

        LaunchApplication.getInstance().getAnalytics().logEvent("START_FLASH_CARDS_QUIZ", null);
        Map<String, String> event = last(hits(R.xml.app_tracker));
        assertEquals("event", event.get("&t"));
        assertEquals("Action", event.get("&ec"));
        assertEquals("START_FLASH_CARDS_QUIZ", event.get("&ea"));

        // Saving a serial for dict_en_de must record a hit carrying that product, the category
        // "Serial Code" and the saved key.
        PurchaseType.saveSerial(ProductCatalog.getInstance().findProduct("dict_en_de"), "KEY-1", null);
        Map<String, String> activation = last(hits(R.xml.app_tracker));
        assertEquals("dict_en_de", activation.get("&pr1id"));
        assertEquals("Serial Code", activation.get("&pr1ca"));
        assertEquals("KEY-1", activation.get("&pr1cc"));
    }

    @Test
    public void theAnalyticsSettingTurnsTheAppTrackerOff() {
        AnalyticsTracker analytics = LaunchApplication.getInstance().getAnalytics();
        // commit writes the setting at once, so the following initialize reads false.
        AppPreferences.getPreferences().edit().putBoolean("ga_adjustment", false).commit();
        analytics.initialize();
        // Counting first makes the test independent of hits recorded earlier in the run.
        int before = hits(R.xml.app_tracker).size();

        analytics.trackScreen("Settings");
        analytics.logEvent("ENABLE_NEWS", "NEWS");

        assertEquals(before, hits(R.xml.app_tracker).size());
    }

    @Test
    public void userTypeNamesTheUsersActivations() {
        assertEquals("IVS_AND_CODE_USER", AnalyticsTracker.userType(true, true));
        assertEquals("IVS_USER", AnalyticsTracker.userType(true, false));
        assertEquals("CODE_USER", AnalyticsTracker.userType(false, true));
        // With no activation of either kind, userType gives null instead of a name.
        assertNull(AnalyticsTracker.userType(false, false));
    }
}
