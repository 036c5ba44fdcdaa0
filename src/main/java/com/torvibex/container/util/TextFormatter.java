/*
 * Places pictures over placeholder words in a string resource: each placeholder keeps its
 * characters but is covered by an ImageSpan and a BackgroundColorSpan. Placeholders are handled
 * one map entry at a time, with every occurrence of each one covered.
 */
package com.torvibex.container.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Pair;

import java.util.Map;

/**
 * Builds texts with pictures in them.
 */
public class TextFormatter {

    /**
     * @param stringRes the text, holding placeholders such as "$Check$"
     * @param fontPx    the height of the pictures, in pixels
     * @param drawables for each placeholder: the picture (drawable id) and its background (color id)
     * @return the text with every placeholder replaced by its picture
     */
    public static CharSequence formatWithDrawables(Context context, int stringRes, int fontPx,
                                                   Map<String, Pair<Integer, Integer>> drawables) {
        SpannableStringBuilder text = new SpannableStringBuilder(context.getText(stringRes));
        for (Map.Entry<String, Pair<Integer, Integer>> entry : drawables.entrySet()) {
            String placeholder = entry.getKey();
            for (int start = text.toString().indexOf(placeholder); start >= 0;
                 start = text.toString().indexOf(placeholder, start + placeholder.length())) {
                int end = start + placeholder.length();
                // Each occurrence gets its own drawable, with its own bounds.
                Drawable drawable = context.getResources().getDrawable(entry.getValue().first);
                // The picture keeps its proportions at the font's height.
                int width = drawable.getIntrinsicHeight() > 0
                        ? fontPx * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() : fontPx;
                drawable.setBounds(0, 0, width, fontPx);
                text.setSpan(new ImageSpan(drawable), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Both spans cover the same range, so the colour fills the space behind the
                // picture.
                text.setSpan(new BackgroundColorSpan(context.getResources().getColor(entry.getValue().second)),
                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }
}
