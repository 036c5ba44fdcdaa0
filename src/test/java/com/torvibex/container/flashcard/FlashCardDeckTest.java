/*
 * Checks the deck of flash cards that the application's services hold: boxes made from dictionary
 * words, with the user's choices and answers, must come back unchanged from FlashCardDeck.load(),
 * and a JSON export must import back into a deck. Both tests take the one shared deck from the
 * application, add boxes made by FlashCardBox.create from words found by the word helper, and
 * compare decks by their boxes' sort keys. Because the deck is shared, the first test ends with
 * deleteAll, and the second exports its box and then calls deleteAll before the import.
 */
package com.torvibex.container.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlashCardDeckTest {

    /**
     * Takes the first search hit in the application's current dictionary. The assertion makes the
     * test fail here if that hit is not exactly the text, rather than letting a box for another
     * entry go on into a test; no hit at all throws at get(0).
     */
    public static WordItem word(String text) {
        Dictionary dictionary = LaunchApplication.getInstance().getDictionaryManager().getDictionary();
        WordItem item = dictionary.select(-1).search(text).get(0);
        assertEquals(text, item.getWord());
        return item;
    }

    /**
     * Lists the sort keys in the order getCards gives the boxes, so two decks compare equal only
     * if they hold the same words in the same order.
     */
    private static List<String> words(FlashCardDeck deck) {
        List<String> words = new ArrayList<>();
        for (FlashCardBox box : deck.getCards()) {
            words.add(box.getSortKey());
        }
        return words;
    }

    @Test
    public void aWordsCardAndTheUsersChoicesOutliveTheApp() {
        FlashCardDeck deck = LaunchApplication.getInstance().getServices().getFlashCardDeck();
        FlashCardBox water = FlashCardBox.create(word("water"));
        FlashCardBox sea = FlashCardBox.create(word("sea"));
        FlashCard card = water.getCards().get(0);
        assertEquals("water", card.getFront());
        // The back carries the dictionary's translation, and the load below must return it
        // unchanged.
        assertTrue(card.getBack().contains("Wasser"));
        deck.addBox(water);
        deck.addBox(sea);
        // These changes come after addBox, so the load below checks that save writes each box as
        // it is at that moment, not as it was when it was added.
        sea.setSelected(false);
        water.addAnswer(false);
        deck.save();

        FlashCardDeck stored = FlashCardDeck.load();
        assertEquals(words(deck), words(stored));
        // Of the two boxes, only water is still selected, so the count is 1.
        assertEquals(1, stored.getSelectedCount());
        assertFalse(stored.findBox(sea.getId()).isSelected());
        assertEquals(1, stored.findBox(water.getId()).getWrongCount());
        assertEquals(card.getBack(), stored.findBox(water.getId()).getCards().get(0).getBack());

        // a new box for the same word replaces the old one
        deck.addBox(FlashCardBox.create(word("water")));
        // The count stays at two: water's new box took the old box's place and was not added
        // beside sea.
        assertEquals(2, deck.getCards().size());
        deck.deleteAll();
        assertTrue(FlashCardDeck.load().getCards().isEmpty());
    }

    @Test
    public void anExportLandsInADeckAndOnlyAnExportOfThisProductDoes() throws Exception {
        FlashCardDeck deck = LaunchApplication.getInstance().getServices().getFlashCardDeck();
        FlashCardBox water = FlashCardBox.create(word("water"));
        deck.addBox(water);
        JSONObject export = deck.toJson();
        deck.deleteAll();
        deck.addBox(FlashCardBox.create(word("moon")));

        // A null result means the import was accepted; the export goes through a string first, so
        // the import parses JSON just as it would when reading a file.
        assertNull(deck.importFromJson(new JSONObject(export.toString())));
        // The import adds to the deck and does not replace it: moon stays, and water joins it.
        assertEquals(java.util.Arrays.asList("moon", "water"), words(deck));
        // The imported box does not keep the id it had at export.
        assertNull(deck.findBox(water.getId()));
        // The loaded copy already has both boxes, so the import saved the deck without a call to
        // save.
        assertEquals(2, FlashCardDeck.load().getCards().size());

        JSONObject otherProduct = new JSONObject(export.toString()).put("product", "dict_en_fr");
        // An export made for another product is refused, and the result names that product.
        assertEquals("dict_en_fr", deck.importFromJson(otherProduct));
        JSONObject noCards = new JSONObject(export.toString());
        noCards.remove("boxes");
        // Without "boxes" the import throws, and the message is not the one the container check
        // gives; the count below shows the deck did not change.
        try {
            deck.importFromJson(noCards);
            fail();
        } catch (JSONException e) {
            assertFalse("another_container".equals(e.getMessage()));
        }
        assertEquals(2, deck.getCards().size());
    }
}
