/*
 * Exercises an article's extras end to end, starting from the launcher screen WordListTest opens.
 * It covers the picture served from the dictionary and opened full screen, and notes written from
 * the article and managed in the notes list. It also covers the marked dictionary words of shared
 * text, and a component download with its progress and retry. Before and after each test, the
 * purchases InAppBillingService holds are consumed and the caches reread, so a test is unbought
 * unless it calls buy. Helpers find the next started activity of a class and set it up, open a
 * word from the search list, and confirm the latest common dialog; the main looper is idled by
 * hand after each step.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.core.WordItem;
import com.sun.net.httpserver.HttpServer;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.drawer.NavigationHelper;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.notes.NotesDatabase;
import com.torvibex.container.product.PurchaseCache;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The article's extras: its picture, notes, the words of a shared text, and a component's download. */
@RunWith(RobolectricTestRunner.class)
public class ArticleExtrasTest {
    /**
     * Kept so the screen can be paused and resumed after a purchase.
     */
    private org.robolectric.android.controller.ActivityController<WordsActivity> launcher;
    private WordsActivity words;

    @Before
    public void launch() {
        // The after-hook also runs first, so a purchase left from an earlier test cannot make this
        // one start bought.
        rereadPurchases();
        launcher = WordListTest.launch();
        words = launcher.get();
    }

    @After
    public void rereadPurchases() {
        // the billing stand-in's purchases are used up: the next test's product is unbought
        for (String data : InAppBillingService.getInstance().getPurchases(null).getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            try {
                InAppBillingService.getInstance().consumePurchase(null, new org.json.JSONObject(data).getString("purchaseToken"));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
        // Rereads preferences and drops the cache, so the consumed purchases count as unbought.
        PurchaseType.reloadPreferences();
        PurchaseCache.getInstance().invalidate();
        // the notes of the test's own database, which its Application drops
        NotesDatabase.release();
    }

    private void buy() {
        WordListTest.buy(words);
        // Pausing and resuming the launcher lets it run again with the purchase in place.
        launcher.pause().resume();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity started, of that class. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        return screen(from, type).get();
    }

    private static <T extends Activity> ActivityController<T> screen(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Skips started intents of other classes; if none of the requested class was started, the
        // loop ends on a null intent and the test fails.
        while (!type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        // Built from the started intent and set up through resume; idle then runs the work it
        // posted.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        idle();
        return screen;
    }

    /** Types the word into the launcher's search and taps it in the list. */
    private TranslationActivity open(String word) {
        ((EditText) words.findViewById(R.id.words_search)).setText(word);
        ListView list = (ListView) words.findViewById(R.id.words_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Exact, case-sensitive match on the word, so a similar word in the list is never
            // clicked.
            if (word.equals(((WordItem) list.getAdapter().getItem(i)).getWord())) {
                list.performItemClick(null, i, i);
            }
        }
        return started(words, TranslationActivity.class);
    }

    private static WebView article(Activity activity) {
        // The article fragment is found by its tag, and its webView field is read directly.
        return ((TranslationFragment) ((TranslationActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("SHDD_TRANSLATION_FRAGMENT")).webView;
    }

    private static String shown(WebView webView) {
        // The HTML last passed to loadDataWithBaseURL, that is, the article as shown.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aUserOpensTheArticlesPictureFullScreenToZoomIt() throws Exception {
        TranslationActivity house = open("house");
        WebView webView = article(house);
        // Group 1 captures the first extimage link's URL.
        Matcher picture = Pattern.compile("href=\"(extimage:[^\"]+)\"").matcher(shown(webView));
        assertTrue(picture.find());
        // the article shows the picture from the dictionary's store
        byte[] served = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, picture.group(1)).getData().readAllBytes();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(served, 0, served.length, bounds);
        assertEquals(1080, bounds.outWidth);

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, picture.group(1));
        TranslationImageActivity image = started(house, TranslationImageActivity.class);
        WebView page = (WebView) image.findViewById(R.id.webImage);
        assertFalse(image.getSupportActionBar().isShowing());
        // shrunk to the screen's width (the picture is 1080 px wide), to be zoomed from there
        String html = shown(page);
        // The scale is built the same way the page text is expected to hold it; a 540 px wide
        // screen, for example, gives 0.5.
        float fit = image.getResources().getDisplayMetrics().widthPixels / 1080f;
        assertTrue(html, html.contains("initial-scale=" + fit) && html.contains("src=\"" + picture.group(1) + "\""));
        assertTrue(page.getSettings().getBuiltInZoomControls() && page.getSettings().getUseWideViewPort());
        assertNotNull(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, picture.group(1)));
    }

    /** Writes the note with the article's note button. */
    private static void writeNote(TranslationActivity activity, String text) {
        // The note button is found by its tag in the bottom toolbar; the dialog it opens is the
        // latest one.
        shadowOf((View) activity.findViewById(R.id.toolbar_handheld_bottom).findViewWithTag(R.id.yes_or_no_notes)).checkedPerformClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        shadowOf(dialog.getButton(Dialog.BUTTON_POSITIVE)).checkedPerformClick();
        idle();
    }

    private static View find(View view, Class<?> type) {
        // Depth-first search that includes the view itself; it returns the first match or null.
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The confirmation the screen shows last, confirmed. */
    private static void confirm(android.support.v4.app.FragmentActivity activity) {
        // Idles first so a pending dialog fragment is added. The last fragment is then cast to
        // CommonDialogFragment, and the cast fails if it is anything else.
        idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        shadowOf((View) ((CommonDialogFragment) fragments.get(fragments.size() - 1)).getDialog().findViewById(R.id.common_dialog_btn_positive)).checkedPerformClick();
        idle();
    }

    private ActivityController<NotesActivity> openNotes() {
        NavigationHelper.navigate(null, words, NavigationTarget.NOTES);
        return screen(words, NotesActivity.class);
    }

    @Test
    public void aUserWritesTwoNotesFindsThemInTheListOpensOneDeletesOneAndClearsTheRest() {
        buy();
        TranslationActivity tree = open("tree");
        writeNote(tree, "tall and green");
        // After a note is written, the tagged button carries the note_yes id, which marks a word
        // that has a note.
        assertEquals(R.id.note_yes, tree.findViewById(R.id.toolbar_handheld_bottom).findViewWithTag(R.id.yes_or_no_notes).getId());
        writeNote(open("house"), "my home");

        ActivityController<NotesActivity> screen = openNotes();
        NotesActivity notes = screen.get();
        ListView list = (ListView) notes.findViewById(R.id.list);
        // Listed in the order the notes were written.
        assertEquals(java.util.Arrays.asList("tree", "house"), WordListTest.shown(notes, R.id.list));
        assertEquals("tall and green", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.note)).getText().toString());

        list.performItemClick(null, 1, 1);
        assertTrue(shown(article(started(notes, TranslationActivity.class))).contains("<h1>house</h1>"));

        // A long press on row 0 ("tree") asks to delete it. The confirmation is given only after a
        // stop and restart, so the dialog has to survive that cycle.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // the user leaves (Home) and comes back before the Yes
        screen.pause().stop().restart().resume();
        confirm(notes);
        assertEquals(java.util.Arrays.asList("house"), WordListTest.shown(notes, R.id.list));

        // The clear item is visible while notes exist and hidden once the list is empty.
        assertTrue(shadowOf(notes).getOptionsMenu().findItem(R.id.clear).isVisible());
        shadowOf(notes).clickMenuItem(R.id.clear);
        confirm(notes);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, notes.findViewById(R.id.empty).getVisibility());
        assertFalse(shadowOf(notes).getOptionsMenu().findItem(R.id.clear).isVisible());
    }

    @Test
    public void theListFollowsTheNotesAsTheyChangeAndLeavesClosedAnEntryTheDemoDoesNotHold() throws Exception {
        NotesActivity notes = openNotes().get();
        // A note is keyed by the word's global index and dictionary id, taken here from the first
        // search hit for "sea".
        WordItem sea = LaunchApplication.getInstance().getController(notes).getDictionary().search("sea").get(0);
        NotesDatabase.Notes written = NotesDatabase.open(notes).getNotes();
        written.setNote(sea.getGlobalIndex(), sea.getDictionaryId(), "sea", "blue");
        // written while the product was bought: the demo does not hold "tree"
        written.setNote(100, sea.getDictionaryId(), "tree", "tall");
        // Both notes appear without reopening the screen, so the list follows the database.
        assertEquals(java.util.Arrays.asList("sea", "tree"), WordListTest.shown(notes, R.id.list));

        ListView list = (ListView) notes.findViewById(R.id.list);
        // The list gives that entry an index of -1; tapping it starts no activity.
        assertEquals(-1, ((WordItem) list.getAdapter().getItem(1)).getIndex());
        list.performItemClick(null, 1, 1);
        assertNull(shadowOf(notes).getNextStartedActivity());
    }

    private static List<String> marked(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        List<String> words = new ArrayList<>();
        // One ClickableSpan per marked word; its covered text is the word.
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            words.add(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
        }
        return words;
    }

    private ShareActivity share(String text) {
        // setPackage limits resolution to this app, so the query shows which of its activities the
        // manifest offers for plain text.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setPackage(words.getPackageName());
        // the app takes the text as the manifest's filter offers it
        assertEquals(ShareActivity.class.getName(),
                words.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        idle();
        return share;
    }

    @Test
    public void aSharedSentenceShowsItsDictionaryWordsMarkedAndATapOpensOne() {
        ShareActivity share = share("The cat sleeps in the sun, under a tree.");
        TextView text = (TextView) share.findViewById(android.support.v7.appcompat.R.id.text);
        // unbought: the demo's words only ("tree" is none)
        assertEquals(java.util.Arrays.asList("cat", "sun"), marked(text));
        WebView webView = ((TranslationFragment) share.getSupportFragmentManager().findFragmentById(R.id.translation_fragment)).webView;
        assertTrue(shown(webView).contains("<h1>cat</h1>"));

        Spanned spanned = (Spanned) text.getText();
        // Tapping span 1 ("sun") loads its article in the same web view.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[1].onClick(text);
        idle();
        assertTrue(shown(webView).contains("<h1>sun</h1>"));

        // With no dictionary word in the text, the empty view shows and the article is gone.
        ShareActivity none = share("Nothing here.");
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.translation_fragment).getVisibility());

        // the article's link leads away from the marked word, which is then unmarked
        buy();
        ShareActivity house = share("my house has a door");
        ShareWordsFragment marks = (ShareWordsFragment) house.getSupportFragmentManager().findFragmentById(R.id.share_words_fragment);
        // The first marked word is selected when the share opens; following a link in its article
        // clears the selection.
        assertEquals("house", marks.selectedSpan.morph.word);
        webView = ((TranslationFragment) house.getSupportFragmentManager().findFragmentById(R.id.translation_fragment)).webView;
        Matcher link = Pattern.compile("href=\"(link:[^\"]+)\"").matcher(shown(webView));
        assertTrue(link.find());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
        idle();
        assertTrue(shown(webView).contains("<h1>door</h1>"));
        assertNull(marks.selectedSpan);
        // the launch button opens the article shown in the dictionary
        shadowOf((View) house.findViewById(R.id.toolbar_handheld_bottom).findViewWithTag(R.id.launch)).checkedPerformClick();
        assertTrue(shown(article(started(house, TranslationActivity.class))).contains("<h1>door</h1>"));
    }

    /** Records the file it is given; a static field, as the installer travels serialized. */
    static class Installer implements DictionaryDownloader.DownloadInstaller {
        /**
         * Reset by the test before each download, since the fields outlive any single instance.
         */
        static File installed;
        static int installs;

        @Override
        public void install(File file) {
            installed = file;
            installs++;
        }
    }

    @Test
    public void aComponentDownloadsWithItsProgressShownAndAMissingFileIsOfferedAgain() throws Exception {
        // 200000 zero bytes. The server sends half, then blocks on the latch, so the progress can
        // be seen at exactly 50% before the rest arrives.
        final byte[] data = new byte[200000];
        final CountDownLatch half = new CountDownLatch(1);
        // Loopback only; port 0 lets the system choose a free port, and a backlog of 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/component.zip", exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, 0, data.length / 2);
                out.flush();
                half.await();
                out.write(data, data.length / 2, data.length / 2);
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so an interrupted wait is wrapped in
                // one.
                throw new java.io.IOException(e);
            }
        });
        final java.util.concurrent.atomic.AtomicInteger missing = new java.util.concurrent.atomic.AtomicInteger();
        server.createContext("/missing.zip", exchange -> {
            missing.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            File file = new File(words.getFilesDir(), "components/component.zip");
            Installer.installed = null;
            Installer.installs = 0;
            // The expected size given is data.length, so the 100000 bytes sent before the latch
            // read as 50.
            DictionaryDownloader.download(words, url + "/component.zip", data.length, file, new Installer());
            idle();
            // The progress dialog is the last fragment added.
            DownloadUtilsDialog dialog = (DownloadUtilsDialog) words.getSupportFragmentManager().getFragments()
                    .get(words.getSupportFragmentManager().getFragments().size() - 1);
            ProgressBar bar = (ProgressBar) dialog.getDialog().findViewById(R.id.progress_bar);
            // The download runs on another thread. The loop polls up to 500 times every 10 ms,
            // about 5 s, and idles the looper between polls so posted progress reaches the bar.
            for (int i = 0; i < 500 && bar.getProgress() < 50; i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals(50, bar.getProgress());
            assertEquals("50%", ((TextView) dialog.getDialog().findViewById(R.id.status_right)).getText().toString());
            assertTrue(((TextView) dialog.getDialog().findViewById(R.id.status_left)).getText().toString().contains(" of "));
            half.countDown();
            for (int i = 0; i < 500 && Installer.installed == null; i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals(file, Installer.installed);
            assertEquals(1, Installer.installs);
            assertEquals(data.length, file.length());
            // The progress dialog is removed once the file is installed.
            assertFalse(dialog.isAdded());

            DictionaryDownloader.download(words, url + "/missing.zip", 1000, new File(file.getParentFile(), "missing.zip"), new Installer());
            CommonDialogFragment offer = null;
            for (int i = 0; i < 500 && offer == null; i++) {
                Thread.sleep(10);
                idle();
                offer = (CommonDialogFragment) words.getSupportFragmentManager().findFragmentByTag("DOWNLOAD_UTILS_DIALOG_ERROR_TAG");
            }
            // Exactly one error dialog with that tag is shown for the failed attempt.
            assertEquals(1, words.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> "DOWNLOAD_UTILS_DIALOG_ERROR_TAG".equals(f.getTag())).count());
            assertEquals(words.getString(R.string.try_again),
                    ((TextView) offer.getDialog().findViewById(R.id.common_dialog_btn_positive)).getText().toString());
            // Confirming "try again" requests the file a second time, so the 404 handler counts 2.
            confirm(words);
            for (int i = 0; i < 500 && missing.get() < 2; i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals(2, missing.get());
        } finally {
            // The server stops even when an assertion fails; a delay of 0 closes it at once.
            server.stop(0);
        }
    }
}
