package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.core.WordItem;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.product.PurchaseCache;
import com.torvibex.vending.InAppBilling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WordListTest {
    /** The demo entries of assets/bases/en_de.dict, in English collation. */
    private static final List<String> DEMO = Arrays.asList("book", "café", "cat", "day", "house", "Monday", "moon", "sea", "sun", "water");

    /**
     * Reads the purchase records afresh. (In the app their change listener does so; it belongs to
     * the first test's Application, see PurchaseTypeTest.typeOf.)
     */
    @Before
    @After
    public void rereadPurchases() {
        // Preferences are reloaded first and the cache is dropped after, so the next query is
        // rebuilt from the fresh records.
        PurchaseType.reloadPreferences();
        PurchaseCache.getInstance().invalidate();
    }

    /** The user buys the main product in the store; the billing stand-in is paid by this call. */
    static void buy(WordsActivity activity) {
        InAppBillingService.getInstance().setPaid(LaunchApplication.getMainProduct().id);
        PurchaseManager.getInstance().startPurchase(activity, LaunchApplication.getMainProduct());
        // `startPurchase` must have started an activity for result; if it did not, this is null
        // and the test fails here.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity store = Robolectric.buildActivity(InAppBilling.PurchaseActivity.class, request).setup().get();
        // Robolectric does not return the store's result by itself, so its code and intent are
        // handed to the manager directly.
        PurchaseManager.getInstance().onActivityResult(activity, 666, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        PurchaseType.reloadPreferences();
        PurchaseCache.getInstance().invalidate();
    }

    /** The app started as the host starts it: its launcher from the launch intent. */
    public static ActivityController<WordsActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(WordsActivity.class, intent).setup();
    }

    /** The words the list shows; null while the no-match text stands in its place. */
    static List<String> shown(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        // A hidden list means no match; null lets callers compare with null in one step.
        if (list.getVisibility() != View.VISIBLE) {
            return null;
        }
        List<String> words = new ArrayList<>();
        // Reads through the adapter, so rows scrolled out of view are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            words.add(((WordItem) list.getAdapter().getItem(i)).getWord());
        }
        return words;
    }

    private static List<String> type(WordsActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.words_search)).setText(text);
        boolean noMatch = activity.findViewById(R.id.nomatch).getVisibility() == View.VISIBLE;
        List<String> words = shown(activity, R.id.words_list);
        // The no-match view shows exactly when the list is hidden.
        assertEquals(noMatch, words == null);
        return words;
    }

    @Test
    public void typingNarrowsTheWordListAndATapOpensTheArticle() {
        WordsActivity activity = launch().get();
        assertEquals(DEMO, shown(activity, R.id.words_list));
        assertEquals(Arrays.asList("Monday", "moon"), type(activity, "mo"));
        // Case and accents are ignored: "CA" matches café and cat, and café comes first because
        // "caf" sorts before "cat".
        assertEquals(Arrays.asList("café", "cat"), type(activity, "CA"));
        assertEquals(DEMO, type(activity, ""));
        assertEquals(null, type(activity, "xylophone"));

        type(activity, "mo");
        ListView list = (ListView) activity.findViewById(R.id.words_list);
        // After "mo", position 1 holds "moon".
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.torvibex.dictionary.TranslationActivity", started.getComponent().getClassName());
        WordItem item = (WordItem) started.getSerializableExtra("item");
        assertEquals("moon", item.getWord());
        // The article gets the entry's own index from the adapter item, not its row in the
        // filtered list.
        assertEquals(((WordItem) list.getAdapter().getItem(1)).getIndex(), item.getIndex());
        assertTrue(item.isDemo());
        Bundle flags = started.getBundleExtra("flags");
        // The flags name the activity that opened the article.
        assertEquals(WordsActivity.class.getName(), flags.getString("flag_from"));
    }

    @Test
    public void anUnboughtProductShowsOnlyItsDemoUntilItIsBought() {
        ActivityController<WordsActivity> controller = launch();
        WordsActivity activity = controller.get();
        // Before the purchase, every row comes from the demo.
        for (int i = 0; i < DEMO.size(); i++) {
            assertTrue(((WordItem) ((ListView) activity.findViewById(R.id.words_list)).getAdapter().getItem(i)).isDemo());
        }
        assertEquals(Arrays.asList("Monday", "moon"), type(activity, "mo"));

        buy(activity);
        assertTrue(LaunchApplication.getMainProduct().isPurchased());
        // Pausing and resuming lets the activity rebuild its list with the new purchase.
        controller.pause().resume();

        List<String> words = type(activity, "mo");
        // "mountain" is in the full base only, and its row is not marked demo.
        assertEquals(Arrays.asList("Monday", "moon", "mountain"), words);
        assertFalse(((WordItem) ((ListView) activity.findViewById(R.id.words_list)).getAdapter().getItem(2)).isDemo());
        // Empty text shows the whole bought base: 37 words against the 10 of the demo.
        assertEquals(37, type(activity, "").size());
    }
}
