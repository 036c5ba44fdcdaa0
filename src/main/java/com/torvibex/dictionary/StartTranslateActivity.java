package com.torvibex.dictionary;

/**
 * The article screen when a brand starts with it: its pages get the start screen's look
 * (Branding.decoratePage).
 */
public class StartTranslateActivity extends TranslationActivity {
}
