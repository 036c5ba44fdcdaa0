/*
 * Holds one card's id, its front and back text, and its quiz flag; only the flag can change after
 * construction, and back may be null.
 */
package com.torvibex.container.flashcard.model;

import java.io.Serializable;

/**
 * One card of a box; only an active card is asked in a quiz. Cards are equal by id, so a card
 * restored from a saved quiz matches the live one.
 */
public class FlashCard implements Serializable {
    private final long id;
    private boolean active = true;
    private String front;
    private String back;

    /**
     * @param front what the quiz asks, e.g. the word
     * @param back the answer, e.g. its translation
     */
    public FlashCard(long id, String front, String back) {
        this.id = id;
        this.front = front;
        this.back = back;
    }

    public long getId() {
        return id;
    }

    public String getFront() {
        return front;
    }

    public String getBack() {
        return back;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so two cards with different text but the same id are equal.
        return o instanceof FlashCard && ((FlashCard) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the long id into an int the way Long.hashCode does, consistent with equals.
        return (int) (id ^ (id >>> 32));
    }
}
