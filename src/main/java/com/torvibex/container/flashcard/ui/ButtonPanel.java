/*
 * Base for quiz button panels: a subclass passes its container view, then calls bindButtons with
 * view ids, which finds each button inside that container and gives it the shared click listener.
 */
package com.torvibex.container.flashcard.ui;

import android.view.View;

abstract class ButtonPanel {

    private final View container;
    private View.OnClickListener clickListener;
    private View[] buttons;

    ButtonPanel(View.OnClickListener clickListener, View container) {
        this.clickListener = clickListener;
        this.container = container;
    }

    void setContainerVisibility(int visibility) {
        container.setVisibility(visibility);
    }

    /**
     * Requires bindButtons to have run first; until then buttons is null.
     */
    public void setButtonsEnabled(boolean enabled) {
        for (View button : buttons) {
            button.setEnabled(enabled);
        }
    }

    void bindButtons(int... resourceIds) {
        buttons = new View[resourceIds.length];
        int i = 0;
        for (int resId : resourceIds) {
            buttons[i] = container.findViewById(resId);
            buttons[i].setOnClickListener(clickListener);
            ++i;
        }
    }
}
