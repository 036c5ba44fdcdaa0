/*
 * A plain enum without fields or methods; each constant only names one flashcard menu action.
 */
package com.torvibex.container.flashcard.ui;

/**
 * The actions of the flashcards' menu items (Branding.createSettingsItems).
 */
public enum ButtonAction {
    BUTTON_START_TEST, BUTTON_DELETE_ALL, BUTTON_OPEN_SETTINGS, BUTTON_HOW_TO_MAKE_CARD, BUTTON_ICONS_HELP
}
