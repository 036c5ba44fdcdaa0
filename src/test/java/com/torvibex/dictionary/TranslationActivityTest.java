/*
 * Drives the article screen and the screens around it as a user would, from a launcher built fresh
 * for each test. Articles are opened by typing into the launcher's search and tapping a row, and
 * settings are changed through the drawer's Settings screen. Each result is read from what the
 * fragment's WebView was last given, or from the toolbar's buttons, whose ids change with their
 * state. Script replies are fed through the "shdd" bridge and links through the WebViewClient.
 * Purchases, the article font size, switch values and media player hooks are static, so each is
 * reset around or inside the tests.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.vending.billing.InAppBillingService;
import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.core.SettingsHelper;
import com.evrivo.core.WordItem;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.SettingsActivity;
import com.torvibex.container.SettingsActivityTest;
import com.torvibex.container.SettingsFontActivity;
import com.torvibex.container.SettingsMyViewActivity;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.container.flashcard.ui.FCAddingCardsActivity;
import com.torvibex.container.product.PurchaseCache;
import com.torvibex.vending.InAppBilling;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TranslationActivityTest {
    /**
     * A single Back key-down event, passed to each onKeyDown or onBackKey call.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    private ActivityController<WordsActivity> launcher;
    private WordsActivity words;
    /** The article screen opened last. */
    private ActivityController<TranslationActivity> opened;

    @Before
    public void launch() {
        // The @After method runs at setup too, so the state is reset on both sides of each test.
        rereadPurchases();
        launcher = WordListTest.launch();
        words = launcher.get();
    }

    @After
    public void rereadPurchases() {
        PurchaseType.reloadPreferences();
        PurchaseCache.getInstance().invalidate();
        // the text size pushed to SettingsHelper outlives a test
        SettingsHelper.setArticleFontSize(com.evrivo.branding.Branding.getInstance().getDefaultArticleFontSize());
    }

    private void buy() {
        WordListTest.buy(words);
        launcher.pause().resume();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the launcher's search field and taps the word in its list. */
    private TranslationActivity open(String typed, String word) {
        ((EditText) words.findViewById(R.id.words_search)).setText(typed);
        ListView list = (ListView) words.findViewById(R.id.words_list);
        // Every row whose word matches is clicked; the loop does not stop at the first.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (word.equals(((WordItem) list.getAdapter().getItem(i)).getWord())) {
                list.performItemClick(null, i, i);
            }
        }
        Intent started = shadowOf(words).getNextStartedActivity();
        // The launcher may start other screens first; intents are popped until the one for
        // TranslationActivity comes up, and the screens started before it are dropped.
        while (!TranslationActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(words).getNextStartedActivity();
        }
        // Kept in opened so the tests can pause, stop and resume the article screen later.
        opened = Robolectric.buildActivity(TranslationActivity.class, started).setup();
        // Idling runs the work the article queued on the main looper before the screen is
        // returned.
        idle();
        return opened.get();
    }

    /** Taps the row of Settings, reached through the drawer, and builds the screen it starts. */
    private <T extends Activity> ActivityController<T> openSettings(String row, Class<T> screen) {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                StoredWordsActivityTest.tapDrawerItem(words, "Settings", SettingsActivity.class)).setup().get();
        shadowOf(SettingsActivityTest.row(settings, row)).checkedPerformClick();
        // The screen is built from the intent the row's click started, with its extras.
        return Robolectric.buildActivity(screen, shadowOf(settings).getNextStartedActivity()).setup();
    }

    /** Turns the option in Settings > My View and leaves the screen. */
    private void turnMyViewOption(String option) {
        ActivityController<SettingsMyViewActivity> myView = openSettings("My View", SettingsMyViewActivity.class);
        shadowOf(SettingsActivityTest.row(myView.get(), option)).checkedPerformClick();
        // The My View screen is taken through destroy and the looper is idled, so whatever it does
        // on leaving has run before the article is read.
        myView.pause().stop().destroy();
        idle();
    }

    private static TranslationSwipeFragment fragment(TranslationActivity activity) {
        // Looked up by the tag it is added under, then cast to the swipe fragment.
        return (TranslationSwipeFragment) activity.getSupportFragmentManager().findFragmentByTag("SHDD_TRANSLATION_FRAGMENT");
    }

    private static String shown(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static String shown(TranslationActivity activity) {
        return shown(fragment(activity).webView);
    }

    /** The link of that scheme in the article shown, as a tap on it would load it. */
    private static void follow(TranslationActivity activity, String scheme) {
        WebView webView = fragment(activity).webView;
        // The pattern takes the first href whose value starts with the scheme and a colon, up to
        // the closing quote; for "link" it finds the first href="link:…" and passes its value on.
        Matcher link = Pattern.compile("href=\"(" + scheme + ":[^\"]+)\"").matcher(shown(webView));
        assertTrue(link.find());
        // Handing the URL to shouldOverrideUrlLoading is what a tap on the link leads to in a
        // WebView.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
        idle();
    }

    /** A button of the article's bottom toolbar, found by its first id (the code swaps ids). */
    private static View button(TranslationActivity activity, int id) {
        View bar = activity.findViewById(R.id.toolbar_handheld_bottom);
        View button = bar.findViewWithTag(id);
        // Buttons whose id was swapped carry their first id as a tag, so the tag is searched
        // first; buttons never swapped are found by their id.
        return button != null ? button : bar.findViewById(id);
    }

    private static void tap(View button) {
        // A hidden tool fails here instead of taking a click it would never get from a user.
        assertEquals(View.VISIBLE, button.getVisibility());
        shadowOf(button).checkedPerformClick();
        idle();
    }

    @Test
    public void aUserReadsTwoArticlesSwipesFollowsALinkFindsStarsCollapsesAndStudiesAWord() {
        buy();
        TranslationActivity tree = open("tr", "tree");
        assertTrue(shown(tree).contains("<h1>tree</h1>"));
        assertTrue(shown(tree).contains("Baum"));
        // The action bar's subtitle names the word of the article shown.
        assertEquals("tree", tree.getSupportActionBar().getSubtitle().toString());

        TranslationActivity house = open("ho", "house");
        assertTrue(shown(house).contains("Haus"));
        assertEquals("house", house.getSupportActionBar().getSubtitle().toString());
        // AppIndex.AppIndexApi.started collects the index actions started; the last one is for
        // house, with base 1 and the word in its query.
        List<Action> indexed = AppIndex.AppIndexApi.started;
        assertEquals("android-app://" + house.getPackageName() + "/dictionary/open?base=1&word=house",
                indexed.get(indexed.size() - 1).url.toString());

        // My View's Pictures take the picture out of the article and put it back; the rest stays
        for (boolean pictures : new boolean[]{false, true}) {
            // Each pass toggles Pictures: the first turns them off, so no <img> is shown, and the
            // second turns them back on; the text and sound links stay either way.
            turnMyViewOption("Pictures");
            // The article is paused and resumed before it is read again, here and after each later
            // setting change.
            opened.pause().resume();
            idle();
            assertEquals(pictures, shown(house).contains("<img"));
            assertTrue(shown(house).contains("We live in a small house.") && shown(house).contains("sound:"));
        }
        // Settings > Hide blocks: the user strikes the examples out, and the article leaves them out
        WebView sample = (WebView) openSettings("Hide blocks", SettingsHideBlocksActivity.class).get()
                .findViewById(R.id.settings_hide_blocks_control_fragment);
        ((SettingsHideBlocksControlFragment.HideBlocksBridge) shadowOf(sample).getJavascriptInterface("hbs")).changed("examples", true);
        // Idled so anything the bridge call queued runs before the article is resumed.
        idle();
        opened.pause().resume();
        idle();
        assertFalse(shown(house).contains("We live in a small house."));
        // while the settings' sample keeps them, for the user to take back
        assertTrue(shown((WebView) openSettings("Hide blocks", SettingsHideBlocksActivity.class).get()
                .findViewById(R.id.settings_hide_blocks_control_fragment)).contains("shdd-label=\"examples\""));

        // A swipe with true moves from tree to the next word, water, and one with false moves back
        // to tree; a second of looper time lets each change finish.
        fragment(tree).new SwipeListener().onSwiped(true, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(tree).contains("<h1>water</h1>"));
        fragment(tree).new SwipeListener().onSwiped(false, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(tree).contains("<h1>tree</h1>"));

        // word forms, back, the picture, back: the article is not left busy
        tap(button(house, R.id.morpho));
        // The word forms and the picture are each opened and closed while the article is stopped;
        // once it is back, the controller's private busy field is read by reflection and must be
        // false.
        ActivityController<TranslationMorphoActivity> houseForms = Robolectric.buildActivity(TranslationMorphoActivity.class,
                shadowOf(house).getNextStartedActivity()).setup();
        opened.pause().stop();
        houseForms.pause().stop().destroy();
        opened.restart().resume();
        follow(house, "extimage");
        ActivityController<TranslationImageActivity> picture = Robolectric.buildActivity(TranslationImageActivity.class,
                shadowOf(house).getNextStartedActivity()).setup();
        opened.pause().stop();
        picture.pause().stop().destroy();
        opened.restart().resume();
        assertFalse((Boolean) org.robolectric.util.ReflectionHelpers.getField(fragment(house).translationController, "busy"));

        // The first link in house's article leads to door, and the subtitle follows.
        follow(house, "link");
        assertTrue(shown(house).contains("<h1>door</h1>"));
        assertEquals("door", house.getSupportActionBar().getSubtitle().toString());

        // onSearchRequested opens the fragment's search bar; the find result is then fed in as the
        // WebView reports it.
        tree.onSearchRequested();
        TranslationFragment.SearchBar search = fragment(tree).topBar.searchBar;
        assertTrue(search.isOpen());
        search.input.setText("Baum");
        ((WebView.FindListener) search).onFindResultReceived(0, 2, true);
        // A result of match 0 of 2 shows as "1/2": the counter counts from one.
        assertEquals("1/2", search.counter.getText().toString());

        tap(button(tree, R.id.favorites));
        // Tapping favorites swaps the button's id to favorites_del, and the tag keeps it findable
        // by R.id.favorites.
        assertEquals(R.id.favorites_del, button(tree, R.id.favorites).getId());

        // The hide-block button starts on expand; each tap flips the current item's expanded flag
        // and switches its id between expand and collapse.
        assertEquals(R.id.hideblock_expand, button(tree, R.id.hideblock).getId());
        tap(button(tree, R.id.hideblock));
        assertTrue(fragment(tree).translationController.getCurrentItem().isExpanded());
        assertEquals(R.id.hideblock_collapse, button(tree, R.id.hideblock).getId());
        tap(button(tree, R.id.hideblock));
        assertFalse(fragment(tree).translationController.getCurrentItem().isExpanded());
        assertEquals(R.id.hideblock_expand, button(tree, R.id.hideblock).getId());

        // Settings > Text size at its largest: the popup and the word forms show their text at that size too
        ActivityController<SettingsFontActivity> fonts = openSettings("Text size", SettingsFontActivity.class);
        SeekBar size = (SeekBar) fonts.get().findViewById(R.id.articlefonts);
        // The seek bar at its maximum is the largest size; the popup and the word forms then both
        // report a text zoom of 270.
        size.setProgress(size.getMax());
        fonts.pause().stop().destroy();
        follow(tree, "popup");
        assertEquals(270, ((WebView) fragment(tree).popupView.findViewById(R.id.popup_web)).getSettings().getTextZoom());
        // Back returns true here, with the popup open.
        assertTrue(tree.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));

        tap(button(tree, R.id.morpho));
        Intent morpho = shadowOf(tree).getNextStartedActivity();
        TranslationMorphoActivity forms = Robolectric.buildActivity(TranslationMorphoActivity.class, morpho).setup().get();
        idle();
        // The word forms screen shows the forms of tree, such as trees, at the same zoom.
        assertTrue(shown((WebView) forms.findViewById(R.id.web)).contains("trees"));
        assertEquals(270, ((WebView) forms.findViewById(R.id.web)).getSettings().getTextZoom());

        // The flashcard tool stores the word's box in tmpBoxForAdding and starts the adding
        // screen; once that screen is paused and stopped, the deck contains the item in
        // MANY_CARDS_FOR_ARTICLE mode.
        tap(button(tree, R.id.add_or_remove_flashcard));
        Intent adding = shadowOf(tree).getNextStartedActivity();
        assertEquals(FCAddingCardsActivity.class.getName(), adding.getComponent().getClassName());
        assertNotNull(LaunchApplication.getInstance().getServices().getFlashCardDeck().tmpBoxForAdding);
        assertEquals("tree", LaunchApplication.getInstance().getServices().getFlashCardDeck().tmpBoxForAdding.getKey().word);
        Robolectric.buildActivity(FCAddingCardsActivity.class, adding).setup().pause().stop();
        WordItem treeItem = fragment(tree).translationController.getCurrentItem();
        assertTrue(LaunchApplication.getInstance().getServices().getFlashCardDeck()
                .contains(treeItem, FlashCardBox.FlashcardMode.MANY_CARDS_FOR_ARTICLE));

        // Favorites lists only tree, and History holds every word shown in the test, whether
        // typed, swiped to or reached by a link.
        assertEquals(Arrays.asList("tree"),
                WordListTest.shown(Robolectric.buildActivity(FavoritesActivity.class).setup().get(), R.id.list));
        List<String> history = WordListTest.shown(Robolectric.buildActivity(HistoryActivity.class).setup().get(), R.id.list);
        assertTrue(history.containsAll(Arrays.asList("tree", "house", "water", "door")));
    }

    @Test
    public void anUnboughtProductShowsItsDemoEntryWithItsBannerAndWithoutTheTools() {
        // Nothing is bought in this test, so house opens as a demo entry.
        TranslationActivity house = open("ho", "house");
        TranslationSwipeFragment fragment = fragment(house);
        assertTrue(shown(house).contains("Haus"));
        assertEquals(View.VISIBLE, fragment.demoView.getVisibility());
        // Every tool of the bottom toolbar is gone while the banner shows.
        for (int tool : new int[]{R.id.favorites, R.id.morpho, R.id.voice, R.id.add_or_remove_flashcard, R.id.hideblock}) {
            assertEquals(View.GONE, button(house, tool).getVisibility());
        }
        // "door" is no demo entry: the demo's article names it without a link.
        assertFalse(shown(house).contains("link:"));
        assertTrue(shown(house).contains("door"));
        // nor does it offer the entry's sound
        assertFalse(shown(house).contains("sound:"));

        // A popup link still works in the demo: it shows day, and Back closes it.
        follow(house, "popup");
        assertEquals(View.VISIBLE, fragment.popupView.getVisibility());
        assertTrue(shown((WebView) fragment.popupView.findViewById(R.id.popup_web)).contains("<h1>day</h1>"));
        assertTrue(house.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(View.GONE, fragment.popupView.getVisibility());

        shadowOf((View) fragment.demoView.findViewById(R.id.buy)).checkedPerformClick();
        // The buy button starts the store's purchase screen for a result.
        Intent purchase = shadowOf(house).getNextStartedActivityForResult().intent;
        assertEquals(InAppBilling.PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // bought in the store: back on the article, the banner is gone and a swipe walks all words
        InAppBillingService.getInstance().setPaid(LaunchApplication.getMainProduct().id);
        // The service is marked paid before the store screen is built, and the result that screen
        // sets is handed back to the article.
        Activity store = Robolectric.buildActivity(InAppBilling.PurchaseActivity.class, purchase).setup().get();
        shadowOf(house).receiveResult(purchase, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        // The purchase caches are static, so they are re-read before the article resumes.
        rereadPurchases();
        opened.pause().resume();
        idle();
        assertEquals(View.GONE, fragment.demoView.getVisibility());
        // After the purchase, a swipe from house lands on ice.
        fragment.new SwipeListener().onSwiped(true, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(house).contains("<h1>ice</h1>"));
    }

    @Test
    public void theArticlesSoundPlaysAndBackReturnsThroughItsLinks() {
        buy();
        final ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
        // Every media source reports a 500 ms duration and no preparation delay, and each player
        // created hands its shadow to the one-slot array.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
        try {
            TranslationActivity tree = open("tr", "tree");
            tap(button(tree, R.id.voice));
            // The voice button plays tree's sound from sounds_tree.wav in the cache directory.
            assertEquals(ShadowMediaPlayer.State.STARTED, played[0].getState());
            assertEquals(DataSource.toDataSource(
                    new File(tree.getCacheDir(), "sounds_tree.wav").getPath()), played[0].getDataSource());

            follow(tree, "link");
            assertTrue(shown(tree).contains("<h1>garden</h1>"));
            // Garden's article has no sound, so the voice button is gone.
            assertEquals(View.GONE, button(tree, R.id.voice).getVisibility());
            // Back first returns through the link to tree and is taken by the article.
            assertTrue(tree.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
            idle();
            assertTrue(shown(tree).contains("<h1>tree</h1>"));
            // With no article behind it, Back is the screen's own again.
            assertFalse(fragment(tree).onBackKey(KeyEvent.KEYCODE_BACK, BACK));
        } finally {
            // These media hooks are static, so they are cleared even when an assertion fails.
            ShadowMediaPlayer.resetStaticState();
        }
    }

    /** The article's script answers a request of the fragment, as its "shdd" bridge hands it over. */
    private static void answer(TranslationActivity activity, String json) throws Exception {
        Object bridge = shadowOf(fragment(activity).webView).getJavascriptInterface("shdd");
        // The bridge's type is not named here, so postMessage is looked up by reflection;
        // setAccessible lets the call through when that type is not public.
        java.lang.reflect.Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, json);
        idle();
    }

    @Test
    public void aSwitchBlockTurnsAsTheScriptReportsAndTheSettingKeepsIt() throws Exception {
        buy();
        TranslationActivity tree = open("tr", "tree");
        // One switch, enabled and not expanded, with value 1 and an override; both answers below
        // share it.
        String closed = "\"switches\":[{\"enabled\":true,\"expanded\":false,\"values\":[1],\"overrides\":[true]}]";
        // A first answer with a bottom toolbar shows the switch button, on its expand id since the
        // switch is not expanded.
        answer(tree, "{\"context\":{\"action\":\"icon_tablet\",\"no_actions\":false,\"toolbar\":\"bottom\"}," + closed + "}");
        View switchButton = button(tree, R.id.switchblock);
        assertEquals(R.id.switchblock_expand, switchButton.getId());

        tap(switchButton);
        // Tapping sends runAction with the clicked action to the script rather than acting at
        // once.
        assertEquals("runAction({\"action\":\"clicked\"})", shadowOf(fragment(tree).webView).getLastEvaluatedJavascript());
        answer(tree, "{\"context\":{\"action\":\"clicked\"}," + closed + "}");
        // The answer to clicked stores value 1 for switch 0 and sends applySwitches([1]) back to
        // the page.
        assertEquals(1, SettingsHelper.getSwitchValue(0));
        assertEquals("applySwitches([1])", shadowOf(fragment(tree).webView).getLastEvaluatedJavascript());
        // Switch values are static in SettingsHelper, so they are set back before the test ends.
        SettingsHelper.setSwitchValues("[0]");
    }

    @Test
    public void theShareScreenShowsTheWordsArticleWithoutSwipes() {
        // The share screen is built straight from an intent carrying house's args, without the
        // launcher's list or a purchase.
        WordItem house = LaunchApplication.getInstance().getController(words).getDictionary().search("house").get(0);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent(words, ShareActivity.class).putExtras(PurchaseHelper.createArgs(house))).setup().get();
        idle();
        ShareTranslationFragment fragment = (ShareTranslationFragment) share.getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
        assertTrue(shown(fragment.webView).contains("Haus"));
        assertFalse(fragment.isSwipeEnabled());
        // the base reads in one direction: its second list holds help articles
        assertEquals(View.GONE, fragment.bottomToolbar.directionButton.getVisibility());
    }
}
