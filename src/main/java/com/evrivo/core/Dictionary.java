/*
 * Wraps a native engine that has one selected word list at a time, and most reads act on whichever
 * list is selected. Methods that need another list save the selection, select their list, read,
 * then restore it, so the caller's selection survives; select, selectList and setCurrentItem
 * change it on purpose. A position is either an index within a list or a global index that counts
 * the words of all earlier lists first, converted by toGlobalIndex and getItem. getEntry builds
 * WordItems with their sound, flags and pronunciation link, and getArticle returns HTML with the
 * hidden blocks removed.
 */
package com.evrivo.core;

import com.evrivo.wrappers.engine.JNIEngine;
import com.torvibex.container.products.HiddenBlocksStore;
import com.torvibex.dictionary.LaunchApplication;

import java.text.Collator;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * An open dictionary base: its word lists, read through the engine. A demo dictionary holds only
 * the entries of the base's demo, and its items say so (WordItem.isDemo).
 */
public class Dictionary {
    private final JNIEngine engine;
    private final boolean demo;

    public Dictionary(JNIEngine engine, boolean demo) {
        this.engine = engine;
        this.demo = demo;
    }

    public int getId() {
        return engine.getId();
    }

    public boolean isDemo() {
        return demo;
    }

    public void selectList(int list) {
        engine.selectList(list);
    }

    public JNIEngine.Alphabet getAlphabet(int listId) {
        return engine.getAlphabet(listId);
    }

    /** The dictionary stands at the item (e.g. one opened from the notes): its list is the selected one. */
    public void setCurrentItem(WordItem item) {
        engine.selectList(item.getListId());
    }

    /** The number of words in the selected list. */
    public int getCount() {
        return engine.getWordCount();
    }

    /** @return the position of the first word of the selected list that does not come before the text */
    public int find(String text) {
        return engine.find(text);
    }

    /** The selected list, whole. */
    public WordList getWordList() {
        return new WordList(this, engine.getSelectedList(), 0, engine.getWordCount());
    }

    /** The words of the selected list that begin with the prefix, in the list's order. */
    public WordList search(String prefix) {
        // find gives the first position not before the prefix; from there the range grows while
        // words still start with the prefix, so no match gives a list of zero words at that
        // position.
        int first = engine.find(prefix);
        int end = first;
        while (end < engine.getWordCount() && engine.startsWith(end, prefix)) {
            end++;
        }
        return new WordList(this, engine.getSelectedList(), first, end - first);
    }

    JNIEngine.eWordListType getListType(int listId) {
        return engine.getListType(listId);
    }

    /** The entry at the index of the list. */
    public WordItem getEntry(int listId, int index) {
        int selected = engine.getSelectedList();
        engine.selectList(listId);
        WordItem item = new WordItem(engine.getWord(index), getId(), listId, index, demo);
        // listId is selected at this point, so the global index is counted from the lists before
        // it.
        item.globalIndex = toGlobalIndex(index);
        item.sound = engine.getPart(index, "sound");
        // These flags only record whether the engine has that part for the entry; their text is
        // not kept.
        item.morphology = engine.getPart(index, "forms") != null;
        item.hideBlocks = engine.getPart(index, "hide") != null;
        item.switchBlocks = engine.getPart(index, "switch") != null;
        item.dictionaryInfo = getInfo();
        String pronunciation = engine.getPart(index, "pron");
        // The pronunciation part is a headword looked up in the same list; it becomes a link only
        // if that list holds it.
        if (pronunciation != null && engine.indexOf(pronunciation) >= 0) {
            item.pronunciationLinks.add(new Link(getId(), engine.indexOf(pronunciation)));
        }
        // Restores the caller's list, so getEntry leaves the selection as it found it.
        engine.selectList(selected);
        return item;
    }

    public int getListCount() {
        return engine.getListCount();
    }

    /** The label of an entry of the selected list: its headword (e.g. "help_en"). */
    public String getEntryLabel(int index) {
        return engine.getWord(index);
    }

    /** The selected list holds help articles (interactive info). */
    public boolean isHelpList() {
        return engine.getListType(engine.getSelectedList()) == JNIEngine.eWordListType.INTERACTIVE_INFO;
    }

    /** The lists of help articles. */
    public List<Integer> getHelpListIds() {
        List<Integer> ids = new java.util.ArrayList<Integer>();
        for (int list = 0; list < engine.getListCount(); list++) {
            if (engine.getListType(list) == JNIEngine.eWordListType.INTERACTIVE_INFO) {
                ids.add(list);
            }
        }
        return ids;
    }

    /** The languages and kinds of the dictionary's lists. */
    public DictionaryInfo getInfo() {
        String[] languages = new String[engine.getListCount()];
        JNIEngine.eWordListType[] types = new JNIEngine.eWordListType[languages.length];
        for (int i = 0; i < languages.length; i++) {
            languages[i] = engine.getLanguageCode(i);
            types[i] = engine.getListType(i);
        }
        return new DictionaryInfo(languages, types);
    }

    /** An entry that an article links to: its dictionary and its place there (see getItem). */
    public static class Link implements java.io.Serializable {
        public final int dictionaryId;
        public final int entryId;

        public Link(int dictionaryId, int entryId) {
            this.dictionaryId = dictionaryId;
            this.entryId = entryId;
        }
    }

    /**
     * @param list the list to select; -1 for the first, whose entries the articles' links name
     * @return this dictionary
     */
    public Dictionary select(int list) {
        // Any negative value, such as -1, selects list 0.
        engine.selectList(Math.max(list, 0));
        return this;
    }

    /** The position of a word of the selected list among the words of all lists, list by list. */
    public int toGlobalIndex(int index) {
        // Adds the word count of every list before the selected one; for example, with lists of
        // 100 and 50 words and list 1 selected, index 3 gives 103.
        for (int list = 0; list < engine.getSelectedList(); list++) {
            // Each count is read by selecting that list briefly, then the selection is restored
            // before the loop bound is read again.
            int selected = engine.getSelectedList();
            engine.selectList(list);
            index += engine.getWordCount();
            engine.selectList(selected);
        }
        return index;
    }

    /**
     * The item at a global position (see toGlobalIndex).
     * @param ref unused: the lists are read from this dictionary
     * @param resolve unused: the app's bases have no groups of entries to resolve
     * @param linked unused: the caller marks linked items (ItemFlags)
     */
    public WordItem getItem(Object ref, int globalIndex, boolean resolve, boolean linked) {
        int selected = engine.getSelectedList();
        int list = 0;
        // Subtracts whole lists until the index falls inside one; for example, 103 with a first
        // list of 100 words gives index 3 in list 1. The last list takes whatever remains, even
        // past its end.
        for (engine.selectList(list); globalIndex >= engine.getWordCount() && list + 1 < engine.getListCount(); ) {
            globalIndex -= engine.getWordCount();
            engine.selectList(++list);
        }
        // The caller's selection is restored before getEntry, which does its own selecting.
        engine.selectList(selected);
        return getEntry(list, globalIndex);
    }

    /**
     * The path to an entry through the folders of the first list. The app's bases have no
     * folders: an entry's path is its index.
     */
    public java.util.LinkedList<Integer> getPath(int entryId) {
        return new java.util.LinkedList<Integer>(java.util.Collections.singletonList(entryId));
    }

    /** Every step of the path is a folder of the list. */
    public boolean isValidPath(List<Integer> path) {
        for (int index : path) {
            if (!isFolder(index)) {
                return false;
            }
        }
        return true;
    }

    /** The app's bases have no folders. */
    public boolean isFolder(int index) {
        return false;
    }

    /** The dictionary for the direction: this one, the only direction of a base. */
    public Dictionary forDirection(Object direction) {
        return this;
    }

    /** Articles are read from the base each time: nothing is kept to be cleared. */
    public void clearCache(WordItem item) {
    }

    /** The forms of the item's word (its morphology); empty if the base has none. */
    public List<String> getForms(WordItem item) {
        int selected = engine.getSelectedList();
        engine.selectList(item.getListId());
        String forms = engine.getPart(item.getIndex(), "forms");
        engine.selectList(selected);
        // The forms part is a comma-separated string; the fixed-size list Arrays.asList returns
        // cannot be added to.
        return forms == null ? java.util.Collections.<String>emptyList() : Arrays.asList(forms.split(","));
    }

    /** The item's translations, e.g. ["Bank", "Ufer"]. */
    public List<String> getTranslations(WordItem item) {
        int selected = engine.getSelectedList();
        engine.selectList(item.getListId());
        String translation = engine.getTranslation(item.getIndex());
        engine.selectList(selected);
        // Splits on semicolons and the spaces after them, so "Bank; Ufer" gives the two strings
        // Bank and Ufer.
        return Arrays.asList(translation.split(";\\s*"));
    }

    /** 0 if the texts are equal under the collation of the selected list's language, case and accents counted. */
    public int compareCaseSensitive(String a, String b) {
        // TERTIARY strength counts differences of case as well as accents.
        return getCollator(Collator.TERTIARY).compare(a, b);
    }

    /** 0 if the texts are equal under the collation of the selected list's language, case ignored. */
    public int compareIgnoreCase(String a, String b) {
        // SECONDARY strength counts accents but not case.
        return getCollator(Collator.SECONDARY).compare(a, b);
    }

    private Collator getCollator(int strength) {
        // A new Collator is built on each call from the selected list's language code, so the
        // result follows whichever list is selected at that moment.
        Collator collator = Collator.getInstance(new Locale(engine.getLanguageCode(engine.getSelectedList())));
        collator.setStrength(strength);
        return collator;
    }

    /**
     * The base's picture of that number, as its file holds it.
     * @param list unused: the pictures belong to the base, not to a list (-1)
     * @return null if the base has none
     */
    public byte[] getImage(int imageNum, int list) {
        String path = engine.getPicture(imageNum);
        if (path == null) {
            return null;
        }
        try {
            java.io.InputStream in = LaunchApplication.getInstance().getAssets().open(path);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the asset in 8 KB chunks until read returns no more bytes.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * The item's article as HTML, with the parts My View shows and without the block types the user
     * hid (Settings > Hide blocks); a service item (the settings' sample) keeps all its blocks.
     */
    public String getArticle(WordItem item) {
        int selected = engine.getSelectedList();
        engine.selectList(item.getListId());
        // Collapsed blocks are asked for only when the item is not expanded and the hide-block
        // mode is Close; the other flag is true when switch value 0 is zero.
        String article = engine.getArticle(item.getIndex(),
                !item.isExpanded() && SettingsHelper.getHideBlockMode() == com.evrivo.translation.article.HideBlocks.Mode.Close,
                SettingsHelper.getSwitchValue(0) == 0, SettingsHelper.getArticleItems());
        engine.selectList(selected);
        if (!item.serviceItem) {
            for (String label : HiddenBlocksStore.getInstance(LaunchApplication.getInstance()).getHidden()) {
                // The label is quoted so that regex characters in it match literally; the lazy .*?
                // ends the removal at the first closing div after the block's start.
                article = article.replaceAll("<div name=\"hideblock\" shdd-label=\"" + Pattern.quote(label) + "\">.*?</div>", "");
            }
        }
        return article;
    }
}
