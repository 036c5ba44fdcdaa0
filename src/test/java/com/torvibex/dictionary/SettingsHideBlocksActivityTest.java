package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.android.vending.billing.InAppBillingService;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.SettingsActivity;
import com.torvibex.container.product.PurchaseCache;
import com.torvibex.container.products.HiddenBlocksStore;
import com.torvibex.vending.InAppBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsHideBlocksActivityTest {

    @Before
    @After
    public void rereadPurchases() {
        PurchaseType.reloadPreferences();
        PurchaseCache.getInstance().invalidate();
    }

    /** The user buys the app's dictionary, as in the store. */
    private void buy(WordsActivity activity) {
        InAppBillingService.getInstance().setPaid(LaunchApplication.getMainProduct().id);
        PurchaseManager.getInstance().startPurchase(activity, LaunchApplication.getMainProduct());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity store = Robolectric.buildActivity(InAppBilling.PurchaseActivity.class, request).setup().get();
        PurchaseManager.getInstance().onActivityResult(activity, 666, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        rereadPurchases();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aHiddenBlockTypeIsStoredAndThePreviewLeavesItOut() {
        WordsActivity launcher = Robolectric.buildActivity(WordsActivity.class).setup().get();
        buy(launcher);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View row = findText(settings.getWindow().getDecorView(), "Hide blocks");
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsHideBlocksActivity.class.getName(), started.getComponent().getClassName());

        SettingsHideBlocksActivity screen = Robolectric.buildActivity(SettingsHideBlocksActivity.class, started).setup().get();
        assertEquals("Hide blocks", screen.getSupportActionBar().getTitle().toString());
        // the fragment's web view takes the id of its <fragment>
        WebView control = (WebView) screen.findViewById(R.id.settings_hide_blocks_control_fragment);
        // the help article with a block of each type, all shown at first
        String article = shadowOf(control).getLastLoadDataWithBaseURL().data;
        assertTrue(article, article.contains("name=\"hideblock\" shdd-label=\"examples\""));
        assertTrue(shadowOf(control).getLastLoadedUrl().endsWith("hbs.control('examples;idioms;grammar');}"));

        // the user taps an example: the script strikes its type through and tells the bridge
        Object bridge = shadowOf(control).getJavascriptInterface("hbs");
        ((SettingsHideBlocksControlFragment.HideBlocksBridge) bridge).changed("examples", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("idioms;grammar", HiddenBlocksStore.getInstance(screen).getVisibleBlocks());

        // the tip: the help article in the user's language, on a screen of its own on a phone
        shadowOf(screen).clickMenuItem(R.id.tipp);
        Intent tip = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsHideBlocksPreviewFragment.ContentMode.TIPP, tip.getSerializableExtra("a"));
        assertTrue(tip.getStringExtra("h").contains("<h1>help_en</h1>"));

        shadowOf(screen).clickMenuItem(R.id.preview);
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsHideBlocksPreviewActivity.class.getName(), preview.getComponent().getClassName());
        String html = preview.getStringExtra("h");
        assertTrue(article.startsWith(html.substring(0, html.indexOf("</body>"))));
        Activity previewScreen = Robolectric.buildActivity(SettingsHideBlocksPreviewActivity.class, preview).setup().get();
        WebView shown = (WebView) previewScreen.findViewById(R.id.settings_hide_blocks_preview_fragment);
        assertEquals(html, shadowOf(shown).getLastLoadDataWithBaseURL().data);
        shadowOf(shown).getWebViewClient().onPageFinished(shown, "shdd:/translation");
        assertTrue(shadowOf(shown).getLastLoadedUrl().endsWith("hbs.preview('idioms;grammar');}"));
    }

    @Test
    public void theStoreNamesTheTypesToShowAndTellsTheArticlesOfAChange() {
        HiddenBlocksStore store = HiddenBlocksStore.getInstance(LaunchApplication.getInstance());
        int[] changes = {0};
        HiddenBlocksStore.registerObserver(new android.database.ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        assertEquals("examples;idioms;grammar", store.getVisibleBlocks());
        store.setHidden("grammar", true);
        store.setHidden("grammar", true);
        store.setHidden("examples", true);
        assertEquals("idioms", store.getVisibleBlocks());
        store.setHidden("grammar", false);
        assertEquals("idioms;grammar", store.getVisibleBlocks());
        assertEquals(3, changes[0]);
    }
}
