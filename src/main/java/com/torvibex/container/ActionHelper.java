/*
 * Helps with texts that contain links. ActionHandler names those texts, and ThemeStyler applies a
 * text appearance to a view. apply makes the links in a TextView react to taps through
 * LinkMovementMethod. LinkAction is the callback for a link that is handled elsewhere.
 */
package com.torvibex.container;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Makes the links in the app's texts work.
 */
public class ActionHelper {

    /**
     * The texts whose links are handled. It is kept in Serializable dialog arguments.
     */
    public enum ActionHandler {
        /**
         * Enum constants are serialized by name, so renaming one makes saved dialog arguments that
         * hold it unreadable.
         */
        PRODUCT_DESCRIPTION,
        MANAGE_HOWTO,
        RESTORE_PURCHASES_FAQ_BODY
    }

    /**
     * Gives views the look of the screen's theme.
     */
    public static class ThemeStyler {
        /**
         * @param style a text appearance, e.g. ActivityHelper.getStyle; 0 leaves the view as it is
         */
        public static void applyStyle(TextView view, int style) {
            if (style != 0) {
                // Uses the form of setTextAppearance that takes a Context as well as the style.
                view.setTextAppearance(view.getContext(), style);
            }
        }
    }

    /**
     * @param handler null when the text has none
     */
    public static boolean isEnabled(ActionHandler handler) {
        // Any non-null handler counts as enabled.
        return handler != null;
    }

    /**
     * A tap on a link of the view's text opens the link's target.
     */
    public static void apply(ActionHandler handler, TextView view, Object... args) {
        // LinkMovementMethod sends taps on the clickable spans of the view's text to those spans.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** What a link of an article does instead of opening an entry (Branding.createLinkAction). */
    public interface LinkAction {
        /** @return false when it handled the link */
        boolean perform();
    }
}
