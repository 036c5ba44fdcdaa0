/*
 * Static helper, with no state of its own, that sets a typeface on a text view.
 */
package com.torvibex.container;

import android.graphics.Typeface;
import android.widget.TextView;

public class ViewHelper {

    public static class Fonts {
        /**
         * A null typeface leaves the text view's font as it is.
         */
        public static void setTypeface(TextView textView, Typeface typeface) {
            if (typeface != null) {
                textView.setTypeface(typeface);
            }
        }
    }
}
