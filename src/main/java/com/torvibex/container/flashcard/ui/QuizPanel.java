/*
 * Holds three button panels in one container and, for a given card state, shows at most one of
 * them: choice for the front side, answer for the back side, status when complete, and none while
 * waiting. Every button click goes to the caller's listener and then disables the buttons of all
 * three panels. They stay disabled until the next showState without an animation, or until an
 * entrance animation ends.
 */
package com.torvibex.container.flashcard.ui;

import android.view.View;
import android.view.animation.Animation;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.flashcard.quiz.QuizCard;

/**
 * Shows the button panel that matches the state of the current quiz card.
 */
class QuizPanel {

    private final View panel;
    private View.OnClickListener buttonClickListener;

    private final AnswerPanel answerPanel;
    private final ChoicePanel choicePanel;
    private final StatusPanel statusPanel;

    private void setChildrenEnabled(boolean enabled) {
        answerPanel.setButtonsEnabled(enabled);
        choicePanel.setButtonsEnabled(enabled);
        statusPanel.setButtonsEnabled(enabled);
    }

    QuizPanel(final View.OnClickListener clickListener, View container) {
        // The caller's listener runs first; disabling afterwards ignores further taps until the
        // buttons are re-enabled.
        buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(v);
                setChildrenEnabled(false);
            }
        };
        panel = container.findViewById(R.id.panels_with_buttons);
        // All three panels get the wrapped listener rather than the caller's, so each of their
        // clicks disables the buttons.
        answerPanel = new AnswerPanel(buttonClickListener, container);
        choicePanel = new ChoicePanel(buttonClickListener, container);
        statusPanel = new StatusPanel(buttonClickListener, container);
    }

    public View getPanel() {
        return panel;
    }

    public void showState(QuizCard.CardState state) {
        showStateAnimated(state, null);
    }

    public void showStateAnimated(QuizCard.CardState state, Animation animation) {
        panel.setVisibility(View.VISIBLE);
        // The animation's own listener is replaced; with an animation the buttons come back when
        // it ends, and without one they are enabled at once.
        if (animation != null) {
            animation.setAnimationListener(animationListener);
            panel.startAnimation(animation);
        } else {
            setChildrenEnabled(true);
        }

        // Visibility changes immediately, even while the panel animation is still running.
        switch (state) {
            case WAIT_FOR_SHOW:
                choicePanel.setContainerVisibility(View.GONE);
                answerPanel.setContainerVisibility(View.GONE);
                statusPanel.setContainerVisibility(View.GONE);
                break;
            case SHOWING_FRONT_SIDE:
                choicePanel.setContainerVisibility(View.VISIBLE);
                answerPanel.setContainerVisibility(View.GONE);
                statusPanel.setContainerVisibility(View.GONE);
                break;
            case SHOWING_BACK_SIDE:
                choicePanel.setContainerVisibility(View.GONE);
                answerPanel.setContainerVisibility(View.VISIBLE);
                statusPanel.setContainerVisibility(View.GONE);
                break;
            case COMPLETE:
                choicePanel.setContainerVisibility(View.GONE);
                answerPanel.setContainerVisibility(View.GONE);
                statusPanel.setContainerVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the buttons disabled for the duration of the panel's entrance animation.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            setChildrenEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setChildrenEnabled(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };


}
