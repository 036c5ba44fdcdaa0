/*
 * Tests the screens the launcher's drawer opens, here History, from a launcher built fresh for
 * each test. tapDrawerItem opens the drawer, lets its slide finish by idling and drawing the
 * window, taps the titled group and returns the started intent, which open then builds into a
 * screen; TranslationActivityTest reuses it to reach Settings. shown reads either the list or the
 * empty text. Articles are recorded by opening them through the dictionary controller before
 * History is built.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.WordItem;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.product.PurchaseCache;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredWordsActivityTest {
    private WordsActivity launcher;

    @Before
    public void launch() {
        // Purchase state is static and is re-read first, so nothing bought by an earlier test
        // carries over.
        PurchaseType.reloadPreferences();
        PurchaseCache.getInstance().invalidate();
        launcher = WordListTest.launch().get();
    }

    /** Lets the drawer's slide run to its end: it moves as the window is drawn. */
    private static void settle(Activity launcher) {
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        // Forty rounds of 50 ms give two seconds of looper time, with a draw after each step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            launcher.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    /** Taps the launcher's drawer item; the screen it starts once the drawer is closed. */
    public static Intent tapDrawerItem(WordsActivity launcher, String title, Class<? extends Activity> screen) {
        DrawerController drawer = launcher.getDrawerController();
        drawer.drawerLayout.openDrawer(drawer.listView);
        settle(launcher);
        ExpandableListView list = drawer.listView;
        // Groups are matched by title, and a match is clicked at its flat position, which counts
        // any open children above it; the loop does not stop at a match.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if (title.equals(((DrawerItem) list.getExpandableListAdapter().getGroup(g)).title.toString())) {
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), 0);
            }
        }
        settle(launcher);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Fails unless the started screen is of the expected class; the intent is handed back
        // whole so the caller builds the screen with its extras.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    private <T extends Activity> T open(String title, Class<T> screen) {
        return Robolectric.buildActivity(screen, tapDrawerItem(launcher, title, screen)).setup().get();
    }

    /** The words listed; empty when the screen shows its empty text instead. */
    private static List<String> shown(Activity screen, String emptyText) {
        TextView empty = (TextView) screen.findViewById(R.id.empty);
        List<String> words = WordListTest.shown(screen, R.id.list);
        // The empty text must be visible exactly when WordListTest.shown finds no words.
        assertEquals(words == null, empty.getVisibility() == View.VISIBLE);
        if (words == null) {
            // emptyText is checked only when the list is empty; callers expecting words pass null.
            assertEquals(emptyText, empty.getText().toString());
            return Arrays.asList();
        }
        return words;
    }

    private WordItem item(String word) {
        // Takes the first hit of the dictionary search, so the word searched must lead its own
        // results.
        return LaunchApplication.getInstance().getController(launcher).getDictionary().search(word).get(0);
    }

    @Test
    public void theHistoryListsTheArticlesOpenedTheLastFirst() {
        assertEquals(Arrays.asList(), shown(open("History", HistoryActivity.class), "No words looked up yet."));

        DictionaryController controller = LaunchApplication.getInstance().getController(launcher);
        // Opening moon, house, moon lists moon then house: a word opened again moves to the top
        // and is listed once.
        controller.open(item("moon"));
        controller.open(item("house"));
        controller.open(item("moon"));
        HistoryActivity history = open("History", HistoryActivity.class);
        assertEquals(Arrays.asList("moon", "house"), shown(history, null));

        ((ListView) history.findViewById(R.id.list)).performItemClick(null, 1, 1);
        // Row 1 is house; the article intent carries the item, still a demo entry as nothing is
        // bought, and flags naming History as the title and as the screen it came from.
        Intent article = shadowOf(history).getNextStartedActivity();
        assertEquals("house", ((WordItem) article.getSerializableExtra("item")).getWord());
        assertTrue(((WordItem) article.getSerializableExtra("item")).isDemo());
        assertEquals("History", article.getBundleExtra("flags").getString("flag_title"));
        assertEquals(HistoryActivity.class.getName(), article.getBundleExtra("flags").getString("flag_from"));
    }
}
