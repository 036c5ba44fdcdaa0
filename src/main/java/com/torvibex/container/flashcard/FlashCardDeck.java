/*
 * Keeps the user's word boxes in memory, loads them once from FlashcardFiles, and writes them back
 * as JSON only when the serialized text differs from what was last stored. Screens add, replace
 * and delete boxes here, then call save, which also marks every box as saved and broadcasts the
 * change inside the app. toJson and readBoxes are mirror images, so the store and an export share
 * one shape. importFromJson reads an export back with fresh ids after checking that it came from
 * this app and product.
 */
package com.torvibex.container.flashcard;

import android.content.Context;
import android.content.Intent;

import com.torvibex.container.flashcard.cards.CardKey;
import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's flashcards: one box of cards per word, kept in the app's files (FlashcardFiles). The
 * same JSON is the export format: the app ("container") and the product it was made in, and the
 * boxes.
 */
public class FlashCardDeck {
    /**
     * Boxes are equal by id, so this set holds at most one box per id; one box per word is kept by
     * addBox, not by the set, and insertion order is the order toJson writes.
     */
    private final Set<FlashCardBox> boxes = new LinkedHashSet<FlashCardBox>();
    /**
     * The box the adding screen shows; it joins the deck when the user leaves that screen.
     */
    public FlashCardBox tmpBoxForAdding;
    /** The JSON last stored; a save that would store the same writes nothing. */
    private String stored;

    /**
     * The stored deck; an empty one when none was stored or the store cannot be read.
     */
    public static FlashCardDeck load() {
        FlashCardDeck deck = new FlashCardDeck();
        try {
            JSONObject json = FlashcardFiles.readDeck();
            if (json != null) {
                // readBoxes must finish before anything is added, so a file that fails part way
                // gives an empty deck rather than part of one; stored then stays null and the next
                // save rewrites the file.
                deck.boxes.addAll(readBoxes(json, false));
                // Kept as the parsed JSON serialized again, so a save of an unchanged deck can
                // find the same text and skip the write.
                deck.stored = json.toString();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return deck;
    }

    /**
     * Compares words as the user's language sorts them.
     */
    public static class Sorter {
        public int compareKeys(String a, String b) {
            // String.valueOf turns a null word into the text "null", so a null sorts as that word
            // instead of throwing; Collator.getInstance follows the device's default locale.
            return Collator.getInstance().compare(String.valueOf(a), String.valueOf(b));
        }
    }

    public Sorter getSorter() {
        return new Sorter();
    }

    public Set<FlashCardBox> getCards() {
        return boxes;
    }

    /**
     * The number of boxes chosen for the quiz.
     */
    public int getSelectedCount() {
        int count = 0;
        for (FlashCardBox box : boxes) {
            if (box.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Linear scan by id; null when no box has it, and deleteBox passes that null on to the set's
     * remove.
     */
    public FlashCardBox findBox(long id) {
        for (FlashCardBox box : boxes) {
            if (box.getId() == id) {
                return box;
            }
        }
        return null;
    }

    public boolean contains(FlashCardBox box) {
        return boxes.contains(box);
    }

    /**
     * The box must be saved: it is not this deck's own (a new box, or one of another deck).
     */
    public boolean needsRefresh(FlashCardBox box) {
        // Compares by reference, so a box that is equal by id but is a different object counts as
        // not the deck's own, as does one whose id is absent (findBox gives null).
        return findBox(box.getId()) != box;
    }

    /**
     * A box for the same word replaces the deck's one; a box without cards (its last one removed)
     * is not added.
     */
    public void addBox(FlashCardBox box) {
        if (box.getCards().isEmpty()) {
            return;
        }
        remove(box.getKey());
        // LinkedHashSet.add keeps the old element when an equal one is present, so the box with
        // this id is removed first; the new instance is then stored and moves to the end of the
        // order.
        boxes.remove(box);
        boxes.add(box);
    }

    public void deleteBox(long id) {
        boxes.remove(findBox(id));
    }

    public void remove(Collection<FlashCardBox> removed) {
        boxes.removeAll(removed);
    }

    public void remove(CardKey key) {
        for (Iterator<FlashCardBox> it = boxes.iterator(); it.hasNext(); ) {
            if (key.equals(it.next().getKey())) {
                it.remove();
            }
        }
    }

    public void deleteAll() {
        boxes.clear();
        // Clearing alone would come back on the next load; save writes the empty deck and sends
        // the change broadcast.
        save();
    }

    /**
     * Stores the deck when it changed, and tells the screens (FlashCardEvents.ACTION_DECK_CHANGED).
     */
    public void save() {
        try {
            JSONObject json = toJson();
            // The whole serialized text is compared, so box counts, selection and card flags all
            // count as changes.
            if (!json.toString().equals(stored)) {
                FlashcardFiles.writeDeck(json);
                // stored is set only after writeDeck returns, so after a failed write it keeps the
                // old text and the next save tries again.
                stored = json.toString();
                Context context = LaunchApplication.getInstance();
                context.sendBroadcast(new Intent(FlashCardEvents.ACTION_DECK_CHANGED).setPackage(context.getPackageName()));
            }
            // This runs even when nothing was written, but not after a write failure, so a later
            // refresh compares against the cards as they are now.
            for (FlashCardBox box : boxes) {
                box.markSaved();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        try {
            JSONArray array = new JSONArray();
            for (FlashCardBox box : boxes) {
                JSONArray cards = new JSONArray();
                for (FlashCard card : box.getCards()) {
                    // JSONObject.put with a null value removes the name, so a card without a back
                    // is stored with no "back" field, and readBoxes gets null back through
                    // optString.
                    cards.put(new JSONObject().put("id", card.getId()).put("front", card.getFront())
                            .put("back", card.getBack()).put("active", card.isActive()));
                }
                array.put(new JSONObject().put("id", box.getId())
                        .put("dictionary", box.getKey().dictionaryId).put("word", box.getKey().word)
                        .put("selected", box.isSelected()).put("right", box.getRightCount())
                        .put("wrong", box.getWrongCount()).put("cards", cards));
            }
            // container and product are the two fields importFromJson checks, so an export names
            // the app package and the dictionary shown when it was made.
            return new JSONObject().put("container", LaunchApplication.getInstance().getPackageName())
                    .put("product", LaunchApplication.getInstance().getCurrentDictionaryId()).put("boxes", array);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param newIds the boxes and cards get new ids, so they cannot clash with the deck's
     */
    private static List<FlashCardBox> readBoxes(JSONObject json, boolean newIds) throws JSONException {
        List<FlashCardBox> result = new ArrayList<FlashCardBox>();
        // A missing "boxes", "cards", "word" or "front" throws JSONException, as does a missing
        // "id" when newIds is false; the flags default to true and the counts to 0.
        JSONArray array = json.getJSONArray("boxes");
        for (int i = 0; i < array.length(); i++) {
            JSONObject box = array.getJSONObject(i);
            JSONArray cards = box.getJSONArray("cards");
            List<FlashCard> list = new ArrayList<FlashCard>();
            for (int j = 0; j < cards.length(); j++) {
                JSONObject card = cards.getJSONObject(j);
                FlashCard flashCard = new FlashCard(newIds ? FlashCardBox.newId() : card.getLong("id"),
                        card.getString("front"), card.optString("back", null));
                flashCard.setActive(card.optBoolean("active", true));
                list.add(flashCard);
            }
            FlashCardBox flashCardBox = new FlashCardBox(newIds ? FlashCardBox.newId() : box.getLong("id"),
                    new CardKey(box.optString("dictionary", null), box.getString("word")), list);
            flashCardBox.setSelected(box.optBoolean("selected", true));
            flashCardBox.setCounts(box.optInt("right"), box.optInt("wrong"));
            result.add(flashCardBox);
        }
        return result;
    }

    /**
     * Adds the boxes of an exported deck, then saves.
     * @return null when they were added; the id of the product the file was made in, when that is
     * another one of the catalog (nothing is added)
     * @throws JSONException "another_container" for a file of another app or of a product the
     * catalog does not hold; any other for a file that is not an export of cards
     */
    public String importFromJson(JSONObject json) throws JSONException {
        if (!LaunchApplication.getInstance().getPackageName().equals(json.getString("container"))) {
            throw new JSONException("another_container");
        }
        String product = json.getString("product");
        if (!product.equals(LaunchApplication.getInstance().getCurrentDictionaryId())) {
            // A product this catalog knows is returned so the caller can switch to it; no box is
            // read in that case.
            if (ProductCatalog.getInstance().findProduct(product) == null) {
                throw new JSONException("another_container");
            }
            return product;
        }
        // Fresh ids keep imported boxes from replacing deck boxes by id, but a box for a word the
        // deck already has still replaces it through addBox, and boxes without cards are skipped.
        for (FlashCardBox box : readBoxes(json, true)) {
            addBox(box);
        }
        save();
        return null;
    }

    /** The deck holds a box for the word. */
    public boolean contains(com.evrivo.core.WordItem item, FlashCardBox.FlashcardMode mode) {
        return find(item, mode) != null;
    }

    /** The deck's box for the word; null if it has none. */
    public FlashCardBox find(com.evrivo.core.WordItem item, FlashCardBox.FlashcardMode mode) {
        CardKey key = CardKey.from(item);
        for (FlashCardBox box : boxes) {
            if (key.equals(box.getKey())) {
                return box;
            }
        }
        return null;
    }
}
