/*
 * Holds one process-wide list of quiz cards, created on the first getInstance; setCards keeps the
 * caller's list object itself, and release swaps in the immutable empty list so the old one is no
 * longer referenced.
 */
package com.torvibex.container.flashcard;

import com.torvibex.container.flashcard.quiz.QuizCard;

import java.util.Collections;
import java.util.List;

/**
 * The cards the card grid shows now: the same list the grid's adapter holds.
 */
public class FlashCardSession {
    private static FlashCardSession instance;
    private List<QuizCard> cards = Collections.emptyList();

    public static synchronized FlashCardSession getInstance() {
        if (instance == null) {
            instance = new FlashCardSession();
        }
        return instance;
    }

    public void setCards(List<QuizCard> cards) {
        this.cards = cards;
    }

    public void release() {
        cards = Collections.emptyList();
    }
}
