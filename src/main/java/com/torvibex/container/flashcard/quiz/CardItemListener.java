package com.torvibex.container.flashcard.quiz;

/**
 * Waits for the HTML of one side of a quiz card.
 */
public interface CardItemListener {
    /**
     * immediate is true when the HTML was ready at the request, false when it came later.
     */
    void onHtmlResult(String html, QuizCard.Side side, QuizCard card, boolean immediate);
}
