/*
 * Captures a session's card list and cursor for serialization and clears each card's listeners;
 * the list is the session's own, not a copy.
 */
package com.torvibex.container.flashcard.quiz;

import java.io.Serializable;
import java.util.List;

public class QuizSnapshot implements Serializable {
    private final List<QuizCard> cards;
    private final int position;

    QuizSnapshot(QuizSession quizSession) {
        this.cards = quizSession.cards;
        this.position = quizSession.position;
        for (QuizCard card : cards) {
            card.clearListeners();
        }
    }

    public List<QuizCard> getCards() {
        return cards;
    }

    public int getPosition() {
        return position;
    }
}
