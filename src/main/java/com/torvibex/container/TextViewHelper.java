/*
 * Static helper, with no state, that sets a given typeface on a text view.
 */
package com.torvibex.container;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Gives text views the brand's look.
 */
public class TextViewHelper {
    public static class Fonts {
        /** @param typeface null keeps the view's font */
        public static void apply(TextView view, Typeface typeface) {
            if (typeface != null) {
                view.setTypeface(typeface);
            }
        }
    }
}
