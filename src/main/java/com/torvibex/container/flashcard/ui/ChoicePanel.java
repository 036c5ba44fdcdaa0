/*
 * Finds panel_choice inside the given container, passes it with the click listener to ButtonPanel,
 * and then binds the show-answer and remove-card button ids.
 */
package com.torvibex.container.flashcard.ui;

import android.view.View;

import com.berlitz.eglish.phrasebooks.R;

/**
 * The buttons under a card's front: show the answer, or take the card out of the quiz.
 */
class ChoicePanel extends ButtonPanel {

    ChoicePanel(View.OnClickListener clickListener, View container) {
        super(clickListener, container.findViewById(R.id.panel_choice));
        this.bindButtons(R.id.btn_show_answer, R.id.btn_remove_card);
    }
}
