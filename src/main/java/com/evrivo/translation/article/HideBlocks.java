/*
 * Names the two states, open or closed, that an article's tap-to-open blocks start in.
 */
package com.evrivo.translation.article;

/**
 * The blocks of an article that open on a tap (class "hideblock").
 */
public class HideBlocks {
    /** How they start when an article opens. */
    public enum Mode {
        Open, Close
    }
}
