/*
 * Turns HTML into styled text: trailing breaks from fromHtml are trimmed, tokens become drawable
 * spans sized to 16 sp, and prices get a struck-through former price. insertDrawables calls
 * fixSpans before placing pictures, so tokens are searched in the trimmed text.
 */
package com.torvibex.container.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Pair;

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
        // Any whitespace counts, not just line breaks; an all-whitespace text becomes empty.
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        // Deleting the tail also cuts the spans that reached into it.
        text.delete(end, text.length());
    }

    /**
     * The HTML as text, each token (e.g. "%icon_add_fc%") shown as its drawable, at the text's
     * height.
     * @param flags Html.fromHtml flags
     */
    @SafeVarargs
    public static CharSequence insertDrawables(Context context, String html, int flags, Pair<String, Integer>... tokenToDrawable) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, flags));
        fixSpans(text);
        for (Pair<String, Integer> token : tokenToDrawable) {
            int start;
            // The search restarts from the beginning each time, since every replacement removes
            // the occurrence it found.
            while ((start = text.toString().indexOf(token.first)) >= 0) {
                Drawable drawable = ContextCompat.getDrawable(context, token.second);
                // This is 16 sp in pixels: at a scaledDensity of 2.0 the picture is 32 px square.
                int size = Math.round(context.getResources().getDisplayMetrics().scaledDensity * 16);
                drawable.setBounds(0, 0, size, size);
                // The token shrinks to one space, which carries the ImageSpan.
                text.replace(start, start + token.first.length(), " ");
                text.setSpan(new ImageSpan(drawable), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /** A size in bytes as people read it, e.g. "1.5 MB". */
    public static String formatSize(long bytes) {
        return android.text.format.Formatter.formatFileSize(com.torvibex.dictionary.LaunchApplication.getInstance(), bytes);
    }

    /**
     * A product's price; after a cut, the former price follows struck through in the smaller size.
     * @param sizeSp the size of the former price
     */
    public static CharSequence formatPrice(com.torvibex.container.PurchaseType.PriceInfo price, int sizeSp) {
        // For example, "4.99" with ownedPrice "9.99" at a cut gives "4.99 9.99", with both spans
        // on characters 5 to 9.
        SpannableStringBuilder text = new SpannableStringBuilder(price.comparison.price.display);
        if (price.comparison.discountPercent > 0) {
            // The +1 skips the space, so the strike-through starts at the former price.
            int start = text.length() + 1;
            text.append(' ').append(price.comparison.ownedPrice.display);
            text.setSpan(new android.text.style.StrikethroughSpan(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Passing true reads sizeSp as density-independent pixels.
            text.setSpan(new android.text.style.AbsoluteSizeSpan(sizeSp, true), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    public static CharSequence fromHtml(String html) {
        return Html.fromHtml(html);
    }
}
