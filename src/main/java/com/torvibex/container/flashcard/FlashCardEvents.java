package com.torvibex.container.flashcard;

/**
 * Broadcasts about the flashcards.
 */
public class FlashCardEvents {
    /** The deck was saved with changes: screens showing its cards reload them. */
    public static final String ACTION_DECK_CHANGED = "com.torvibex.container.flashcard.DECK_CHANGED";
}
