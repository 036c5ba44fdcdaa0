/*
 * Runs a quiz over a copy of the deck's boxes through a QuizSession, showing one card at a time in
 * a web view and moving each card from front to back to complete. Presses come through onClick,
 * are posted, and are handled by id; they drive showSide, answer, next or restart, each of which
 * updates the panel and the bullets. The session is saved as a snapshot in the instance state and
 * rebuilt against the deck's boxes in onCreate, so onCreateView can resume the current card.
 * Answers are counted on the boxes and written by the deck save in finishQuiz.
 */
package com.torvibex.container.flashcard.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.flashcard.FlashCardDeck;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.container.flashcard.quiz.CardItemListener;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.quiz.QuizSession;
import com.torvibex.container.flashcard.quiz.QuizSnapshot;
import com.torvibex.container.flashcard.ui.widget.CardWebView;
import com.torvibex.dictionary.LaunchApplication;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The quiz: the cards of the chosen words one by one, front first; the user shows the answer and
 * says whether he knew it. The result comes at the end, and each word keeps its answers. A quiz
 * broken off (the screen re-created) goes on where it was.
 */
public class FCQuizFragment extends Fragment implements View.OnClickListener {

    public enum QuizState {
        NOT_STARTED, IN_PROGRESS, FINISHED
    }

    private static final String QUIZ_SNAPSHOT = "QUIZ_SNAPSHOT";

    private QuizSession session;
    private QuizState state = QuizState.NOT_STARTED;
    private QuizCard current;
    private QuizPanel quizPanel;
    private QuizBulletsController bullets;
    private CardWebView cardWebView;

    private final CardItemListener showListener = new CardItemListener() {
        @Override
        public void onHtmlResult(String html, QuizCard.Side side, QuizCard card, boolean immediate) {
            // Shows whichever side arrived and passes the card's index in the session list;
            // indexOf gives -1 if the card is no longer in it.
            cardWebView.showCard(html, card, card.getCard().getId(), session.getCards().indexOf(card), null);
        }
    };

    public QuizState getState() {
        return state;
    }

    private static FlashCardDeck deck() {
        return LaunchApplication.getInstance().getServices().getFlashCardDeck();
    }

    private static Set<FlashCardBox> boxes() {
        // QuizSession gets a copy of the deck's set, never the deck's own set object.
        return new LinkedHashSet<FlashCardBox>(deck().getCards());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QuizSnapshot snapshot = savedInstanceState != null ? (QuizSnapshot) savedInstanceState.getSerializable(QUIZ_SNAPSHOT) : null;
        // A snapshot is rebuilt against the present boxes; without one a new quiz starts.
        session = snapshot != null ? new QuizSession(snapshot, boxes()) : new QuizSession(boxes());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mflashcard_quiz_view, container, false);
        cardWebView = new CardWebView((WebView) view.findViewById(R.id.quiz_card_web_view));
        cardWebView.load(session.getCards());
        quizPanel = new QuizPanel(this, view);
        bullets = new QuizBulletsController(view, session);
        // A restored quiz shows the card it stopped at, on the side it stopped at.
        QuizCard card = session.current();
        // WAIT_FOR_SHOW or COMPLETE means the card is not on screen yet or is done, so the quiz
        // moves on with next instead.
        if (card != null && card.getState() != QuizCard.CardState.WAIT_FOR_SHOW && card.getState() != QuizCard.CardState.COMPLETE) {
            current = card;
            showSide(card.getState());
        } else {
            next();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored every time, so a re-created fragment can hand it back to QuizSession in onCreate.
        outState.putSerializable(QUIZ_SNAPSHOT, session.snapshot());
    }

    private void next() {
        if (session.hasNext()) {
            current = session.next();
            showSide(QuizCard.CardState.SHOWING_FRONT_SIDE);
        } else {
            finishQuiz();
        }
    }

    private void showSide(QuizCard.CardState side) {
        state = QuizState.IN_PROGRESS;
        current.setState(side);
        if (side == QuizCard.CardState.SHOWING_FRONT_SIDE) {
            current.requestFrontHtml(showListener);
        } else {
            current.requestBackHtml(showListener);
        }
        quizPanel.showState(side);
        bullets.updateBullets(null);
    }

    private void finishQuiz() {
        state = QuizState.FINISHED;
        current = null;
        // Saving here writes the right and wrong counts that answer added; they change the JSON
        // even when no card flag changed.
        deck().save();
        // The statistics page goes through the same web view, with no card, id -1 and index -1.
        cardWebView.showCard(session.getStatisticsHtml(), null, -1, -1, null);
        quizPanel.showState(QuizCard.CardState.COMPLETE);
        bullets.updateBullets(null);
    }

    private void answer(boolean right) {
        current.setAnswer(right);
        current.setState(QuizCard.CardState.COMPLETE);
        // This count stays in memory only, until finishQuiz saves the deck.
        current.getBox().addAnswer(right);
        next();
    }

    private void restart(QuizSession newSession) {
        session = newSession;
        // The new session's cards are loaded into the web view, and new bullets are built for it,
        // before next shows its first card.
        cardWebView.load(session.getCards());
        bullets = new QuizBulletsController(getView(), session);
        next();
    }

    /**
     * QuizPanel disables every button once this returns; the press is handled after that, so the
     * next state it shows enables them again.
     */
    @Override
    public void onClick(final View v) {
        v.post(new Runnable() {
            @Override
            public void run() {
                handle(v.getId());
            }
        });
    }

    private void handle(int id) {
        switch (id) {
            case R.id.btn_show_answer:
                showSide(QuizCard.CardState.SHOWING_BACK_SIDE);
                break;
            case R.id.btn_remove_card:
                // The empty-box check below runs after removeCard, so it sees the box as
                // removeCard left it.
                session.removeCard(current);
                // A word whose last card goes leaves the deck, as on its card screen.
                if (current.getBox().getCards().isEmpty()) {
                    deck().deleteBox(current.getBox().getId());
                }
                // Saved after the delete, so the removed box is gone from the stored file as well.
                deck().save();
                bullets.reset();
                next();
                // The host that lists the cards beside the quiz (tablets) is told the deck is empty.
                if (deck().getCards().isEmpty() && getActivity() instanceof FCSettingsFragment.SettingsCallbacks) {
                    ((FCSettingsFragment.SettingsCallbacks) getActivity()).onCardsEmpty();
                }
                break;
            case R.id.btn_positive_quiz:
                answer(true);
                break;
            case R.id.btn_negative_quiz:
                answer(false);
                break;
            case R.id.btn_restart_quiz:
                // new QuizSession(session) builds a session from the present one, while the
                // new-quiz case below builds one from a fresh copy of the deck's boxes.
                restart(new QuizSession(session));
                break;
            case R.id.btn_new_quiz:
                restart(new QuizSession(boxes()));
                break;
        }
    }
}
