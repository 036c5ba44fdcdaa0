/*
 * Walks through the flashcards as a user does on a Robolectric device: opening them from the
 * drawer, adding cards from words, running quizzes, choosing and deleting cards, importing and
 * exporting files, and sending cards to the vocabulary trainer. The helpers click real views with
 * checkedPerformClick, so a hidden or disabled control fails the test, and they idle the main
 * looper after each step so the work a screen posts gets run. A screen started by a click is read
 * back with getNextStartedActivity and built by Robolectric from that intent, and a result is
 * handed back with receiveResult. The deck from the application's services is shared by every
 * screen, and it is checked both in memory and through FlashCardDeck.load.
 */
package com.torvibex.container.flashcard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.flashcard.FlashCardDeck;
import com.torvibex.container.flashcard.FlashCardDeckTest;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The flashcards as a user reaches them: the drawer's Study > Flashcards.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashcardsTest {

    /**
     * Runs forty rounds of 50 ms, two seconds of looper time in all, and draws the window into a
     * 360 by 640 bitmap after each round, so views that are laid out or filled in only when drawn
     * reach their final state before they are read.
     */
    private static void settle(Activity activity) {
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    /** From the launcher: the drawer's Study group, its item of that title; the screen it starts. */
    public static Intent fromStudy(String title, Class<? extends Activity> screen) {
        // Builds the word screen the launcher opens, opens its drawer and clicks the child with
        // the title inside the Study group; the intent that the click started is returned so the
        // caller can build that screen from it.
        WordsActivity words = Robolectric.buildActivity(WordsActivity.class).setup().get();
        DrawerController drawer = words.getDrawerController();
        drawer.drawerLayout.openDrawer(drawer.listView);
        settle(words);
        ExpandableListView list = drawer.listView;
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            DrawerItem group = (DrawerItem) list.getExpandableListAdapter().getGroup(g);
            // The type check in the loop condition makes the loop skip the children of every group
            // other than Study.
            for (int c = 0; group.type == NavigationTarget.STUDY && c < group.children.size(); c++) {
                if (title.equals(group.children.get(c).title.toString())) {
                    // The group is expanded before the click because a child has a flat position
                    // only while its group is open.
                    list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                }
            }
        }
        settle(words);
        Intent started = shadowOf(words).getNextStartedActivity();
        // The click must have started the screen the caller expects and not some other one.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    private static FCMainActivity openFlashcards() {
        FCMainActivity main = Robolectric.buildActivity(FCMainActivity.class, fromStudy("Flashcards", FCMainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static TextView findText(View view, String text) {
        // Searches depth first for the first TextView whose text is exactly the given text and
        // which isShown; views that are in the tree but not visible are passed over.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the menu row of the title; the row is the text's parent. */
    private static void tap(Activity activity, int title) {
        TextView text = findText(activity.getWindow().getDecorView(), activity.getString(title));
        View row = text;
        // Climbs from the text through its parents to the first clickable view, which is the row
        // that takes the tap.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        shadowOf(row).checkedPerformClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button as a finger does: a hidden or disabled one fails. */
    private static void press(Activity activity, int id) {
        shadowOf((View) activity.findViewById(id)).checkedPerformClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(WebView webView) {
        // Returns the html last loaded into the WebView with a base URL, which is how the quiz
        // shows a card side and the result page.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Adds a word's card as the article's "add to flashcards" hands it to the adding screen. */
    private static void addCard(String word) {
        // The box goes into the deck's tmpBoxForAdding field, which the adding screen reads when
        // it is set up; its grid must then hold a single cell showing the word on the front.
        LaunchApplication.getInstance().getServices().getFlashCardDeck().tmpBoxForAdding =
                FlashCardBox.create(FlashCardDeckTest.word(word));
        ActivityController<FCAddingCardsActivity> adding = Robolectric.buildActivity(FCAddingCardsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GridView grid = (GridView) adding.get().findViewById(R.id.cards_grid);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(word, ((TextView) cell.findViewById(R.id.card_front)).getText().toString());
        // The back key closes the adding screen; later the saved deck holds all three words, so
        // leaving this way keeps the card.
        adding.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(adding.get().isFinishing());
        adding.pause().stop().destroy();
    }

    /** Starts a quiz from the menu. */
    private static FCQuizActivity startQuiz(FCMainActivity main) {
        // A tap on the start row must start FCQuizActivity, which is then built from that intent.
        tap(main, R.string.flashcard_main_start);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FCQuizActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(FCQuizActivity.class, started).setup().get();
    }

    /** Answers every card of the quiz up to its result; the words in "wrong" are not known. */
    private static List<String> answerAll(FCQuizActivity quiz, List<String> wrong) {
        // Loops while the choice panel is visible. For each card it names the word by finding a
        // box's sort key in the front html, shows the answer, checks the heading and presses right
        // or wrong depending on whether the word is in the wrong list. It then expects the
        // FINISHED state, the status panel and the counts; for example, three cards with "sea"
        // wrong give "Right: 2" and "Wrong: 1".
        FCQuizFragment fragment = (FCQuizFragment) quiz.getSupportFragmentManager().findFragmentById(R.id.quiz_fragment);
        WebView webView = (WebView) quiz.findViewById(R.id.quiz_card_web_view);
        List<String> asked = new ArrayList<>();
        FlashCardDeck deck = LaunchApplication.getInstance().getServices().getFlashCardDeck();
        while (quiz.findViewById(R.id.panel_choice).getVisibility() == View.VISIBLE) {
            assertEquals(FCQuizFragment.QuizState.IN_PROGRESS, fragment.getState());
            String front = shown(webView);
            String word = null;
            for (FlashCardBox box : deck.getCards()) {
                // Matching the key between ">" and "<" finds only an element whose whole text is
                // the word, so a word such as "sea" does not match inside a longer text.
                if (front.contains(">" + box.getSortKey() + "<")) {
                    word = box.getSortKey();
                }
            }
            asked.add(word);
            press(quiz, R.id.btn_show_answer);
            assertTrue(shown(webView).contains("<h1>" + word + "</h1>"));
            press(quiz, wrong.contains(word) ? R.id.btn_negative_quiz : R.id.btn_positive_quiz);
        }
        assertEquals(FCQuizFragment.QuizState.FINISHED, fragment.getState());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.panel_status).getVisibility());
        String result = shown(webView);
        assertTrue(result, result.contains("Right: " + (asked.size() - wrong.size())) && result.contains("Wrong: " + wrong.size()));
        return asked;
    }

    /** Imports the file through the menu, the file chooser and the import screen. */
    private static void importFile(FCMainActivity main, File file) throws Exception {
        // The menu starts a file chooser, whose result is faked with the file's uri; the main
        // screen then starts FCCap, which FCCapTest.importFile runs for real, and its result goes
        // back to the main screen.
        shadowOf(main).clickMenuItem(R.id.import_flashcards);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent cap = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(cap, Activity.RESULT_OK, FCCapTest.importFile(file));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of "Choose cards": each word with its answers. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with getView, so rows that are off screen are counted too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.card_word)).getText() + ": " + ((TextView) row.findViewById(R.id.card_score)).getText());
        }
        return rows;
    }

    /** The colour a row shows behind its texts; 0 for none. */
    private static int shade(View row) {
        // getCurrent gives the drawable for the row's present state when the background changes
        // with that state; the cast expects a plain colour there.
        return row.getBackground() == null ? 0 : ((ColorDrawable) row.getBackground().getCurrent()).getColor();
    }

    /** Opens the word's cards by the arrow of its row in "Choose cards". */
    private static ActivityController<FCDetailSettingsActivity> openWord(ActivityController<FCSettingsActivity> settings, String word) {
        settle(settings.get());
        // The row is the word text's grandparent; the open arrow on that row starts the detail
        // screen, which is built from that intent and settled.
        View row = (View) findText(settings.get().findViewById(R.id.list), word).getParent().getParent();
        shadowOf((View) row.findViewById(R.id.card_open)).checkedPerformClick();
        ActivityController<FCDetailSettingsActivity> detail = Robolectric.buildActivity(FCDetailSettingsActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        settle(detail.get());
        return detail;
    }

    private static boolean messageShown(FCMainActivity main, int message) {
        // Looks only in the view of the newest fragment in the main screen's fragment manager,
        // where the message has to show up.
        List<android.support.v4.app.Fragment> fragments = main.getSupportFragmentManager().getFragments();
        return findText(fragments.get(fragments.size() - 1).getView(), main.getString(message)) != null;
    }

    @Test
    public void aUserMakesCardsQuizzesChoosesImportsAndExports() throws Exception {
        FCMainActivity empty = openFlashcards();
        // With no cards, this text view shows the empty message; once there are cards it becomes
        // INVISIBLE.
        TextView emptyText = (TextView) empty.findViewById(R.id.tv_on_all_cards_delete_complete);
        assertEquals(View.VISIBLE, emptyText.getVisibility());
        assertEquals(empty.getString(R.string.flashcard_empty_cards), emptyText.getText().toString());

        for (String word : Arrays.asList("water", "sea", "moon")) {
            addCard(word);
        }
        FlashCardDeck deck = LaunchApplication.getInstance().getServices().getFlashCardDeck();
        // The count comes from a fresh load, which shows that each adding screen saved its card.
        assertEquals(3, FlashCardDeck.load().getCards().size());

        FCMainActivity main = openFlashcards();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_on_all_cards_delete_complete).getVisibility());
        // "sea" is answered wrong, and every word is asked once.
        List<String> asked = answerAll(startQuiz(main), Arrays.asList("sea"));
        assertEquals(3, asked.size());
        assertTrue(asked.containsAll(Arrays.asList("water", "sea", "moon")));

        // the card list shows each word's answers; the user leaves "water" out of the quiz
        tap(main, R.string.flashcard_main_settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<FCSettingsActivity> settings = Robolectric.buildActivity(FCSettingsActivity.class, started).setup();
        ListView list = (ListView) settings.get().findViewById(R.id.list);
        // The rows come in alphabetical order, each showing the one answer from the first quiz, so
        // "water" is the third row, at index 2.
        assertEquals(Arrays.asList("moon: 1 right, 0 wrong", "sea: 0 right, 1 wrong", "water: 1 right, 0 wrong"), rows(list));
        int water = 2;
        // Clicking the row takes its word out of the quiz.
        list.performItemClick(list.getAdapter().getView(water, null, list), water, list.getAdapter().getItemId(water));
        // not all are chosen now: the menu offers to choose all, with that icon
        MenuItem all = shadowOf(settings.get()).getOptionsMenu().findItem(R.id.select_all);
        assertEquals(settings.get().getString(R.string.flashcard_ab_select_all), all.getTitle().toString());
        assertEquals(R.drawable.ic_action_select_all, shadowOf(all.getIcon()).getCreatedFromResId());
        // a long press marks the first row for deleting; the marked row looks other than the rest
        settle(settings.get());
        // Aims at the middle of the first row in the list's own coordinates. The one second of
        // idling between down and up goes past the long-press timeout, so the gesture is a long
        // press and not a tap.
        float y = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, y, 0));
        settle(settings.get());
        assertTrue(list.getChildAt(0).isActivated());
        assertFalse(list.getChildAt(1).isActivated());
        assertFalse(shade(list.getChildAt(0)) == shade(list.getChildAt(1)));
        // The choice is saved once the settings screen is destroyed: two of the three words stay
        // selected.
        settings.pause().stop().destroy();
        assertEquals(2, FlashCardDeck.load().getSelectedCount());

        FCQuizActivity quiz = startQuiz(main);
        asked = answerAll(quiz, Arrays.asList());
        assertEquals(2, asked.size());
        assertFalse(asked.contains("water"));
        // the same cards again, in the same order; then a new quiz of the chosen words
        press(quiz, R.id.btn_restart_quiz);
        assertEquals(asked, answerAll(quiz, Arrays.asList("moon")));
        press(quiz, R.id.btn_new_quiz);
        asked = answerAll(quiz, Arrays.asList("moon", "sea"));
        assertEquals(2, asked.size());
        assertFalse(asked.contains("water"));

        // a new quiz: the user removes the first card, his word's only one; the quiz goes on, and the word leaves the deck
        press(quiz, R.id.btn_new_quiz);
        // The new quiz shows "moon" or "sea" first, and that card is the one removed.
        String removed = shown((WebView) quiz.findViewById(R.id.quiz_card_web_view)).contains(">moon<") ? "moon" : "sea";
        press(quiz, R.id.btn_remove_card);
        asked = answerAll(quiz, Arrays.asList());
        // Only the other chosen word is left to ask, because the removed word had no other card.
        assertEquals(1, asked.size());
        assertFalse(asked.contains(removed));
        tap(main, R.string.flashcard_main_settings);
        settings = Robolectric.buildActivity(FCSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // After the removal, the list holds "water" and the chosen word that is left.
        assertEquals(2, rows((ListView) settings.get().findViewById(R.id.list)).size());
        assertFalse(rows((ListView) settings.get().findViewById(R.id.list)).toString().contains(removed));
        // the user takes the chosen word's card out of the quiz, and removes "water"'s only card: the word leaves the deck
        ActivityController<FCDetailSettingsActivity> detail = openWord(settings, removed.equals("moon") ? "sea" : "moon");
        // Clicking the first cell takes that word's only card out of the quiz.
        shadowOf((View) ((GridView) detail.get().findViewById(R.id.cards_grid)).getChildAt(0)).checkedPerformClick();
        detail.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        detail.pause().stop().destroy();
        detail = openWord(settings, "water");
        // Removing "water"'s only card asks for confirmation; after the positive button, the
        // detail screen finishes because its word has no cards left.
        press(detail.get(), R.id.card_remove);
        shadowOf((View) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_positive)).checkedPerformClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.get().isFinishing());
        detail.pause().stop().destroy();
        settings.pause().stop().destroy();
        // Only one word is left in the saved deck, and its one card is out of the quiz.
        assertEquals(1, FlashCardDeck.load().getCards().size());
        // no chosen word has a card for the quiz: the user is told to choose
        tap(main, R.string.flashcard_main_start);
        assertTrue(messageShown(main, R.string.dlg_fc_msg_secondary_cant_start_quiz));

        // import a file of two cards, then a file that is not one, then one of a product the catalog does not hold
        importFile(main, FCCapTest.file("two.fc", FCCapTest.cards("Monday", "Montag", "garden", "Garten").toString().getBytes("UTF-8"), true));
        assertEquals(main.getString(R.string.flashcard_import_is_done), ShadowToast.getTextOfLatestToast());
        assertEquals(3, deck.getCards().size());

        // A text file gives the import problem message, and a file for a product the catalog does
        // not hold gives the other-catalog message; neither adds a box.
        importFile(main, FCCapTest.file("bad.txt", "Monday Montag".getBytes("UTF-8"), false));
        assertTrue(messageShown(main, R.string.flashcard_problem_with_import_file));
        importFile(main, FCCapTest.file("unknown.fc", FCCapTest.cards("night", "Nacht").put("product", "dict_xx_yy").toString().getBytes("UTF-8"), true));
        assertTrue(messageShown(main, R.string.flashcard_import_another_catalog));
        assertEquals(3, deck.getCards().size());

        // export: the deck's file goes to the share chooser
        shadowOf(main).clickMenuItem(R.id.export_flashcards);
        // The started intent is a chooser that wraps the share intent in EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/octet-stream", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is offered through a provider whose authority is the package name plus
        // ".export", and the uri's path is read relative to the cache directory.
        assertEquals(main.getPackageName() + ".export", uri.getAuthority());
        try (GZIPInputStream in = new GZIPInputStream(new java.io.FileInputStream(new File(main.getCacheDir(), uri.getPath())))) {
            // The shared file is gzipped JSON holding the deck's three boxes.
            assertEquals(3, new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("boxes").length());
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw800dp-land")
    public void onATabletTheQuizThatRemovesTheLastCardLeavesTheEmptiedFlashcards() {
        // On a wide landscape screen the quiz runs in a panel beside the menu, so the remove
        // button is pressed on the main screen itself; removing "water"'s only card empties the
        // deck, and the quiz panel's web view is gone.
        addCard("water");
        FCMainActivity main = openFlashcards();
        tap(main, R.string.flashcard_main_start);
        press(main, R.id.btn_remove_card);
        assertTrue(LaunchApplication.getInstance().getServices().getFlashCardDeck().getCards().isEmpty());
        // as on a phone's return from the quiz: the panel beside the menu no longer shows the quiz
        assertEquals(null, main.findViewById(R.id.quiz_card_web_view));
    }

    @Test
    public void theVocabularyTrainerOpensOrItsStorePage() {
        FCMainActivity main = openFlashcards();
        // The positive button of the trainer's dialog; the trainer is not installed on the test
        // device, so the next started activity is its store page.
        main.onButtonClick(com.torvibex.container.dialogs.DialogType.TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_OPEN,
                android.content.DialogInterface.BUTTON_POSITIVE, null);
        // the trainer is not installed here: its store page
        assertEquals("market://details?id=com.nomtek", shadowOf(main).getNextStartedActivity().getDataString());
    }

    private static String dialogText() {
        // Idles first so a dialog that is shown from posted work exists; it returns null when
        // there is no dialog, or when the latest one is no longer showing.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.common_dialog_message)).getText().toString();
    }

    @Test
    public void theExportToTheVocabularyTrainerSendsTheCardsAndTheAccountRefuses() throws Exception {
        com.torvibex.component.activation.ActivationServer server;
        // Starts a local ActivationServer from a key store in the test resources; it records the
        // requests it gets and is always stopped in the finally block.
        try (java.io.InputStream in = getClass().getResourceAsStream("/loopback-server.p12")) {
            server = new com.torvibex.component.activation.ActivationServer(in, "changeit");
        }
        server.start();
        try {
            FlashCardDeck deck = LaunchApplication.getInstance().getServices().getFlashCardDeck();
            // A word with a non-ASCII letter goes in, so the final comparison also covers its
            // characters on the way to the server.
            deck.addBox(FlashCardBox.create(FlashCardDeckTest.word("café")));
            deck.save();
            FCMainActivity main = openFlashcards();
            View banner = main.findViewById(R.id.vokabeltrainer_banner);
            assertEquals(View.VISIBLE, banner.getVisibility());

            // signed out: asked to log in first
            shadowOf(banner).checkedPerformClick();
            assertEquals(main.getString(R.string.vokabeltrainer_signin_required), dialogText());
            org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

            // Once credentials are saved, the banner asks to confirm the export instead of asking
            // for a sign-in.
            com.torvibex.component.activation.model.Credentials.restore("dave", "dave-hash", null)
                    .save(new com.torvibex.container.config.DeviceConfig(main));
            shadowOf(banner).checkedPerformClick();
            assertEquals(main.getString(R.string.vokabeltrainer_export_confirmation), dialogText());
            shadowOf((View) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_positive)).checkedPerformClick();
            String text = null;
            // Polls for up to about ten seconds until a dialog whose text starts with the failure
            // message is shown, since the send finishes only after real time has passed.
            for (int i = 0; i < 400 && (text == null || !text.startsWith(main.getString(R.string.vokabeltrainer_export_failed))); i++) {
                Thread.sleep(25);
                text = dialogText();
            }
            assertTrue(text, text.startsWith(main.getString(R.string.vokabeltrainer_export_failed)));
            // the server was sent the deck's cards, as the file export writes them, with the account
            String sent = null;
            // The list is locked while it is read because the server adds requests to it from its
            // own thread.
            synchronized (server.requests) {
                for (com.torvibex.component.activation.ActivationServer.Request request : server.requests) {
                    // Only a request that carries the saved login and pwd headers counts; its
                    // flashcards header holds what was sent.
                    if ("dave".equals(request.headers.get("login")) && "dave-hash".equals(request.headers.get("pwd"))) {
                        sent = request.headers.get("flashcards");
                    }
                }
            }
            // The sent text is parsed and printed again, so it is compared in the same form as the
            // deck's own toJson.
            assertEquals(deck.toJson().toString(), new JSONObject(sent).toString());
        } finally {
            server.stop();
        }
    }
}
