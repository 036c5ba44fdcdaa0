/*
 * Checks how the test fragment judges a typed answer. Each case places a fresh one-question
 * fragment into the games activity and reads which mark drawable the check button sets. play
 * builds the fragment's arguments by hand. accepts types, checks, reads the mark, then idles past
 * the feedback delay before returning. The rules covered are case matching, accents, and dropping
 * a leading "to " from English answers.
 */
package com.torvibex.container.pons_games.profitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.pons_games.PonsGamesActivity;
import com.torvibex.dictionary.LaunchApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The test's rules: which typed answers count, and the "to " of English answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfitestFragmentTest {
    /**
     * Host activity, built anew before each test from the main product's intent.
     */
    private PonsGamesActivity games;

    @Before
    public void setUp() {
        // an English-German product
        games = Robolectric.buildActivity(PonsGamesActivity.class,
                PonsGamesActivity.createIntent(LaunchApplication.getInstance(), LaunchApplication.getMainProduct())).setup().get();
    }

    /**
     * A test of one word.
     * @param wordAsked true: the word is asked and its translations are the answers; false: a
     * translation is asked and the word is the answer
     */
    private ProfitestFragment play(String word, boolean wordAsked, String... translations) {
        Bundle args = new Bundle();
        // Both questions and answers hold the word; waytranslations holds one Boolean per question
        // that chooses which side is asked. translates holds one list of translations per
        // question, here a single inner list.
        args.putStringArray("questions", new String[]{word});
        args.putStringArray("answers", new String[]{word});
        args.putSerializable("translates", new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList(translations)))));
        args.putSerializable("waytranslations", new ArrayList<>(Arrays.asList(wordAsked)));
        ProfitestFragment game = new ProfitestFragment();
        game.setArguments(args);
        // commitNow makes the view exist before the caller reads it; each call replaces the
        // previous fragment in the same container.
        games.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_pons_game, game).commitNow();
        return game;
    }

    /** Types the answer into the game and checks it. */
    private boolean accepts(ProfitestFragment game, String typed) {
        ((EditText) game.getView().findViewById(R.id.answer_text_field)).setText(typed);
        shadowOf((View) game.getView().findViewById(R.id.check_button)).checkedPerformClick();
        ImageView mark = (ImageView) game.getView().findViewById(R.id.imagewinstate);
        // Read right after the check, while its feedback is still shown.
        boolean right = shadowOf(mark.getBackground()).getCreatedFromResId() == R.drawable.alphabet_soup_correct_mark;
        // Lets the check's delayed step run before the next play replaces this fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return right;
    }

    @Test
    public void answersMatchIgnoringCaseUnlessTheyBeginWithACapital() {
        // The translation "Bank" begins with a capital, so only that exact case counts; "ufer" is
        // lowercase, so "UFER" is accepted.
        assertTrue(accepts(play("bank", true, "Bank", "ufer"), "Bank"));
        assertFalse(accepts(play("bank", true, "Bank", "ufer"), "bank"));
        assertTrue(accepts(play("bank", true, "Bank", "ufer"), "UFER"));
        // accents count
        assertFalse(accepts(play("bank", true, "Bank", "ufer"), "üfer"));
    }

    @Test
    public void anEnglishAnswerLosesItsLeadingToOnly() {
        // Only the leading "to " of the answer "to go to bed" is dropped: "go to bed" passes,
        // while also dropping the inner "to" fails.
        assertTrue(accepts(play("to go to bed", false, "ins Bett gehen"), "go to bed"));
        assertFalse(accepts(play("to go to bed", false, "ins Bett gehen"), "go bed"));
        // the solution shows the answer as it is checked
        ProfitestFragment game = play("to potato", false, "Kartoffel");
        shadowOf((View) game.getView().findViewById(R.id.solution_button)).checkedPerformClick();
        // The solution fills the field with the answer after the leading "to " is removed.
        assertEquals("potato", ((EditText) game.getView().findViewById(R.id.answer_text_field)).getText().toString());
        // asked the other way, the translations keep their "to "
        assertFalse(accepts(play("gehen", true, "to go"), "go"));
    }
}
