/*
 * Wraps one flash card of one box for a quiz run, tracking which side is shown, how far its HTML
 * has loaded and the user's answer. HTML arrives through setFrontHtml and then setBackHtml, and
 * each call moves loadState forward. requestFrontHtml and requestBackHtml either hand over loaded
 * HTML at once or park a listener that the matching setter calls later, all under the instance
 * lock. reset clears quiz progress but keeps the loaded HTML, and copyFrom carries progress over
 * from a saved copy. Equality rests on box and card alone, so a restored copy matches a freshly
 * built one.
 */
package com.torvibex.container.flashcard.quiz;

import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.container.flashcard.model.FlashCardBox;

import java.io.Serializable;
import java.util.EnumSet;

public class QuizCard implements Serializable {
    public enum Side {
        FRONT, BACK
    }

    public enum CardState {
        WAIT_FOR_SHOW, SHOWING_FRONT_SIDE, SHOWING_BACK_SIDE, COMPLETE
    }

    public enum LoadState {
        WAIT_FOR_LOADING_HTML, LOADING_FRONT_SIDE_HTML, LOADING_BACK_SIDE_HTML, COMPLETE
    }

    private final FlashCard card;

    private final FlashCardBox box;

    private CardState state;
    private LoadState loadState;
    private CardItemListener frontListener;
    private CardItemListener backListener;
    private String frontHtml;
    private String backHtml;
    private Boolean answer;

    /**
     * Volatile, so a value written on one thread is seen by readers on another without taking the
     * lock that the HTML methods use.
     */
    private volatile String sourceText;

    public QuizCard(FlashCard card, FlashCardBox box) {
        this.card = card;
        this.box = box;
        state = CardState.WAIT_FOR_SHOW;
        loadState = LoadState.WAIT_FOR_LOADING_HTML;
    }

    /**
     * Keeps frontHtml, backHtml and loadState, so a reset card does not have to load its HTML
     * again.
     */
    public void reset() {
        state = CardState.WAIT_FOR_SHOW;
        answer = null;
    }

    public void setState(CardState state) {
        this.state = state;
    }

    /**
     * Copies progress and loaded HTML but not the listeners or sourceText; card and box stay this
     * object's own.
     */
    public void copyFrom(QuizCard saved) {
        this.state = saved.getState();
        this.loadState = saved.getLoadState();
        this.frontHtml = saved.frontHtml;
        this.backHtml = saved.backHtml;
        this.answer = saved.answer;
    }

    public void setAnswer(Boolean answer) {
        this.answer = answer;
    }

    public void setSourceText(String s) {
        this.sourceText = s;
    }

    /**
     * Front HTML is ready once setFrontHtml has moved loadState on. The listener gets true when
     * served at once and false when served later. The method returns the same flag. Synchronized
     * with setFrontHtml, as the back side is.
     */
    public synchronized boolean requestFrontHtml(CardItemListener listener) {
        boolean isUpdated;
        // Only one listener waits per side: a second request before the HTML arrives replaces the
        // first, which is then never called.
        if (EnumSet.of(LoadState.LOADING_BACK_SIDE_HTML, LoadState.COMPLETE).contains(getLoadState())) {
            listener.onHtmlResult(frontHtml, Side.FRONT, this, isUpdated = true);
        } else {
            //html is not ready, the listener gets it when it is loaded
            frontListener = listener;
            isUpdated = false;
        }
        return isUpdated;
    }

    public FlashCard getCard() {
        return card;
    }

    /**
     * Stores the front HTML and marks the front side ready, then calls any waiting listener once
     * with false and drops it. Called after setBackHtml, it would move loadState back from
     * COMPLETE.
     */
    public synchronized void setFrontHtml(String frontHtml) {
        this.frontHtml = frontHtml;
        loadState = LoadState.LOADING_BACK_SIDE_HTML;
        if (frontListener != null) {
            frontListener.onHtmlResult(this.frontHtml, Side.FRONT, this, false);
            frontListener = null;
        }
    }

    public synchronized boolean requestBackHtml(CardItemListener listener) {
        boolean isUpdated;
        // Only COMPLETE counts as ready here, and only setBackHtml sets it.
        if (getLoadState().equals(LoadState.COMPLETE)) {
            listener.onHtmlResult(backHtml, Side.BACK, this, isUpdated = true);
        } else {
            backListener = listener;
            isUpdated = false;
        }
        return isUpdated;
    }

    public FlashCardBox getBox() {
        return box;
    }

    /**
     * Setting COMPLETE also makes requestFrontHtml serve frontHtml at once, so the front side is
     * expected to be set first; otherwise the front listener gets null.
     */
    public synchronized void setBackHtml(String backHtml) {
        this.backHtml = backHtml;
        loadState = LoadState.COMPLETE;
        if (backListener != null) {
            backListener.onHtmlResult(this.backHtml, Side.BACK, this, false);
            backListener = null;
        }
    }

    /**
     * Compares by identity. If one listener waits on both sides, only the front one is dropped per
     * call.
     */
    public synchronized void removeListener(CardItemListener listener) {
        if (frontListener == listener) {
            frontListener = null;
        } else if (backListener == listener) {
            backListener = null;
        }
    }

    public String getSourceText() {
        return sourceText;
    }

    public Boolean getAnswer() {
        return answer;
    }

    @Override
    public boolean equals(Object o) {
        // Two quiz cards are equal when they have the same box and the same card, whatever their
        // state, answer or HTML; mergeProgress relies on this through indexOf.
        boolean equals = this == o;
        if (!equals) {
            equals = o instanceof QuizCard;
            if (equals) {
                QuizCard other = (QuizCard) o;
                equals = this.box.equals(other.box) && this.card.equals(other.card);
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, combined as the card hash times 31 plus the box
        // hash.
        int result = card.hashCode();
        result = 31 * result + box.hashCode();
        return result;
    }

    public void clearListeners() {
        frontListener = backListener = null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The bracketed number is hashCode, so equal cards print the same one.
        builder.append(this.getClass().getCanonicalName()).append("[").append(hashCode()).append("]").append("{");
        builder.append(", mAnswer : ").append(getAnswer());
        builder.append(", mState : ").append(getState());
        builder.append(", mStateHtmlLoading : ").append(getLoadState());
        builder.append(", mFrontSideHtmlListener : ").append(frontListener);
        builder.append(", mBackSideHtmlListener : ").append(backListener);
        builder.append("}");
        return builder.toString();
    }

    public CardState getState() {
        return state;
    }

    public LoadState getLoadState() {
        return loadState;
    }
}
