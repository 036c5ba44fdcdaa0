/*
 * Builds a small HTML page for a word's forms: a heading with the word, followed by either a list
 * of its forms or a no-forms message.
 */
package com.evrivo.translation;

import android.text.TextUtils;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.core.WordItem;
import com.torvibex.dictionary.LaunchApplication;

import java.util.List;

/**
 * The morphology page of a word: the word and its forms.
 */
public class MorphoHtmlBuilder {
    public String build(WordItem item, List<String> forms) {
        StringBuilder html = new StringBuilder("<html><body><h1>").append(TextUtils.htmlEncode(item.getWord())).append("</h1>");
        // Every piece of text is HTML-encoded, including the message from resources; for the word
        // cat with forms [cats], the body is <h1>cat</h1><ul><li class="form">cats</li></ul>.
        if (forms.isEmpty()) {
            html.append("<p>").append(TextUtils.htmlEncode(LaunchApplication.getInstance().getString(R.string.morpho_no_forms))).append("</p>");
        } else {
            html.append("<ul>");
            for (String form : forms) {
                html.append("<li class=\"form\">").append(TextUtils.htmlEncode(form)).append("</li>");
            }
            html.append("</ul>");
        }
        return html.append("</body></html>").toString();
    }
}
