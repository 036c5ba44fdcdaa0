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

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getAltWord() {
        return altWord;
    }

    public void setAltWord(String altWord) {
        this.altWord = altWord;
    }
}
