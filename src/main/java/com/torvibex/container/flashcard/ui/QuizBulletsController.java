/*
 * Draws one bullet per quiz card in one or two rows and keeps each bullet's drawable level in step
 * with its card's state. buildBullets sizes the bullet list from the session's cards, and
 * updateBullets throws unless that size still matches, so after the session's card list changes,
 * reset must run before the next update. The levels used are 1 waiting, 2 showing, 3 answered true
 * and 4 answered false.
 */
package com.torvibex.container.flashcard.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.quiz.QuizSession;

import java.util.ArrayList;
import java.util.List;

class QuizBulletsController {

    private final QuizSession quizSession;
    LinearLayout firstRow;
    LinearLayout secondRow;
    List<ImageView> bullets;
    private final LayoutInflater inflater;

    private Animation shrinkAnimation;
    private Animation growAnimation;


    QuizBulletsController(View layout, QuizSession quizSession) {
        inflater = LayoutInflater.from(layout.getContext());
        shrinkAnimation = AnimationUtils.loadAnimation(layout.getContext(), R.anim.shrink_from_bottom);
        growAnimation = AnimationUtils.loadAnimation(layout.getContext(), R.anim.grow_from_top);
        this.quizSession = quizSession;
        firstRow = (LinearLayout) layout.findViewById(R.id.quiz_bullets_first);
        secondRow = (LinearLayout) layout.findViewById(R.id.quiz_bullets_second);

        buildBullets();
    }

    /**
     * Animates only when the level changes or a listener has to be told: the bullet shrinks,
     * switches level when the shrink ends, then grows back, and the listener receives the grow
     * animation's events. Both Animation objects are shared by all bullets, so each call replaces
     * the listeners that an earlier call set.
     */
    private void animateBullet(final ImageView bullet, final int level, final Animation.AnimationListener listener) {
        if (level != bullet.getDrawable().getLevel() || listener != null) {
            shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bullet.setImageLevel(level);
                    // Set even when null, so an earlier call's listener is not told again.
                    growAnimation.setAnimationListener(listener);
                    bullet.startAnimation(growAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bullet.startAnimation(shrinkAnimation);
        }
    }

    private void buildBullets() {
        // Rebuilds from scratch each time; with no cards, both rows are emptied and the bullet
        // list stays empty.
        int cardsCount = quizSession.getCards().size();
        bullets = new ArrayList<ImageView>(cardsCount);
        firstRow.removeAllViews();
        secondRow.removeAllViews();
        if (cardsCount == 0) {
            return;
        }
        int firstRowCount = cardsCount, secondRowCount = 0;
        // More than ten cards are split across two rows, with the odd one in the first row: e.g.
        // 15 cards give 8 on top and 7 below, while 10 or fewer stay in one row.
        if (cardsCount > 10) {
            secondRowCount = cardsCount / 2;
            firstRowCount = cardsCount - secondRowCount;
        }

        // firstRowCount is always positive here, so the first row is always shown.
        firstRow.setVisibility(firstRowCount > 0 ? LinearLayout.VISIBLE : LinearLayout.INVISIBLE);
        for (int i = 0; i < firstRowCount; ++i) {
            View bulletHolder = inflater.inflate(R.layout.mflashcard_quiz_bullet, firstRow, false);
            ImageView bullet = (ImageView) bulletHolder.findViewById(R.id.flashcard_bullet_image_view);
            bullet.setImageLevel(1);
            // Bullets are added first row, then second row, so index i matches card i in
            // updateBullets.
            bullets.add(bullet);
            firstRow.addView(bulletHolder);
        }

        // An empty second row is GONE, so it takes no space in the layout.
        secondRow.setVisibility(secondRowCount > 0 ? LinearLayout.VISIBLE : LinearLayout.GONE);
        for (int i = 0; i < secondRowCount; ++i) {
            View bulletHolder = inflater.inflate(R.layout.mflashcard_quiz_bullet, secondRow, false);
            ImageView bullet = (ImageView) bulletHolder.findViewById(R.id.flashcard_bullet_image_view);
            bullet.getDrawable().setLevel(1);
            bullets.add(bullet);
            secondRow.addView(bullet);
        }

    }

    public void reset() {
        buildBullets();
        updateBullets(null);
    }

    public void updateBullets(Animation.AnimationListener listener) {
        int size = quizSession.getCards().size();
        // A mismatch means the session's card list changed without a call to reset.
        if (bullets.size() != size) {
            throw new IllegalStateException("Size of bullets list not equals size of cards list. BulletsSize:"
                    + bullets.size() + "QuizCardsSize:" + size);
        }
        if (size == 0) {
            return;
        }

        List<QuizCard> cards = quizSession.getCards();

        for (int i = 0; i < cards.size(); i++) {
            final QuizCard card = cards.get(i);
            final ImageView bullet = bullets.get(i);

            // Answered and waiting cards change level at once; only showing cards animate and
            // receive the listener, so when no card is showing the listener is never called.
            switch (card.getState()) {
                case COMPLETE:
                    if (card.getAnswer()) {
                        bullet.setImageLevel(3);
                    } else {
                        bullet.setImageLevel(4);
                    }
                    break;
                case SHOWING_BACK_SIDE:
                case SHOWING_FRONT_SIDE:
                    animateBullet(bullet, 2, listener);
                    break;
                case WAIT_FOR_SHOW:
                    bullet.setImageLevel(1);
                    break;
            }
            bullet.invalidate();
        }

    }
}
