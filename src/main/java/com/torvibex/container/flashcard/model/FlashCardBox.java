package com.torvibex.container.flashcard.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The cards made for one word; a quiz takes cards only from selected boxes. Boxes are equal by
 * id.
 */
public class FlashCardBox implements Serializable {
    private final long id;
    private final List<FlashCard> cards;
    private boolean selected = true;

    public FlashCardBox(long id, List<FlashCard> cards) {
        this.id = id;
        this.cards = new ArrayList<>(cards);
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
}
