/*
 * Holds the open Dictionary for one activity and sends searches, opened links and sounds to the
 * screen's TranslationController. open(boolean) must succeed first, since many methods use
 * dictionary directly. findWord and searchInList look words up and store the search list that
 * getSearchList later returns. open(WordItem) records history and reloads the item as the current
 * dictionary holds it. One MediaPlayer is kept and replaced for each sound, and reloadPictures
 * reopens the dictionary and drops the cached SearchConfig.
 */
package com.evrivo.core;

import android.app.Activity;
import android.media.MediaPlayer;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.translation.TranslationController;
import com.evrivo.translation.TranslationSettings;
import com.evrivo.translation.TranslationSource;
import com.evrivo.translation.navigation.request.TranslationRequest;
import com.evrivo.wrappers.engine.JNIEngine;
import com.torvibex.container.flashcard.FlashCardDeck;
import com.torvibex.container.product.Product2;
import com.torvibex.container.util.AssetUtils;
import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A screen's session with the dictionary of the current product, opened as its licence allows.
 */
public class DictionaryController {
    private final Activity activity;
    private Dictionary dictionary;

    public DictionaryController(Activity activity) {
        this.activity = activity;
    }

    public boolean isOpened() {
        return dictionary != null;
    }

    /**
     * Opens the current product's dictionary, again if it was open: the licence may have changed.
     * @param interactive the user is told when the licence refuses (see LicenseManager.check)
     */
    public LicenseManager.LicenseResult open(boolean interactive) {
        Product2 product = LaunchApplication.getCurrentProduct();
        LicenseManager.LicenseResult result = LicenseManager.check(product, interactive);
        // A dictionary is fetched only when the licence check returns ERROR_NO; any other result
        // leaves it null and is returned unchanged.
        dictionary = result == LicenseManager.LicenseResult.ERROR_NO
                ? LaunchApplication.getInstance().getDictionaryManager().getDictionary(product) : null;
        // A passed licence with no dictionary for the product is reported as ERROR_NO_DICTIONARY,
        // so callers can tell the two failures apart.
        if (dictionary == null && result == LicenseManager.LicenseResult.ERROR_NO) {
            result = LicenseManager.LicenseResult.ERROR_NO_DICTIONARY;
        }
        return result;
    }

    /** Null until the dictionary is opened. */
    public Dictionary getDictionary() {
        return dictionary;
    }

    /**
     * The dictionary's own item for the word (e.g. one kept in the history): its position and
     * demo state as the dictionary is open now.
     * @return null if the open dictionary does not hold the word
     */
    public WordItem findDictionaryItem(WordItem item) {
        if (dictionary == null || item.getDictionaryId() != dictionary.getId()) {
            return null;
        }
        // Searches the item's own list by its word as a prefix and keeps only an exact match. This
        // leaves that list selected.
        for (WordItem word : dictionary.select(item.getListId()).search(item.getWord())) {
            if (word.getListId() == item.getListId() && word.getWord().equals(item.getWord())) {
                return word;
            }
        }
        return null;
    }

    /**
     * The item's article is shown: it goes into the history unless it is kept out of it.
     */
    public void open(WordItem item) {
        // HistoryStore is opened and closed around the single add.
        if (item.isSaveToHistory()) {
            HistoryStore history = new HistoryStore(activity);
            history.open();
            history.add(item);
            history.close();
        }
        if (translationController != null) {
            // The fresh entry takes the shown item's flags, swipe state and expanded state, so the
            // view looks the same; when the word is not found, the given item is loaded as it is.
            WordItem entry = findDictionaryItem(item);
            if (entry != null) {
                entry.setFlags(item.getFlags());
                entry.setSwipeState(item.getSwipeState());
                entry.setExpanded(item.isExpanded());
            }
            translationController.load(entry != null ? entry : item);
        }
    }

    /**
     * These fields are set by the screen after construction; translationController may be null,
     * and open(WordItem) then only records history.
     */
    private TranslationController translationController;
    private SearchActionListener actionListener;
    private SearchConfig config;
    /**
     * Replaced by each findWord or searchInList call, and stays null until the first one.
     */
    private WordList searchList;
    private MediaPlayer player;

    /**
     * What the app offers for its dictionary's content.
     */
    public enum Mode {
        DICTIONARY, PHRASEBOOK;

        /** The app's kind (res/values/branding.xml). */
        public static Mode current() {
            // valueOf throws IllegalArgumentException if the resource is not exactly DICTIONARY or
            // PHRASEBOOK.
            return valueOf(LaunchApplication.getInstance().getString(R.string.branding_search_mode));
        }

        /** Cards are made from a dictionary's articles, not from a phrasebook's. */
        public boolean hasFlashcards() {
            return this == DICTIONARY;
        }
    }

    /**
     * The screen that shows the articles: it is asked to open what the articles link to.
     */
    public interface SearchActionListener {
        void openRequest(TranslationRequest request);

        /** The item was chosen to be shown (e.g. by a swipe). */
        void onItemShown(WordItem item);

        /** @return true when the link was not handled: the controller opens the word itself */
        boolean onWordLink(WordItem item, String link);

        boolean isSwipeEnabled();
    }

    public void setTranslationController(TranslationController translationController) {
        this.translationController = translationController;
    }

    public TranslationController getTranslationController() {
        return translationController;
    }

    public void setActionListener(SearchActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public SearchActionListener getActionListener() {
        return actionListener;
    }

    public Dictionary getCurrentDictionary() {
        return dictionary;
    }

    /** @return null unless it is the open dictionary */
    public Dictionary getDictionary(int id) {
        // Only the single open dictionary can match an id.
        return dictionary != null && dictionary.getId() == id ? dictionary : null;
    }

    /** The entry an item stands for: the item itself, as the app's bases keep no entries of other entries. */
    public WordItem getBaseItem(WordItem item) {
        return item;
    }

    public DictionaryInfo getDictionaryInfo() {
        return dictionary.getInfo();
    }

    /** Lists the screens do not show as word lists: those that are not lists of words. */
    public boolean isHiddenList(int listId) {
        // Every list whose type is not DICTIONARY, such as a help list, counts as hidden.
        return dictionary.getInfo().getListType(listId) != JNIEngine.eWordListType.DICTIONARY;
    }

    public SearchConfig getConfig() {
        // Built once from the dictionary open at that time; reloadPictures clears it so the next
        // call builds it again.
        if (config == null) {
            config = new SearchConfig(dictionary);
        }
        return config;
    }

    public FlashCardDeck getFlashcards() {
        return LaunchApplication.getInstance().getServices().getFlashCardDeck();
    }

    public TranslationSettings getSettings() {
        return new TranslationSettings();
    }

    /** The translation direction of the item: its list. */
    public int getDirection(WordItem item) {
        return item.getListId();
    }

    /** The words of the list the user browses: the first. */
    public WordList getCurrentList() {
        // The -1 selects list 0 and leaves it selected.
        return dictionary.select(-1).getWordList();
    }

    /** The words the last search found; the whole list before any. */
    public WordList getSearchList() {
        return searchList != null ? searchList : getCurrentList();
    }

    /**
     * Opens the entry: the one at the index if it is the word's, else the first entry that
     * begins with the word. The words that begin with it are the search list.
     * @param extra unused: the item keeps the flags it is found with
     */
    public void searchWord(String word, int dictionaryId, int index, Object extra) {
        WordItem item = findWord(word, dictionaryId, index);
        if (item != null) {
            open(item);
        }
    }

    private WordItem findWord(String word, int dictionaryId, int index) {
        Dictionary found = getDictionary(dictionaryId);
        if (found == null) {
            return null;
        }
        // The search runs in list 0 and becomes the search list even when nothing is opened.
        searchList = found.select(-1).search(word);
        // index is a global position but is checked against the count of list 0, so only positions
        // in the first list are used. For example, "bank" at index 5 is kept only if entry 5 reads
        // exactly "bank"; otherwise the first search hit is used.
        WordItem item = index >= 0 && index < found.getCount() ? found.getItem(null, index, false, false) : null;
        if (item == null || !item.getWord().equals(word)) {
            item = searchList.isEmpty() ? null : searchList.get(0);
        }
        // The selection may be set to null when no word matched.
        searchList.setSelected(item);
        return item;
    }

    /** Opens the first entry of the list that begins with the word; the words that do are the search list. */
    public void searchInList(int listId, String word) {
        // Items found here belong to listId; list 0 is selected again afterwards, as the other
        // lookups expect.
        dictionary.selectList(listId);
        searchList = dictionary.search(word);
        dictionary.selectList(0);
        if (!searchList.isEmpty()) {
            searchList.setSelected(searchList.get(0));
            open(searchList.get(0));
        }
    }

    /** Opens the word again, with the flags it had (WordItem.getExtra). */
    public void openWord(String word, int dictionaryId, int index, ItemFlags extra) {
        WordItem item = findWord(word, dictionaryId, index);
        if (item != null) {
            item.setFlags(extra);
            open(item);
        }
    }

    /** The item's article is shown again, as it is now in the dictionary. */
    public void reopen(WordItem item, TranslationController controller) {
        WordItem entry = findDictionaryItem(item);
        controller.load(entry != null ? entry : item);
    }

    /** Shows the entry beside the article (a "popup:" link). */
    public void openPronunciation(int dictionaryId, int entryId) {
        // For dictionary 3 and entry 42 the link is popup:/3?id=42.
        translationController.openLink("popup:/" + dictionaryId + "?id=" + entryId);
    }

    public void playSound(int dictionaryId, int entryId) {
        Dictionary found = getDictionary(dictionaryId);
        if (found != null) {
            playItemSound(found.select(-1).getItem(null, entryId, false, false));
        }
    }

    /** Plays the item's sound through the platform's player; items without one are silent. */
    public void playItemSound(WordItem item) {
        if (!item.hasSound()) {
            return;
        }
        if (player != null) {
            // Only one player exists at a time; the previous one is released even if it is still
            // playing.
            player.release();
        }
        player = new MediaPlayer();
        try {
            // The player reads a file: the sound is copied from the assets on first use.
            File file = new File(activity.getCacheDir(), item.getSound().replace('/', '_'));
            AssetUtils.copy(activity, item.getSound(), file, false);
            player.setDataSource(file.getPath());
            // prepare runs on the calling thread and blocks until the file is ready.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A base of sounds came: the next sound is read from the base anew. */
    public void reloadSounds() {
        if (player != null) {
            // Setting it to null means the next playItemSound builds a new player and skips the
            // release.
            player.release();
            player = null;
        }
    }

    /** A base of pictures came: the dictionary is opened anew with it. */
    public void reloadPictures() {
        // The licence result is ignored here, and false means the user is not told if the licence
        // refuses.
        open(false);
        config = null;
    }

    /** What the open dictionary holds besides its articles (its pictures). */
    public Metadata getMetadata() {
        return new Metadata(dictionary);
    }

    /** The forms of the item's word. */
    public List<String> getMorphology(WordItem item) {
        return dictionary.getForms(item);
    }

    /** Shows the item's article through the screen's translation controller. */
    public void translate(WordItem item) {
        translationController.load(item);
    }

    /** Shows the help article (the entry of the help list) beside the screen's article. */
    public void translateHelp(Integer list, Integer entry) {
        // Reads the entry from the given list without changing the selected one, since getEntry
        // restores it.
        WordItem item = dictionary.getEntry(list, entry);
        translationController.onExtraContent(item, item.getWord(), dictionary.getArticle(item),
                new TranslationSource(item));
    }

    /**
     * What the dictionary engine offers in this app (res/values/branding.xml).
     */
    public static class Features {
        private static Features instance;

        public static Features getInstance() {
            if (instance == null) {
                instance = new Features();
            }
            return instance;
        }

        public boolean isStudyAvailable() {
            // The flag is read from the resources on every call, not cached.
            return LaunchApplication.getInstance().getResources().getBoolean(R.bool.branding_study_available);
        }
    }
}
