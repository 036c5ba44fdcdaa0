/*
 * Remembers what a swipe on an article moves through: whether it is a search result and that
 * result's words in order, plus the pending and highlighted flags. The copy constructor copies the
 * flags and adds the words to a new list, so a copy's word list can change without touching the
 * original's.
 */
package com.evrivo.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Which words a swipe on an article moves through: those of a search result (its words), or the
 * list the item is in.
 */
public class SwipeState implements Serializable {
    private boolean searchResult;
    /** The search result's article is still to be shown. */
    private boolean pending;
    /** The searched text is marked in the article. */
    private boolean highlighted;
    private final ArrayList<String> words = new ArrayList<String>();

    public SwipeState() {
    }

    /**
     * The words are copied into this object's own list; the strings themselves are shared, which
     * is harmless since strings cannot change.
     */
    public SwipeState(SwipeState state) {
        searchResult = state.searchResult;
        pending = state.pending;
        highlighted = state.highlighted;
        words.addAll(state.words);
    }

    public boolean isSearchResult() {
        return searchResult;
    }

    public void setSearchResult(boolean searchResult) {
        this.searchResult = searchResult;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /** The words of the search result, in its order. */
    public List<String> getWords() {
        // The live list is returned, with no setter; callers fill or clear it in place.
        return words;
    }
}
