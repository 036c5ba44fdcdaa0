/*
 * Finds the status panel inside the container, hands it with the listener to ButtonPanel, and
 * binds the restart-quiz and new-quiz buttons.
 */
package com.torvibex.container.flashcard.ui;

import android.view.View;

import com.berlitz.eglish.phrasebooks.R;

/**
 * The buttons under the result of a quiz: the same cards again, or a new quiz.
 */
class StatusPanel extends ButtonPanel {

    StatusPanel(View.OnClickListener clickListener, View container) {
        super(clickListener, container.findViewById(R.id.panel_status));
        this.bindButtons(R.id.btn_restart_quiz, R.id.btn_new_quiz);
    }
}
