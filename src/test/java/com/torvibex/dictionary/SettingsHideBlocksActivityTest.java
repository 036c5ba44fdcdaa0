/*
 * Walks a bought app from Settings into the hide-blocks screen and follows the chosen block types
 * from there. The launcher is built and bought first, and the Settings row starts the screen. Its
 * control WebView is driven through the "hbs" JavaScript interface, the stored list is read back
 * from HiddenBlocksStore, and the tip and preview screens are built from the intents its menu
 * starts.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.SettingsActivity;
import com.torvibex.container.SettingsActivityTest;
import com.torvibex.container.product.PurchaseCache;
import com.torvibex.container.products.HiddenBlocksStore;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsHideBlocksActivityTest {

    /**
     * Runs before and after the test because PurchaseType's preferences and the PurchaseCache
     * singleton outlive a test; re-reading them keeps one test's purchase from reaching the next.
     */
    @Before
    @After
    public void rereadPurchases() {
        PurchaseType.reloadPreferences();
        PurchaseCache.getInstance().invalidate();
    }

    @Test
    public void aHiddenBlockTypeIsStoredAndThePreviewLeavesItOut() {
        ActivityController<WordsActivity> words = Robolectric.buildActivity(WordsActivity.class).setup();
        WordsActivity launcher = words.get();
        // The hide-blocks row is tapped on a bought app, and the launcher is paused and resumed
        // after buying, before Settings is built.
        WordListTest.buy(launcher);
        words.pause().resume();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // checkedPerformClick fails the test when the row is not shown or not enabled, where a
        // plain performClick would pass quietly.
        shadowOf(SettingsActivityTest.row(settings, "Hide blocks")).checkedPerformClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsHideBlocksActivity.class.getName(), started.getComponent().getClassName());

        SettingsHideBlocksActivity screen = Robolectric.buildActivity(SettingsHideBlocksActivity.class, started).setup().get();
        assertEquals("Hide blocks", screen.getSupportActionBar().getTitle().toString());
        // the fragment's web view takes the id of its <fragment>
        WebView control = (WebView) screen.findViewById(R.id.settings_hide_blocks_control_fragment);
        // the help article with a block of each type, all shown at first
        String article = shadowOf(control).getLastLoadDataWithBaseURL().data;
        assertTrue(article, article.contains("name=\"hideblock\" shdd-label=\"examples\""));
        // The visible types reach the page's script as one semicolon-joined argument of
        // hbs.control, here all three since none is hidden yet.
        assertTrue(shadowOf(control).getLastLoadedUrl().endsWith("hbs.control('examples;idioms;grammar');}"));

        // the user taps an example: the script strikes its type through and tells the bridge
        Object bridge = shadowOf(control).getJavascriptInterface("hbs");
        ((SettingsHideBlocksControlFragment.HideBlocksBridge) bridge).changed("examples", true);
        // Idling the main looper runs anything the bridge call queued before the store is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Hiding examples takes it out of 'examples;idioms;grammar', leaving 'idioms;grammar' as
        // the visible list.
        assertEquals("idioms;grammar", HiddenBlocksStore.getInstance(screen).getVisibleBlocks());

        // the tip: the help article in the user's language, on a screen of its own on a phone
        shadowOf(screen).clickMenuItem(R.id.tipp);
        Intent tip = shadowOf(screen).getNextStartedActivity();
        // The tip screen gets its content mode in extra "a" and its HTML in extra "h".
        assertEquals(SettingsHideBlocksPreviewFragment.ContentMode.TIPP, tip.getSerializableExtra("a"));
        assertTrue(tip.getStringExtra("h").contains("<h1>help_en</h1>"));

        shadowOf(screen).clickMenuItem(R.id.preview);
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsHideBlocksPreviewActivity.class.getName(), preview.getComponent().getClassName());
        String html = preview.getStringExtra("h");
        // The preview's HTML up to its </body> also opens the control's article, so both screens
        // show one article and the control's page differs only after that point.
        assertTrue(article.startsWith(html.substring(0, html.indexOf("</body>"))));
        Activity previewScreen = Robolectric.buildActivity(SettingsHideBlocksPreviewActivity.class, preview).setup().get();
        WebView shown = (WebView) previewScreen.findViewById(R.id.settings_hide_blocks_preview_fragment);
        assertEquals(html, shadowOf(shown).getLastLoadDataWithBaseURL().data);
        // The page-finished callback is fired by hand; after it the last URL loaded ends in
        // hbs.preview with the list stored above, 'idioms;grammar'.
        shadowOf(shown).getWebViewClient().onPageFinished(shown, "shdd:/translation");
        assertTrue(shadowOf(shown).getLastLoadedUrl().endsWith("hbs.preview('idioms;grammar');}"));

        // back on the word list, which reads its own list, not the help list this screen used
        ((EditText) launcher.findViewById(R.id.words_search)).setText("mo");
        // The match ignores case: "mo" brings up Monday along with moon and mountain.
        assertEquals(Arrays.asList("Monday", "moon", "mountain"), WordListTest.shown(launcher, R.id.words_list));
    }
}
