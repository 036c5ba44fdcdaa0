/*
 * Holds the ordered list of quiz cards and a cursor into it. A new session draws up to 20 random
 * active cards from the selected boxes, switching boxes between draws. A session rebuilt from a
 * QuizSnapshot keeps only the snapshot's cards that are still active in a selected box, in the
 * snapshot's order and with their saved progress. next, hasNext and current walk the list,
 * removeCard deletes a card from both the session and its box, and the statistics methods fill an
 * HTML template from the answers.
 */
package com.torvibex.container.flashcard.quiz;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Container for all cards that should be shown in quiz.
 */
public class QuizSession {
    Set<FlashCardBox> boxes;

    /**
     * Shares the other session's box set and card list rather than copying them, clears each
     * card's state and answer, and starts again from the first card.
     */
    public QuizSession(QuizSession copyFrom) {
        this.boxes = copyFrom.boxes;
        this.cards = copyFrom.cards;
        for (QuizCard card : cards) {
            card.reset();
        }
        this.position = 0;
    }

    // Cards in session
    List<QuizCard> cards;

    // Index of next element of cards for showing
    int position;

    public QuizSession(QuizSnapshot snapshot, Set<FlashCardBox> boxes) {
        this.boxes = boxes;
        // Builds fresh QuizCards from the boxes as they are now, so mergeProgress drops cards that
        // are no longer active or whose box is no longer selected.
        this.cards = collectCardsFromBoxes(boxes);
        this.position = snapshot.getPosition();
        mergeProgress(snapshot.getCards());
    }

    public QuizSession(Set<FlashCardBox> boxes) {
        this.boxes = boxes;
        // At most 20 cards, fewer if the selected boxes hold fewer active cards.
        this.cards = pickRandomCards(this.boxes, 20);
        this.position = 0;
    }

    /**
     * Takes only active cards; each one gets a new QuizCard tied to this box.
     */
    private List<QuizCard> collectCardsOf(FlashCardBox box) {
        List<QuizCard> boxCards = new ArrayList<QuizCard>();

        for (FlashCard card : box.getCards()) {
            if (card.isActive()) {
                boxCards.add(new QuizCard(card, box));
            }
        }
        return boxCards;
    }


    private List<QuizCard> collectCardsFromBoxes(Set<FlashCardBox> boxes) {
        List<QuizCard> cards = new ArrayList<QuizCard>();

        for (FlashCardBox box : boxes) {
            if (box.isSelected()) {
                cards.addAll(collectCardsOf(box));
            }
        }

        return cards;
    }

    // Takes random cards, switching to another box after each card,
    // until the session has limit cards or all boxes are exhausted.
    private List<QuizCard> pickRandomCards(Set<FlashCardBox> boxes, final int limit) {
        List<QuizCard> session = new ArrayList<QuizCard>();

        List<List<QuizCard>> groups = new ArrayList<List<QuizCard>>();

        for (FlashCardBox box : boxes) {
            if (box.isSelected()) {
                groups.add(collectCardsOf(box));
            }
        }

        if (!groups.isEmpty()) {
            Random rand = new Random();

            int previous = rand.nextInt(groups.size());

            // Example: box A with three cards and box B with one give A, B, A. The next draw must
            // pick B, finds it empty and removes it, and then the last A card follows, four cards
            // in all.
            while (!groups.isEmpty() && session.size() < limit) {
                int current = previous;
                // With more than one group, this redraws until the index differs from the last box
                // used; with one group left, that group is taken directly.
                while (current == previous && groups.size() > 1) {
                    current = rand.nextInt(groups.size());
                }

                List<QuizCard> group = groups.get(current);
                // A box is only found empty when it is drawn. It is then removed and previous is
                // reset to 0, so the next draw avoids index 0 while more than one box remains.
                if (group.isEmpty()) {
                    groups.remove(current);
                    previous = 0;
                } else {
                    QuizCard quizCard = group.remove(rand.nextInt(group.size()));
                    session.add(quizCard);
                    previous = current;
                }
            }
        }

        return session;
    }


    /**
     * For each saved card, indexOf finds the fresh card with the same box and card, and the fresh
     * card takes over the saved progress. Saved cards with no match, and fresh cards the snapshot
     * lacks, are left out.
     */
    private void mergeProgress(List<QuizCard> cards) {
        List<QuizCard> keptCards = new ArrayList<QuizCard>();
        for (QuizCard card : cards) {
            int index = this.cards.indexOf(card);
            if (index >= 0) {
                QuizCard knownCard = this.cards.get(index);
                knownCard.copyFrom(card);
                keptCards.add(knownCard);
            }
        }
        this.cards = keptCards;
    }

    public QuizSnapshot snapshot() {
        return new QuizSnapshot(this);
    }

    public String buildStatisticsHtml(int cardsCount, int rightCount) {
        String template;
        // Example: 5 cards with 2 right gives 3 wrong, which is more than 2, so the empty-quiz
        // template is used; 4 cards with 2 right uses the normal template.
        if (cardsCount == 0 || cardsCount - rightCount > rightCount) {
            template = LaunchApplication.getInstance().getResources().getString(R.string.flashcard_quiz_statistic_html_empty_quiz);
        } else {
            template = LaunchApplication.getInstance().getResources().getString(R.string.flashcard_quiz_statistic_html);
        }

        return template.replace("%RIGHT_ANSWER_COUNT%", String.valueOf(rightCount)).replace("%WRONG_ANSWER_COUNT%", String.valueOf(cardsCount - rightCount));
    }

    /**
     * Deactivates the card and removes it from both the session and its box. When the removed card
     * is the current one, later cards shift left by one, and decrementing position keeps next
     * pointing at the card that followed.
     */
    public void removeCard(QuizCard card) {
        FlashCard cardAtDeck = card.getCard();
        cardAtDeck.setActive(false);
        --position;
        cards.remove(card);
        card.getBox().getCards().remove(cardAtDeck);
    }

    public boolean hasNext() {
        return position < cards.size();
    }

    public QuizCard next() {
        return cards.get(position++);
    }

    public QuizCard current() {
        // Returns the card last handed out by next. Before any call to next it falls back to the
        // first card, and it returns null when the list is empty.
        return cards.isEmpty() ? null : cards.get(position - 1 < 0 ? 0 : position - 1);
    }

    public String getStatisticsHtml() {
        int cardsCount = cards.size();
        int rightCount = 0;
        for (QuizCard card : cards) {
            rightCount += card.getAnswer() ? 1 : 0;
        }
        return buildStatisticsHtml(cardsCount, rightCount);
    }

    public List<QuizCard> getCards() {
        return this.cards;
    }
}
