/*
 * Binds the positive and negative quiz buttons inside the panel_answers view to the shared click
 * listener.
 */
package com.torvibex.container.flashcard.ui;

import android.view.View;

import com.berlitz.eglish.phrasebooks.R;

class AnswerPanel extends ButtonPanel {

    AnswerPanel(View.OnClickListener clickListener, View container) {
        super(clickListener, container.findViewById(R.id.panel_answers));
        this.bindButtons(R.id.btn_positive_quiz, R.id.btn_negative_quiz);
    }
}
