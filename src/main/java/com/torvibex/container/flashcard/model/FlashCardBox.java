/*
 * Models one word's group of cards, with quiz selection and answer counts, and tracks whether the
 * cards' ids or active flags changed since the last save. The constructor records a state string;
 * refresh compares the present one with it, and markSaved, called from FlashCardDeck.save, resets
 * it. create and createForArticle build new boxes from a word, taking text from the dictionary of
 * the current product, and newId supplies ids for both boxes and cards.
 */
package com.torvibex.container.flashcard.model;

import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.torvibex.container.flashcard.cards.CardKey;
import com.torvibex.dictionary.LaunchApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cards made for one word; a quiz takes cards only from selected boxes. Boxes are equal by
 * id.
 */
public class FlashCardBox implements Serializable {
    private final long id;
    private final List<FlashCard> cards;
    private boolean selected = true;
    private final CardKey key;
    /** Answers given in quizzes, right and wrong. */
    private int rightCount;
    private int wrongCount;
    /** The cards' quiz flags as last saved; see refresh. */
    private String savedState;
    private boolean modified;

    /**
     * Starts at 0 in each process, so after a restart uniqueness rests on the clock alone.
     */
    private static long lastId;

    public FlashCardBox(long id, CardKey key, List<FlashCard> cards) {
        this.id = id;
        // Copied into an ArrayList, so the box owns a mutable list even when given
        // Collections.singletonList, and merge can add to it.
        this.cards = new ArrayList<>(cards);
        this.key = key;
        // A new box starts out as not modified.
        savedState = cardsState();
    }

    /**
     * A new id: the time in ms, made unique within the process.
     */
    public static synchronized long newId() {
        // If two calls fall in the same millisecond, say 1000, they get 1000 and 1001; a third
        // call still at 1000 gets 1002, so ids run ahead of the clock when many are made at once.
        return lastId = Math.max(lastId + 1, System.currentTimeMillis());
    }

    /**
     * The box of a word: one card with the word on its front and its article on the back.
     */
    public static FlashCardBox create(WordItem item) {
        Dictionary dictionary = LaunchApplication.getInstance().getDictionaryManager()
                .getDictionary(LaunchApplication.getCurrentProduct());
        // Without a dictionary the card has a null back, which toJson leaves out of the stored
        // card.
        String article = dictionary != null ? dictionary.getArticle(item) : null;
        return new FlashCardBox(newId(), CardKey.from(item),
                Collections.singletonList(new FlashCard(newId(), item.getWord(), article)));
    }

    public long getId() {
        return id;
    }

    public CardKey getKey() {
        return key;
    }

    /**
     * The word, by which the deck sorts its boxes.
     */
    public String getSortKey() {
        return key.word;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    public int getRightCount() {
        return rightCount;
    }

    public int getWrongCount() {
        return wrongCount;
    }

    public void setCounts(int right, int wrong) {
        rightCount = right;
        wrongCount = wrong;
    }

    /**
     * Counts an answer to one of the box's cards.
     */
    public void addAnswer(boolean right) {
        if (right) {
            rightCount++;
        } else {
            wrongCount++;
        }
    }

    /**
     * The score the brand may sort by: right answers less wrong ones.
     */
    public int getScore() {
        // For example, 3 right and 5 wrong give -2.
        return rightCount - wrongCount;
    }

    private String cardsState() {
        StringBuilder state = new StringBuilder();
        for (FlashCard card : cards) {
            // For example, card 5 active and card 7 inactive give "5+7-"; the text changes when
            // cards are added, removed, reordered or switched.
            state.append(card.getId()).append(card.isActive() ? '+' : '-');
        }
        return state.toString();
    }

    /**
     * Compares the cards and their quiz flags with those last saved; isModified tells the result.
     */
    public void refresh() {
        // Counts are not part of the state, so answers alone never make a box modified.
        modified = !cardsState().equals(savedState);
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * The box as it is now counts as saved.
     */
    public void markSaved() {
        // The modified flag is cleared here even when the deck found nothing to write.
        savedState = cardsState();
        modified = false;
    }

    public List<FlashCard> getCards() {
        return cards;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FlashCardBox && ((FlashCardBox) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /** How an article's word is made into cards: one card, or a card for each part the user picks (FCAddingCardsActivity). */
    public enum FlashcardMode {
        ONE_CARD_FOR_ARTICLE, MANY_CARDS_FOR_ARTICLE
    }

    /**
     * The box of an article's word, whose cards the user picks on the adding screen: one card a
     * translation, with the word on its front.
     * @param listType the kind of list the article is from
     */
    public static FlashCardBox createForArticle(WordItem item, com.evrivo.wrappers.engine.JNIEngine.eWordListType listType) {
        Dictionary dictionary = LaunchApplication.getInstance().getDictionaryManager()
                .getDictionary(LaunchApplication.getCurrentProduct());
        List<FlashCard> cards = new ArrayList<>();
        // With no dictionary the box has no cards, and FlashCardDeck.addBox does not take a box
        // without cards.
        if (dictionary != null) {
            for (String translation : dictionary.getTranslations(item)) {
                cards.add(new FlashCard(newId(), item.getWord(), translation));
            }
        }
        return new FlashCardBox(newId(), CardKey.from(item), cards);
    }

    /** A box is active while one of its cards is. */
    public boolean isActive() {
        // An empty box is never active.
        for (FlashCard card : cards) {
            if (card.isActive()) {
                return true;
            }
        }
        return false;
    }

    public void setActive(boolean active) {
        for (FlashCard card : cards) {
            card.setActive(active);
        }
    }

    /** Adds the other box's cards whose backs this box has none of. */
    public void merge(FlashCardBox other) {
        for (FlashCard card : other.cards) {
            boolean known = false;
            for (FlashCard own : cards) {
                // String.valueOf makes two null backs count as the same text.
                known |= String.valueOf(own.getBack()).equals(String.valueOf(card.getBack()));
            }
            if (!known) {
                // The card object itself is shared, not copied, and keeps its id; because it joins
                // cards at once, a later card of other with the same back is skipped too.
                cards.add(card);
            }
        }
    }
}
