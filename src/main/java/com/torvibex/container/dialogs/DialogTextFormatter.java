/*
 * Replaces the brand's line-break tokens in a dialog text with newlines, editing the
 * SpannableStringBuilder in place so its spans stay with the text.
 */
package com.torvibex.container.dialogs;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * Prepares the text of a dialog for display.
 */
public class DialogTextFormatter {
    /**
     * Texts of the brand mark their line breaks with this token.
     */
    private static final String LINE_BREAK = "%breakline%";

    /**
     * Replaces, in place, each line-break token of the text with a line break.
     */
    public static void format(Context context, SpannableStringBuilder text) {
        // The text is searched again after each edit; restarting at i + 1 skips the newline just
        // put in, so "a%breakline%b" becomes "a\nb".
        for (int i = text.toString().indexOf(LINE_BREAK); i >= 0; i = text.toString().indexOf(LINE_BREAK, i + 1)) {
            text.replace(i, i + LINE_BREAK.length(), "\n");
        }
    }
}
