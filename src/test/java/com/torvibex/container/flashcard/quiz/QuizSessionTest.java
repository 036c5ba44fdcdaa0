/*
 * Checks QuizSession, which builds a quiz from a set of flash card boxes, hands out its QuizCards
 * one at a time through hasNext and next, and turns the answers into a result page. A session can
 * be saved as a QuizSnapshot and resumed against boxes loaded again, and it can be restarted by
 * copying it. The boxes are built directly from ids and cards without text, so these tests need no
 * dictionary. Answers and states are set on the QuizCard that next returns, and the statistics
 * read them back from there.
 */
package com.torvibex.container.flashcard.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.container.flashcard.model.FlashCardBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizSessionTest {

    /**
     * Gives each card the id of its box times 100 plus its index; for example, box 2 with two
     * cards holds cards 200 and 201. With fewer than 100 cards per box, cards of different boxes
     * never share an id.
     */
    private static FlashCardBox box(long id, int cards) {
        List<FlashCard> list = new ArrayList<>();
        for (int i = 0; i < cards; i++) {
            list.add(new FlashCard(id * 100 + i, null, null));
        }
        return new FlashCardBox(id, null, list);
    }

    @Test
    public void aQuizAsksTheActiveCardsOfTheSelectedBoxesOnceEach() {
        FlashCardBox first = box(1, 2);
        FlashCardBox second = box(2, 2);
        FlashCardBox unselected = box(3, 2);
        unselected.setSelected(false);
        second.getCards().get(1).setActive(false);

        // Of the six cards, the unselected box's two and the inactive card of second are left out,
        // which leaves three to ask.
        QuizSession session = new QuizSession(new HashSet<>(Arrays.asList(first, second, unselected)));
        Set<QuizCard> asked = new HashSet<>();
        while (session.hasNext()) {
            QuizCard card = session.next();
            assertTrue(asked.add(card));
            assertFalse(card.getBox().equals(unselected));
            assertTrue(card.getCard().isActive());
            // Only the two cards of first are answered right, so the counts are 2 right and 1
            // wrong, and the page then takes the "Well done" template.
            card.setAnswer(card.getBox().equals(first));
        }
        assertEquals(3, asked.size());
        // The right and wrong counts sit in adjacent paragraphs of the page.
        assertTrue(session.getStatisticsHtml().contains("Right: 2</p><p>Wrong: 1"));
        assertTrue(session.getStatisticsHtml().contains("Well done"));
    }

    @Test
    public void mostlyWrongAnswersAndEmptyQuizzesGetTheOtherTemplate() {
        QuizSession session = new QuizSession(new HashSet<>(Arrays.asList(box(1, 3))));
        while (session.hasNext()) {
            session.next().setAnswer(false);
        }
        assertTrue(session.getStatisticsHtml().contains("Keep practising"));
        // Zero right and zero wrong also falls to the "Keep practising" template, as three wrong
        // answers do above.
        assertTrue(session.buildStatisticsHtml(0, 0).contains("Keep practising"));
    }

    @Test
    public void aQuizTakesAtMostTwentyCardsAlternatingBoxes() {
        // The LinkedHashSet keeps the two boxes in a fixed order. There are 30 cards in all, but
        // the quiz is cut to 20, and no two cards in a row come from the same box.
        Set<FlashCardBox> boxes = new LinkedHashSet<>(Arrays.asList(box(1, 15), box(2, 15)));
        List<QuizCard> cards = new QuizSession(boxes).getCards();
        assertEquals(20, cards.size());
        for (int i = 1; i < 20; i++) {
            assertFalse(cards.get(i).getBox().equals(cards.get(i - 1).getBox()));
        }
    }

    @Test
    public void aSnapshotResumesWithTheSavedProgress() {
        FlashCardBox only = box(1, 3);
        QuizSession session = new QuizSession(new HashSet<>(Arrays.asList(only)));
        // The first card is answered and marked COMPLETE, and then next moves on, so the snapshot
        // holds one finished card plus a current one.
        QuizCard first = session.next();
        first.setAnswer(true);
        first.setState(QuizCard.CardState.COMPLETE);
        session.next();

        QuizSnapshot snapshot = session.snapshot();
        // The snapshot is resumed against new box objects with the same ids, as after the deck is
        // loaded again.
        FlashCardBox reloaded = box(1, 3);
        QuizSession resumed = new QuizSession(snapshot, new HashSet<>(Arrays.asList(reloaded)));

        assertEquals(session.getCards(), resumed.getCards());
        assertEquals(Boolean.TRUE, resumed.getCards().get(0).getAnswer());
        assertEquals(QuizCard.CardState.COMPLETE, resumed.getCards().get(0).getState());
        // The second card is current again, and hasNext is true because the third card has not
        // been asked yet.
        assertEquals(resumed.getCards().get(1), resumed.current());
        assertTrue(resumed.hasNext());
    }

    @Test
    public void removingTheCurrentCardDropsItFromDeckAndSessionWithoutSkipping() {
        FlashCardBox only = box(1, 3);
        QuizSession session = new QuizSession(new HashSet<>(Arrays.asList(only)));
        QuizCard removed = session.next();
        // Removing the card the session is on deactivates it and takes it out of both its box and
        // the session's list.
        session.removeCard(removed);

        assertFalse(removed.getCard().isActive());
        assertEquals(2, only.getCards().size());
        assertEquals(2, session.getCards().size());
        int left = 0;
        // After the removal, next gives the card that followed, so both of the remaining cards are
        // still asked.
        while (session.hasNext()) {
            assertFalse(session.next().equals(removed));
            left++;
        }
        assertEquals(2, left);
    }

    @Test
    public void aRestartAsksTheSameCardsAfresh() {
        QuizSession session = new QuizSession(new HashSet<>(Arrays.asList(box(1, 2))));
        while (session.hasNext()) {
            session.next().setAnswer(true);
        }
        // The copy keeps the cards and their order but clears the answers and starts again from
        // the first card.
        QuizSession again = new QuizSession(session);
        assertEquals(session.getCards(), again.getCards());
        assertTrue(again.hasNext());
        assertNull(again.next().getAnswer());
    }

    @Test
    public void htmlReachesTheListenerWaitingForItsSide() {
        QuizCard card = new QuizSession(new HashSet<>(Arrays.asList(box(1, 1)))).next();
        List<String> got = new ArrayList<>();
        // Records the side, the html and whether the listener was called at once, in the order the
        // calls arrive.
        CardItemListener listener = (html, side, c, immediate) -> got.add(side + ":" + html + ":" + immediate);

        // There is no back html yet, so the request returns false and the listener waits. The
        // front html is set before it is requested, so that request returns true and answers at
        // once. Setting the back later delivers it to the waiting listener with immediate false.
        assertFalse(card.requestBackHtml(listener));
        card.setFrontHtml("f");
        assertTrue(card.requestFrontHtml(listener));
        card.setBackHtml("b");
        assertEquals(Arrays.asList("FRONT:f:true", "BACK:b:false"), got);
    }
}
