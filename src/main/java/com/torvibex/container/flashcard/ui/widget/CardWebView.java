/*
 * Builds each card's front and back HTML and loads pages into the wrapped WebView. The builders
 * are static, so CardAdapter also uses backHtml for its plain-text cells.
 */
package com.torvibex.container.flashcard.ui.widget;

import android.text.TextUtils;
import android.webkit.WebView;

import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.container.flashcard.quiz.QuizCard;

import java.util.List;

/**
 * Makes the HTML of flashcards and shows it in a WebView. The front is the word, the back its
 * article.
 */
public class CardWebView {
    private final WebView webView;

    public CardWebView(WebView webView) {
        this.webView = webView;
    }

    public static String frontHtml(FlashCard card) {
        // The front is escaped so that it shows as text. The back below is used as given, because
        // it is already HTML.
        return "<html><body><h1 style=\"text-align:center\">" + TextUtils.htmlEncode(String.valueOf(card.getFront()))
                + "</h1></body></html>";
    }

    public static String backHtml(FlashCard card) {
        // A card with no back shows its front page on both sides.
        return card.getBack() != null ? card.getBack() : frontHtml(card);
    }

    /**
     * Gives every card the HTML of its two sides; the cards' waiting listeners get it.
     */
    public void load(List<QuizCard> cards) {
        for (QuizCard card : cards) {
            // Cards that are already COMPLETE keep their HTML.
            if (card.getLoadState() != QuizCard.LoadState.COMPLETE) {
                card.setFrontHtml(frontHtml(card.getCard()));
                card.setBackHtml(backHtml(card.getCard()));
            }
        }
    }

    /**
     * Shows the HTML of a card.
     * @param onShown run once the page is given to the view; may be null
     */
    public void showCard(String html, QuizCard card, long cardId, int position, Runnable onShown) {
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        // onShown runs right after the page is handed to the view, not after the WebView has drawn
        // it.
        if (onShown != null) {
            onShown.run();
        }
    }

    public void clear() {
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
    }
}
