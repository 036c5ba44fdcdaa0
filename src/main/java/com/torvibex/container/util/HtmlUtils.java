package com.torvibex.container.util;

import android.text.SpannableStringBuilder;

/**
 * Helpers for text made from HTML.
 */
public class HtmlUtils {

    /**
     * Html.fromHtml ends every paragraph with line breaks. They are cut off, so the text and its
     * spans end at the last visible character: "<p>Yes</p>" gives "Yes", not "Yes\n\n".
     */
    public static void fixSpans(SpannableStringBuilder text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        text.delete(end, text.length());
    }
}
