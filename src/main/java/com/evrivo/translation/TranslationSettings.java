/*
 * Holds the article text size in percent, read once from SettingsHelper when the object is built.
 */
package com.evrivo.translation;

/**
 * How articles are shown: the text size the user chose, in percent.
 */
public class TranslationSettings {
    public final int textZoom;

    public TranslationSettings() {
        textZoom = com.evrivo.core.SettingsHelper.getArticleFontSize();
    }
}
