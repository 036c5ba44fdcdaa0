/*
 * Serializable description of one dialog: primary and optional secondary HTML text, an optional
 * list of exactly three numbered lines, up to two typed buttons, an opaque extra and a cancelable
 * flag. DialogFactory fills it, applyTo stores it in a fragment's argument Bundle, and
 * CambridgeFCDialog reads it back in onCreate to build its views.
 */
package com.evrivo.branding.dialog.cambridge;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Collection;

@SuppressWarnings("StringBufferReplaceableByString")
public class DialogMessage implements Serializable {
    /**
     * Bundle key shared by applyTo and CambridgeFCDialog.onCreate; both sides must use the same
     * value.
     */
    public static final String DIALOG_MESSAGES = "DIALOG_MESSAGES";

    private final CharSequence primaryText;
    private CharSequence secondaryText;
    private CharSequence[] numerations;
    
    private Collection<DialogButton> buttons;
    
    /**
     * The dialog never reads this; a click listener can recover it through
     * getMessage().getExtra().
     */
    private Object extra;
    
    /**
     * Read in CambridgeFCDialog.onCreate; it defaults to true, and no factory case changes it.
     */
    public boolean cancelable = true;
    
    public final DialogType type;

    public static class DialogButton implements Serializable {
        /**
         * Matched in CambridgeFCDialog.bindButtons, where 250 fills the OK view, 251 fills the No
         * view and other values throw.
         */
        public final int type;
        public final CharSequence text;

        public DialogButton(int type, CharSequence text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Btn{");
            sb.append("type=").append(type);
            sb.append(", text=").append(text);
            sb.append('}');
            return sb.toString();
        }
    }


    public DialogMessage(DialogType type, CharSequence primaryText) {
        this.type = type;
        this.primaryText = primaryText;
    }

    /**
     * Must run before the fragment is created, since onCreate reads the message from these
     * arguments; any earlier arguments are replaced.
     */
    public void applyTo(CambridgeFCDialog dlg) {
        final Bundle args = new Bundle();
        args.putSerializable(DIALOG_MESSAGES, this);
        dlg.setArguments(args);
    }

    public void setSecondaryText(CharSequence secondaryText) {
        this.secondaryText = secondaryText;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public void setButtons(Collection<DialogButton> buttons) {
        // Null clears the buttons; otherwise at most two non-null buttons are allowed, so three
        // buttons throw IllegalArgumentException.
        if (buttons != null) {
            if (buttons.size() > 2) {
                throw new IllegalArgumentException("Invalid size of buttons collection for Dialog");
            }
            for (DialogButton button : buttons) {
                if (button == null) {
                    throw new IllegalArgumentException("One of button in Dialog is null");
                }
            }
        }
        this.buttons = buttons;
    }

    public void setNumerations(CharSequence[] numerations) {
        // Null means no numbered block; a non-null array must hold exactly three non-null entries,
        // the only length the dialog shows.
        if (numerations != null) {
            if (numerations.length != 3) {
                throw new IllegalArgumentException("Invalid size of numerations collection for Dialog");
            }
            for (CharSequence n : numerations) {
                if (n == null) {
                    throw new IllegalArgumentException("One of numeration in Dialog is null");
                }
            }
        }
        this.numerations = numerations;
    }

    public CharSequence[] getNumerations() {
        return numerations;
    }

    public CharSequence getPrimaryText() {
        return primaryText;
    }

    public CharSequence getSecondaryText() {
        return secondaryText;
    }

    public Collection<DialogButton> getButtons() {
        return buttons;
    }

    public Object getExtra() {
        return extra;
    }
    
    public static enum DialogType {
        HOW_MAKE_CARDS, NO_CARDS_ADDED, CANT_START_QUIZ, EMPTY_FAVOURITES, FORCE_STOP_QUIZ, DELETE_ALL_CARDS
    }
}
