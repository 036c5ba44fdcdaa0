// Stand-in for the native dictionary engine: reads a plain-text base (assets/bases/*.dict) instead of the compiled one.
package com.evrivo.wrappers.engine;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class JNIEngine {

    public enum Alphabet {
        EAlphabet_Latin,
        EAlphabet_Chin_Hierogliph
    }

    public enum eWordListType {
        DICTIONARY,
        INTERACTIVE_INFO
    }

    private static class Entry {
        final String headword;
        final String partOfSpeech;
        final String translation;
        /** The entry's other parts, "name=value" after the translation (see the base's header). */
        final java.util.Map<String, String> parts = new java.util.HashMap<String, String>();

        Entry(String[] fields) {
            headword = fields[0];
            partOfSpeech = fields.length > 1 ? fields[1] : "";
            translation = fields.length > 2 ? fields[2] : "";
            for (int i = 3; i < fields.length; i++) {
                int equals = fields[i].indexOf('=');
                if (equals > 0) {
                    parts.put(fields[i].substring(0, equals), fields[i].substring(equals + 1));
                }
            }
        }
    }

    private static class WordList {
        final eWordListType type;
        final String language;
        final Alphabet alphabet;
        /** Orders the headwords. */
        final Collator collator;
        /** Matches typed text: case and accents are ignored. */
        final Collator searchCollator;
        final List<Entry> entries = new ArrayList<Entry>();

        WordList(String[] fields) {
            type = eWordListType.valueOf(fields[1]);
            language = fields[2];
            alphabet = Alphabet.valueOf(fields[3]);
            collator = Collator.getInstance(new Locale(language));
            collator.setStrength(Collator.TERTIARY);
            searchCollator = Collator.getInstance(new Locale(language));
            searchCollator.setStrength(Collator.PRIMARY);
        }
    }

    private int id;
    /** Opened for an unbought product: its articles have no sound. */
    private boolean demo;
    private final List<WordList> lists = new ArrayList<WordList>();
    /** The base's pictures: their files in the app's assets, by number. */
    private final java.util.Map<Integer, String> pictures = new java.util.HashMap<Integer, String>();
    private int current;

    /**
     * @param demo only the entries marked "demo" are read: the rest of the base stays closed
     */
    public static JNIEngine open(InputStream in, boolean demo) throws IOException {
        JNIEngine engine = new JNIEngine();
        engine.demo = demo;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            WordList list = null;
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\t");
                if (fields[0].equals("@dictionary")) {
                    engine.id = Integer.parseInt(fields[1]);
                } else if (fields[0].equals("@picture")) {
                    engine.pictures.put(Integer.parseInt(fields[1]), fields[2]);
                } else if (fields[0].equals("@list")) {
                    engine.lists.add(list = new WordList(fields));
                } else if (!demo || (fields.length > 3 && fields[3].equals("demo"))) {
                    list.entries.add(new Entry(fields));
                }
            }
        } finally {
            reader.close();
        }
        for (final WordList list : engine.lists) {
            Collections.sort(list.entries, new Comparator<Entry>() {
                @Override
                public int compare(Entry a, Entry b) {
                    return list.collator.compare(a.headword, b.headword);
                }
            });
        }
        return engine;
    }

    public int getId() {
        return id;
    }

    public int getListCount() {
        return lists.size();
    }

    public void selectList(int list) {
        current = list;
    }

    public int getSelectedList() {
        return current;
    }

    public eWordListType getListType(int list) {
        return lists.get(list).type;
    }

    public String getLanguageCode(int list) {
        return lists.get(list).language;
    }

    public Alphabet getAlphabet(int list) {
        return lists.get(list).alphabet;
    }

    /** Of the selected list. */
    public int getWordCount() {
        return lists.get(current).entries.size();
    }

    public String getWord(int index) {
        return lists.get(current).entries.get(index).headword;
    }

    /** The entry's translation as the base gives it; several are separated by "; ". */
    public String getTranslation(int index) {
        return lists.get(current).entries.get(index).translation;
    }

    /**
     * @return the index of the first headword of the selected list that does not come before the
     * text (case and accents ignored); the word count if all do
     */
    public int find(String text) {
        WordList list = lists.get(current);
        int low = 0;
        int high = list.entries.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (list.searchCollator.compare(list.entries.get(middle).headword, text) < 0) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /** The headword begins with the text, case and accents ignored. */
    public boolean startsWith(int index, String text) {
        WordList list = lists.get(current);
        String headword = list.entries.get(index).headword;
        return headword.length() >= text.length()
                && list.searchCollator.compare(headword.substring(0, text.length()), text) == 0;
    }

    /**
     * The entry's article as HTML. Its links: "sound:/dictionary?id=entry" plays the entry's sound,
     * "link:/dictionary?id=entry" opens another entry, "popup:/dictionary?id=entry" shows one in a
     * popup. Hidden blocks (class "hideblock") and switch blocks (class "switchblock") start closed
     * when the flags say so.
     *
     * @param items the ids of the parts to show (SettingsMyViewFragment): a part of an id not
     * among them is left out; parts of no id are always shown
     */
    public String getArticle(int index, boolean hideBlocksClosed, boolean switchBlocksClosed, List<Integer> items) {
        Entry entry = lists.get(current).entries.get(index);
        StringBuilder html = new StringBuilder("<html><body><h1>").append(TextUtils.htmlEncode(entry.headword)).append("</h1><p><i>")
                .append(TextUtils.htmlEncode(entry.partOfSpeech)).append("</i></p><p>").append(TextUtils.htmlEncode(entry.translation))
                .append("</p>");
        if (!demo && entry.parts.containsKey("sound") && shows(items, "sound")) {
            html.append("<p><a href=\"sound:/").append(id).append("?id=").append(index).append("\">&#9835;</a></p>");
        }
        if (entry.parts.containsKey("picture") && shows(items, "picture")) {
            // A picture of the base's own store, shown full screen when tapped: "extimage:/<base id>_<number>.jpg"
            String picture = "extimage:/" + id + "_" + entry.parts.get("picture") + ".jpg";
            html.append("<p><a href=\"").append(picture).append("\"><img src=\"").append(picture).append("\" style=\"max-width:100%\"></a></p>");
        }
        appendLink(html, "link", shows(items, "see") ? entry.parts.get("see") : null);
        appendLink(html, "popup", shows(items, "popup") ? entry.parts.get("popup") : null);
        appendBlock(html, "hideblock", entry.parts.get("hide"), hideBlocksClosed);
        appendBlock(html, "switchblock", entry.parts.get("switch"), switchBlocksClosed);
        if (entry.parts.containsKey("blocks")) {
            // Blocks of a type the user may hide (name "hideblock", the type in "shdd-label"): "type:text|type:text"
            for (String block : entry.parts.get("blocks").split("\\|")) {
                int colon = block.indexOf(':');
                if (!shows(items, block.substring(0, colon))) {
                    continue;
                }
                html.append("<div name=\"hideblock\" shdd-label=\"").append(TextUtils.htmlEncode(block.substring(0, colon))).append("\">")
                        .append(TextUtils.htmlEncode(block.substring(colon + 1))).append("</div>");
            }
        }
        return html.append("</body></html>").toString();
    }

    /** The part (or block type) has no item id, or its id is among the items. */
    private static boolean shows(List<Integer> items, String part) {
        int item;
        switch (part) {
            case "examples": item = 1; break;
            case "phrasal verbs": item = 3; break;
            case "idioms": item = 4; break;
            case "sound": item = 5; break;
            case "picture": item = 9; break;
            case "see": case "popup": item = 10; break;
            case "synonyms": item = 11; break;
            default: return true;
        }
        return items.contains(item);
    }

    /** A link to the headword's entry; plain text when this base does not hold it (e.g. a demo). */
    private void appendLink(StringBuilder html, String scheme, String headword) {
        if (headword != null) {
            int target = indexOf(headword);
            html.append("<p>&#8594; ").append(target < 0 ? TextUtils.htmlEncode(headword) : "<a href=\"" + scheme + ":/" + id
                    + "?id=" + target + "\">" + TextUtils.htmlEncode(headword) + "</a>").append("</p>");
        }
    }

    private static void appendBlock(StringBuilder html, String kind, String text, boolean closed) {
        if (text != null) {
            html.append("<div class=\"").append(kind).append("\" style=\"display:").append(closed ? "none" : "block").append("\">")
                    .append(TextUtils.htmlEncode(text)).append("</div>");
        }
    }

    /** @return the index of the headword in the selected list, -1 if it has none */
    public int indexOf(String headword) {
        int index = find(headword);
        return index < getWordCount() && getWord(index).equals(headword) ? index : -1;
    }

    /** The asset path of the base's picture of that number; null if it has none. */
    public String getPicture(int number) {
        return pictures.get(number);
    }

    /** One of the entry's parts (sound, forms, see, popup, hide, switch); null if it has none. */
    public String getPart(int index, String name) {
        return lists.get(current).entries.get(index).parts.get(name);
    }
}
