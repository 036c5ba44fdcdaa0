/*
 * Drives the games screen through Robolectric from its drawer entry, Study > Games, as a user
 * would. It plays the translation test with a wrong answer and then a right one, moves on until
 * another word is asked, and opens the help. After each check the feedback lasts a delay that 1100
 * ms of looper time covers; only then is the field reset or the win screen shown. So the main
 * looper's clock is advanced by hand with wait rather than by sleeping. The second test leaves the
 * activity while that delay is still pending.
 */
package com.torvibex.container.pons_games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.dialogs.GameHelpDialog;
import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.flashcard.ui.FlashcardsTest;
import com.torvibex.container.pons_games.profitest.ProfitestFragment;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The translation test as a user reaches it: the drawer's Study > Games.
 */
@RunWith(RobolectricTestRunner.class)
public class PonsGamesTest {

    /**
     * Moves the paused main looper's clock forward and runs the posted messages that fall due
     * within millis; no real time passes.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** From the launcher: the drawer's Study group, its Games item. */
    private static ActivityController<PonsGamesActivity> openGames() {
        // The intent comes from FlashcardsTest.fromStudy, so the activity starts with the intent
        // the drawer's Games item sends; the short wait runs work posted during setup.
        ActivityController<PonsGamesActivity> games = Robolectric.buildActivity(PonsGamesActivity.class,
                FlashcardsTest.fromStudy("Games", PonsGamesActivity.class)).setup().visible();
        wait(100);
        return games;
    }

    private static Fragment shown(PonsGamesActivity games) {
        return games.getSupportFragmentManager().findFragmentById(R.id.fragment_pons_game);
    }

    private static String question(PonsGamesActivity games) {
        return ((TextView) games.findViewById(R.id.question_text_view)).getText().toString();
    }

    private static int background(View view) {
        // 0 means no background at all, which is the state the mark returns to after feedback.
        // Otherwise it is the resource id the drawable was created from.
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static void pressEnter(View view) {
        // Sends the down and then the up of Enter, the pair a real key press delivers.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** A right answer to the question, read from the dictionary the game asks from (its demo). */
    private static String answerTo(String question) {
        Dictionary dictionary = LaunchApplication.getInstance().getDictionaryManager().getDictionary();
        // Scans the whole word list in either direction. If the question is a headword, its first
        // translation answers it; if the question is one of a word's translations, the headword
        // does. The first match wins.
        for (WordItem word : dictionary.getWordList()) {
            if (word.getWord().equals(question)) {
                return dictionary.getTranslations(word).get(0);
            }
            if (dictionary.getTranslations(word).contains(question)) {
                return word.getWord();
            }
        }
        // Fails the test with the question in its message rather than returning null.
        throw new AssertionError("not in the dictionary: " + question);
    }

    @Test
    public void playTheTranslationTest() {
        PonsGamesActivity games = openGames().get();
        assertTrue(shown(games) instanceof ProfitestFragment);
        String first = question(games);
        EditText answer = (EditText) games.findViewById(R.id.answer_text_field);
        View check = games.findViewById(R.id.check_button);
        ImageView mark = (ImageView) games.findViewById(R.id.imagewinstate);

        // an empty field can't be checked; Enter is swallowed
        assertFalse(check.isEnabled());
        pressEnter(answer);
        // Waits out the full feedback delay, so a check that had run would have left its mark by
        // now; the empty background shows that none ran.
        wait(1100);
        assertEquals(0, background(mark));

        answer.setText("xyz");
        assertTrue(check.isEnabled());
        assertEquals(View.VISIBLE, games.findViewById(R.id.clear_button).getVisibility());
        shadowOf(check).checkedPerformClick();
        // A wrong answer sets the incorrect drawables on the field and the mark and hides the new
        // game action while the feedback lasts.
        assertEquals(R.drawable.alphabet_soup_input_incorrect, background(answer));
        assertEquals(R.drawable.alphabet_soup_incorrect_mark, background(mark));
        assertEquals(View.INVISIBLE, games.findViewById(R.id.action_new_game).getVisibility());
        // the drawer is opened during the feedback; the action shows again when it ends
        DrawerController drawer = games.getDrawerController();
        // Opened without animation, so the drawer is already open while the feedback delay is
        // still pending.
        drawer.drawerLayout.openDrawer(drawer.listView, false);
        wait(1100);
        // Once the delay ends, the field is emptied and its normal background restored even with
        // the drawer open.
        assertEquals("", answer.getText().toString());
        assertEquals(R.drawable.alphabet_soup_input, background(answer));
        assertEquals(0, background(mark));
        assertEquals(View.VISIBLE, games.findViewById(R.id.action_new_game).getVisibility());
        drawer.drawerLayout.closeDrawer(drawer.listView, false);
        wait(100);

        answer.setText(answerTo(first));
        pressEnter(answer);
        // The correct mark is set at once on Enter, before any wait; the win fragment replaces the
        // game only after the delay.
        assertEquals(R.drawable.alphabet_soup_correct_mark, background(mark));
        wait(1100);
        assertTrue(shown(games) instanceof YouWinFragment);

        // the next test, until it asks another word
        String next = first;
        // Bounded at 50 rounds, because a new round may ask the first word again by chance. Each
        // round uses the win screen's next button while that screen is shown, and the new game
        // action otherwise.
        for (int i = 0; i < 50 && next.equals(first); i++) {
            if (shown(games) instanceof YouWinFragment) {
                shadowOf((View) games.findViewById(R.id.you_win_next_game)).checkedPerformClick();
            } else {
                shadowOf((View) games.findViewById(R.id.action_new_game)).checkedPerformClick();
            }
            wait(100);
            assertTrue(shown(games) instanceof ProfitestFragment);
            next = question(games);
        }
        assertNotEquals(first, next);

        shadowOf(games).clickMenuItem(R.id.action_game_help);
        wait(100);
        // The last GameHelpDialog among the fragments is kept. If none is shown, help stays null
        // and the dialog lookup below throws.
        GameHelpDialog help = null;
        for (Fragment fragment : games.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GameHelpDialog) {
                help = (GameHelpDialog) fragment;
            }
        }
        TextView text = (TextView) help.getDialog().findViewById(R.id.common_dialog_title);
        assertTrue(text.getText().toString().startsWith("Type the translation of the word shown."));
    }

    @Test
    public void aGameLeftRightAfterARightAnswerShowsItsWinOnReturnOrClosesQuietly() {
        ActivityController<PonsGamesActivity> screen = openGames();
        PonsGamesActivity games = screen.get();
        EditText answer = (EditText) games.findViewById(R.id.answer_text_field);
        answer.setText(answerTo(question(games)));
        pressEnter(answer);
        // Home before the win screen is due; back in the game, the win is shown
        screen.pause().stop().saveInstanceState(new Bundle());
        wait(1100);
        screen.restart().resume();
        wait(100);
        assertTrue(shown(games) instanceof YouWinFragment);

        // the next test is left for good before its win screen is due: the delay ends on nothing
        shadowOf((View) games.findViewById(R.id.you_win_next_game)).checkedPerformClick();
        wait(100);
        answer = (EditText) games.findViewById(R.id.answer_text_field);
        answer.setText(answerTo(question(games)));
        pressEnter(answer);
        // Destroyed before the delay ends; the test passes as long as the delay then runs out
        // without an exception.
        screen.pause().stop().destroy();
        wait(1100);
    }
}
