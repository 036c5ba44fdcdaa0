/*
 * Carries one word or entry of a dictionary between screens: its text, dictionary, list and index,
 * what its article needs (sound, forms, blocks, pronunciation links, list info), and view state
 * (flags, swipe state, highlight, expanded, validity). The package-private fields are set directly
 * from within the package and have only getters. Setters of the core fields return this, so calls
 * chain as NotesAdapter does. An index of -1 marks a bare word that stands for all its entries.
 */
package com.evrivo.core;

import java.io.Serializable;

/**
 * A word of a dictionary list. It travels in intents and dialog arguments, so it is Serializable.
 */
public class WordItem implements Serializable {
    private String word;
    /**
     * The word's other written form, e.g. the transcription of a Chinese headword; null if none.
     */
    private String altWord;
    private int dictionaryId;
    /**
     * Indexes the arrays of dictionaryInfo, so it must be a valid list id whenever isSpecial or
     * getLanguageParam is called.
     */
    private int listId;
    /** The entry's position in its list; -1 for none. */
    private int index = -1;
    /** The entry comes from a dictionary that shows only its demo (see LicenseManager). */
    private boolean demo;
    /**
     * True by default, so an item is recorded in the history unless a caller turns this off.
     */
    private boolean saveToHistory = true;
    /** A help article (of a help list). */
    public boolean helpItem;
    /** An article the app shows for its own purpose (e.g. a settings sample), not one the user looked up. */
    public boolean serviceItem;
    /** The entry's place among the entries of all lists (Dictionary.toGlobalIndex). */
    int globalIndex = -1;
    /** The entry's sound in the base, null if it has none. */
    String sound;
    /** The base holds the forms of the word (Dictionary.getForms). */
    boolean morphology;
    /** The article has hidden blocks or switch blocks. */
    boolean hideBlocks;
    boolean switchBlocks;
    /** The entries of the word's practical pronunciation. */
    java.util.ArrayList<Dictionary.Link> pronunciationLinks = new java.util.ArrayList<Dictionary.Link>();
    /**
     * Null until set; while null, isSpecial is false and getLanguageParam throws
     * NullPointerException.
     */
    DictionaryInfo dictionaryInfo;
    private ItemFlags flags = new ItemFlags();
    /** Not a search result at first: a swipe moves through the item's list. */
    private SwipeState swipeState = new SwipeState();
    /** The text to mark in the article, e.g. the one searched for; null for none. */
    private String highlight;
    /** The article shown for the item still holds (e.g. no hidden block setting changed since). */
    private boolean valid = true;
    /** The user opened the article's hidden blocks. */
    private boolean expanded;

    public WordItem() {
    }

    /**
     * Sets the five core fields; the rest keep their defaults: saveToHistory true, globalIndex -1,
     * fresh flags and a fresh swipe state.
     */
    WordItem(String word, int dictionaryId, int listId, int index, boolean demo) {
        this.word = word;
        this.dictionaryId = dictionaryId;
        this.listId = listId;
        this.index = index;
        this.demo = demo;
    }

    public String getWord() {
        return word;
    }

    /**
     * Returns this so calls chain; e.g. new WordItem().setWord(w).setDictionaryId(id) leaves index
     * at -1, which makes a group.
     */
    public WordItem setWord(String word) {
        this.word = word;
        return this;
    }

    public int getDictionaryId() {
        return dictionaryId;
    }

    public WordItem setDictionaryId(int dictionaryId) {
        this.dictionaryId = dictionaryId;
        return this;
    }

    public int getListId() {
        return listId;
    }

    public WordItem setListId(int listId) {
        this.listId = listId;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public WordItem setIndex(int index) {
        this.index = index;
        return this;
    }

    public boolean isDemo() {
        return demo;
    }

    public boolean isSaveToHistory() {
        return saveToHistory;
    }

    public void setSaveToHistory(boolean saveToHistory) {
        this.saveToHistory = saveToHistory;
    }

    public WordItem copy() {
        // The flags are copied through ItemFlags's copy constructor, so setLinked on the copy
        // leaves the original alone. The swipe state and the pronunciation links are the same
        // objects in both items, so a change made through either shows in both. valid and expanded
        // start again at true and false, and helpItem and serviceItem start false.
        WordItem copy = new WordItem(word, dictionaryId, listId, index, demo);
        copy.altWord = altWord;
        copy.saveToHistory = saveToHistory;
        copy.globalIndex = globalIndex;
        copy.sound = sound;
        copy.morphology = morphology;
        copy.hideBlocks = hideBlocks;
        copy.switchBlocks = switchBlocks;
        copy.pronunciationLinks = pronunciationLinks;
        copy.dictionaryInfo = dictionaryInfo;
        copy.flags = new ItemFlags(flags);
        copy.swipeState = swipeState;
        copy.highlight = highlight;
        return copy;
    }

    public String getAltWord() {
        return altWord;
    }

    public void setAltWord(String altWord) {
        this.altWord = altWord;
    }

    /** An entry of a list, whose article can be shown (not a bare word). */
    public boolean isArticle() {
        // Same test as isResolved: index 0 or more gives true, -1 gives false.
        return index >= 0;
    }

    /** The item names one entry. */
    public boolean isResolved() {
        return index >= 0;
    }

    /** A bare word that stands for all its entries. */
    public boolean isGroup() {
        // An item with index -1 and a null word, such as a fresh new WordItem(), is neither
        // resolved nor a group.
        return index < 0 && word != null;
    }

    /** An entry of a list other than the dictionary's words (e.g. interactive info). */
    public boolean isSpecial() {
        // Compares the list's type from dictionaryInfo with DICTIONARY; with no info the item
        // counts as not special.
        return dictionaryInfo != null && dictionaryInfo.getListType(listId) != com.evrivo.wrappers.engine.JNIEngine.eWordListType.DICTIONARY;
    }

    public int getGlobalIndex() {
        return globalIndex;
    }

    public boolean hasSound() {
        return sound != null;
    }

    /** @return the entry's index when it has a sound, else -1 */
    public int getSoundIndex() {
        // E.g. index 12 with a sound gives 12, while index 12 without a sound gives -1.
        return sound != null ? index : -1;
    }

    /** The path of the entry's sound in the app's assets; null if it has none. */
    public String getSound() {
        return sound;
    }

    public boolean hasMorphology() {
        return morphology;
    }

    public boolean hasHideBlocks() {
        return hideBlocks;
    }

    public boolean hasSwitchBlocks() {
        return switchBlocks;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public java.util.List<Dictionary.Link> getPronunciationLinks() {
        return pronunciationLinks;
    }

    public DictionaryInfo getDictionaryInfo() {
        return dictionaryInfo;
    }

    /** The language of the item's list, as links name it ("dict:/id?lang=..."). */
    public String getLanguageParam() {
        // Needs dictionaryInfo to be set and listId to be in range, or it throws.
        return dictionaryInfo.getList(listId).getLanguageCode();
    }

    public ItemFlags getFlags() {
        return flags;
    }

    public void setFlags(ItemFlags flags) {
        // The given object is kept, not copied, so the caller and the item share it.
        this.flags = flags;
    }

    /** What travels with the item when it is opened again: its flags. */
    public ItemFlags getExtra() {
        // The same object as getFlags, so changing it changes the item's flags.
        return flags;
    }

    public SwipeState getSwipeState() {
        return swipeState;
    }

    public void setSwipeState(SwipeState swipeState) {
        this.swipeState = swipeState;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    /** The text the item was looked up with: the highlighted text, else the word. */
    public String getQuery() {
        // E.g. word "run" with highlight "running" gives "running"; with no highlight it gives
        // "run".
        return highlight != null ? highlight : word;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
