/*
 * Drives the settings screens from the word list's drawer and checks four things: the values the
 * screens show, the screens each row opens, how text sizes and My View options are stored and read
 * back, and how the word list and the article use them. ContentObservers registered on the
 * settings activities count the change notifications each screen sends. rereadSettings runs before
 * and after every test and resets PurchaseType, PurchaseCache and the values pushed into
 * SettingsHelper. launch starts WordsActivity, which openSettings needs as its launcher. The
 * helpers find a row by its exact visible title and read its switch, and restartApp builds a fresh
 * LaunchApplication over the stored data.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.core.SettingsHelper;
import com.evrivo.preferences.AppPreferences;
import com.torvibex.container.product.PurchaseCache;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.StoredWordsActivityTest;
import com.torvibex.dictionary.WordListTest;
import com.torvibex.dictionary.WordsActivity;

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
public class SettingsActivityTest {
    /**
     * The controller is kept so a test can pause and resume the word list after changing a
     * setting; launcher is the activity it built.
     */
    private ActivityController<WordsActivity> home;
    private WordsActivity launcher;

    @Before
    @After
    public void rereadSettings() {
        PurchaseType.reloadPreferences();
        PurchaseCache.getInstance().invalidate();
        // what is pushed to SettingsHelper outlives a test: back to a new install's settings
        SettingsHelper.setListTextSize(com.evrivo.branding.Branding.getInstance().getDefaultListTextSize());
        SettingsHelper.setArticleFontSize(com.evrivo.branding.Branding.getInstance().getDefaultArticleFontSize());
        SettingsHelper.setArticleItems(null);
    }

    @Before
    public void launch() {
        home = WordListTest.launch();
        launcher = home.get();
    }

    /** Taps Settings in the launcher's drawer and builds the screen it starts. */
    private ActivityController<SettingsActivity> openSettings() {
        // The screen is built from the intent the drawer tap started, so it receives the same
        // extras the user's tap would send. setup runs it from create through resume.
        return Robolectric.buildActivity(SettingsActivity.class,
                StoredWordsActivityTest.tapDrawerItem(launcher, "Settings", SettingsActivity.class)).setup();
    }

    /** The settings row with the title. */
    public static View row(Activity screen, String title) {
        // Gathers every TextView in the window and keeps those whose text equals title exactly.
        // From each match it climbs parents to the first clickable view and takes that view as the
        // row.
        List<TextView> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), TextView.class, texts);
        List<View> rows = new ArrayList<>();
        for (View row : texts) {
            if (title.equals(((TextView) row).getText().toString())) {
                while (!row.isClickable()) {
                    row = (View) row.getParent();
                }
                rows.add(row);
            }
        }
        // Exactly one row must match, so both a missing title and a duplicated title fail here,
        // with the title as the message.
        assertEquals(title, 1, rows.size());
        return rows.get(0);
    }

    private static boolean isShown(View view) {
        // Walks from view up through its ancestors, stopping where the parent is no longer a View.
        // Any ancestor that is INVISIBLE or GONE makes the view count as hidden.
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private static Boolean checked(View row) {
        List<CompoundButton> boxes = new ArrayList<>();
        collect(row, CompoundButton.class, boxes);
        // Only the first CompoundButton found in the row counts. null means the row has no switch
        // or its switch is hidden, which is how the tests tell a plain row such as My View from a
        // toggle.
        return boxes.isEmpty() || !isShown(boxes.get(0)) ? null : boxes.get(0).isChecked();
    }

    /**
     * Depth-first in child order. A view that matches type is not searched further, so matching
     * views nested inside it are not collected.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The process ends and starts again: a new Application over the same stored data. */
    private static void restartApp() throws Exception {
        // Application.attach is not public, so it is called by reflection with the base context of
        // the running Robolectric application. The new instance therefore reads the same stored
        // preferences. onCreate then runs as it would at process start, and the assertion checks
        // that it registered the new instance as the one getInstance returns.
        LaunchApplication app = new LaunchApplication();
        java.lang.reflect.Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication().getBaseContext());
        app.onCreate();
        assertTrue(LaunchApplication.getInstance() == app);
    }

    /**
     * Counts onChange calls. With a null handler the notification is delivered on the thread that
     * sends it instead of being posted to a looper.
     */
    private static class Changes extends ContentObserver {
        int count;

        Changes() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            count++;
        }
    }

    @Test
    public void settingsShowTheirValuesAndKeepChangesAcrossARestart() throws Exception {
        ActivityController<SettingsActivity> settings = openSettings();
        Activity screen = settings.get();
        // The expected values are a fresh install's, because rereadSettings has reset what earlier
        // tests changed.
        assertEquals("Settings", screen.getTitle().toString());
        assertEquals(Boolean.FALSE, checked(row(screen, "Keyboard")));
        assertEquals(Boolean.TRUE, checked(row(screen, "Highlight the search word")));
        assertEquals(Boolean.TRUE, checked(row(screen, "Show news")));
        assertEquals(Boolean.TRUE, checked(row(screen, "Usage statistics")));
        assertNull(checked(row(screen, "My View")));
        assertTrue(isShown(row(screen, "Privacy policy")));
        assertTrue(isShown(row(screen, "Text size")));
        // hiding blocks is for the bought dictionary only
        assertFalse(isShown(row(screen, "Hide blocks")));

        Changes view = new Changes();
        // Two rows are toggled, yet once the screen is torn down and the main looper idled, the
        // VIEW_URI observer has heard exactly one change.
        SettingsActivity.registerObserver(SettingsActivity.VIEW_URI, view);
        shadowOf(row(screen, "Highlight the search word")).checkedPerformClick();
        shadowOf(row(screen, "Usage statistics")).checkedPerformClick();
        settings.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.count);
        SettingsActivity.unregisterObserver(view);

        // After the restart, isTrackingDisabled reflects the Usage statistics toggle. A screen
        // built with no intent shows both toggled rows off, while Keyboard and Show news keep
        // their earlier values.
        restartApp();
        assertTrue(LaunchApplication.isTrackingDisabled());
        Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Boolean.FALSE, checked(row(again, "Highlight the search word")));
        assertEquals(Boolean.FALSE, checked(row(again, "Usage statistics")));
        assertEquals(Boolean.FALSE, checked(row(again, "Keyboard")));
        assertEquals(Boolean.TRUE, checked(row(again, "Show news")));
    }

    @Test
    public void theEntriesOpenTheirScreensAndThePrivacyPolicy() {
        Activity screen = openSettings().get();
        // getNextStartedActivity removes intents in the order they were started, so each assertion
        // reads the intent of the tap just before it.
        shadowOf(row(screen, "Text size")).checkedPerformClick();
        assertEquals(SettingsFontActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(row(screen, "My View")).checkedPerformClick();
        assertEquals(SettingsMyViewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(row(screen, "Privacy policy")).checkedPerformClick();
        // The policy row does not open a screen of the app; it starts an ACTION_VIEW intent whose
        // data is the policy page address.
        Intent policy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://publisher.example/privacy_policy_apps_c", policy.getDataString());
        shadowOf(row(screen, "Show news")).checkedPerformClick();
        assertFalse(SettingsActivity.isNewsEnabled());
        // back on the word list the keyboard opens for its search field
        shadowOf(row(screen, "Keyboard")).checkedPerformClick();
        // The word list is paused and resumed to stand for the user coming back to it after the
        // Keyboard toggle; the search field must then have focus with the soft keyboard shown.
        home.pause().resume();
        assertTrue(launcher.findViewById(R.id.words_search).hasFocus());
        assertTrue(shadowOf(launcher.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    @Test
    public void theArticleTextSizeIsStoredAndUsedByTheArticleAndTheListSizeByTheWordList() {
        // The observer is registered before the font screen opens, so it hears the changes made
        // there.
        Changes sizes = new Changes();
        SettingsFontActivity.registerObserver(sizes);
        Activity settings = openSettings().get();
        shadowOf(row(settings, "Text size")).checkedPerformClick();
        // The font screen is built from the intent the Text size row started, so it is the screen
        // the user reaches.
        ActivityController<SettingsFontActivity> fonts = Robolectric.buildActivity(SettingsFontActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        SeekBar article = (SeekBar) fonts.get().findViewById(R.id.articlefonts);
        SeekBar list = (SeekBar) fonts.get().findViewById(R.id.listtexts);
        WebView preview = (WebView) fonts.get().findViewById(R.id.articlefontw);
        // With the default sizes, the preview page is rendered at 100% font size.
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("font-size:100%"));

        // Moving the article slider to its maximum re-renders the preview at 270% straight away.
        // The stored values are only checked after fonts is paused and the looper idled: font_size
        // 270 and list_text_size 12 for the slider at 0.
        article.setProgress(article.getMax());
        list.setProgress(0);
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("font-size:270%"));
        fonts.pause();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(270, AppPreferences.getPreferences().getInt("font_size", 0));
        assertEquals(12f, AppPreferences.getPreferences().getFloat("list_text_size", 0), 0);
        // Two notifications were heard after both sliders had moved.
        assertEquals(2, sizes.count);
        // back on the word list its rows shown take the new size
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        TextView row = (TextView) ((ListView) launcher.findViewById(R.id.words_list)).getChildAt(0);
        // getTextSize returns pixels, so the expected size is the stored 12 times scaledDensity,
        // within 0.01.
        assertEquals(12 * launcher.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.01);
        // A fresh WordsActivity must also take the stored size. Its first row is made through the
        // adapter with no parent, so it is checked without waiting for layout.
        WordsActivity words = Robolectric.buildActivity(WordsActivity.class).setup().get();
        ListView wordList = (ListView) words.findViewById(R.id.words_list);
        TextView first = (TextView) wordList.getAdapter().getView(0, null, null);
        assertEquals(12 * words.getResources().getDisplayMetrics().scaledDensity, first.getTextSize(), 0.01);
        // the article the user opens from the list
        wordList.performItemClick(null, 0, 0);
        Intent started = shadowOf(words).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(com.torvibex.dictionary.TranslationActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<WebView> webViews = new ArrayList<>();
        collect(opened.getWindow().getDecorView(), WebView.class, webViews);
        assertEquals(270, webViews.get(0).getSettings().getTextZoom());
        SettingsActivity.unregisterObserver(sizes);
    }

    @Test
    public void leavingTheFontScreenUntouchedKeepsTheStoredSizes() {
        // 100 % and 17.5 sp lie between two steps of the sliders
        AppPreferences.getPreferences().edit().putInt("font_size", 100).putFloat("list_text_size", 17.5f).commit();
        Changes sizes = new Changes();
        SettingsFontActivity.registerObserver(sizes);
        // The font screen is created and destroyed with no slider moved: font_size must stay at
        // 100 rather than move to a slider step, and no observer may be told.
        Robolectric.buildActivity(SettingsFontActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(100, AppPreferences.getPreferences().getInt("font_size", 0));
        assertEquals(0, sizes.count);
        SettingsActivity.unregisterObserver(sizes);
    }

    @Test
    public void storedSizesComeFromTheLegacyStoreAndStayInTheBrandsRanges() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        // The legacy "Settings" store holds the sizes under text_size and font_size. Reading
        // through the current preferences picks up 21 and 160 from it and removes text_size from
        // the legacy store, so the value is moved over on the first read.
        LaunchApplication.getInstance().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putInt("text_size", 21).putInt("font_size", 160).commit();
        assertEquals(21f, SettingsFontFragment.getTextSize(prefs), 0);
        assertEquals(160, SettingsFontFragment.getFontSize(prefs));
        assertFalse(LaunchApplication.getInstance().getSharedPreferences("Settings", Context.MODE_PRIVATE).contains("text_size"));

        // Values outside the allowed range are clamped on read: a list size of 99 comes back as 30
        // and an article size of 10 comes back as 50.
        prefs.edit().putFloat("list_text_size", 99f).putInt("font_size", 10).commit();
        assertEquals(30f, SettingsFontFragment.getTextSize(prefs), 0);
        assertEquals(50, SettingsFontFragment.getFontSize(prefs));

        // a legacy store with a list size only: the article keeps the brand's default size
        prefs.edit().clear().commit();
        // The current preferences were cleared, so only the legacy list size is left to find.
        LaunchApplication.getInstance().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putInt("text_size", 21).commit();
        assertEquals(21f, SettingsFontFragment.getTextSize(prefs), 0);
        assertEquals(com.evrivo.branding.Branding.getInstance().getDefaultArticleFontSize(), SettingsFontFragment.getFontSize(prefs));
    }

    @Test
    public void myViewOptionsPersistAndTellTheArticleOnlyWhenChanged() {
        // All seven options start checked. Pausing the screen without changing any option sends no
        // notification.
        Changes myView = new Changes();
        SettingsMyViewActivity.registerObserver(myView);
        ActivityController<SettingsMyViewActivity> screen = Robolectric.buildActivity(SettingsMyViewActivity.class).setup();
        assertEquals("My View", screen.get().getSupportActionBar().getSubtitle().toString());
        for (String option : new String[]{"Pronunciation", "Examples", "Cross-references", "Idioms", "Phrasal verbs", "Synonyms", "Pictures"}) {
            assertEquals(option, Boolean.TRUE, checked(row(screen.get(), option)));
        }
        screen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, myView.count);

        // After Pictures is toggled, the next pause sends exactly one notification and stores
        // key_myview_pict as false. It also pushes the article item list asserted below into
        // SettingsHelper, and a freshly built screen shows Pictures off.
        screen.resume();
        shadowOf(row(screen.get(), "Pictures")).checkedPerformClick();
        screen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, myView.count);
        assertFalse(AppPreferences.getPreferences().getBoolean("key_myview_pict", true));
        assertEquals(Arrays.asList(1, 3, 4, 5, 10, 11, 12), SettingsHelper.getArticleItems());
        assertEquals(Boolean.FALSE, checked(row(Robolectric.buildActivity(SettingsMyViewActivity.class).setup().get(), "Pictures")));
        SettingsActivity.unregisterObserver(myView);
    }
}
