/*
 * Lists the user's notes as word rows. load reads the notes from the notes database, for this
 * dictionary or for all, and maps each one to an item: the entry of this dictionary found by word
 * and global index, else a bare word. notes and items are kept in step by position, so getView
 * takes the word from items and the text from notes. notifyDataSetChanged reloads both before the
 * list redraws. remove and removeAll change only the database, so the rows change after the next
 * notifyDataSetChanged.
 */
package com.evrivo.core.list;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.branding.Branding;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.torvibex.container.notes.NotesDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the user's notes, one a row: the entry's word and the note. An entry the dictionary does
 * not hold (now) is a bare word, of index -1. The notes are read anew at each notifyDataSetChanged.
 */
public class NotesAdapter extends WordItemAdapter {
    private final Dictionary dictionary;
    private final boolean allDictionaries;
    private List<NotesDatabase.Note> notes;

    /**
     * @param allDictionaries the notes of every dictionary, not only of this one
     */
    public NotesAdapter(Context context, Dictionary dictionary, boolean allDictionaries) throws SQLException {
        // The context is cast to Activity, so it must be one; the item list starts empty and load
        // fills it.
        super((Activity) context, new ArrayList<WordItem>());
        this.dictionary = dictionary;
        this.allDictionaries = allDictionaries;
        load();
    }

    private void load() throws SQLException {
        // Passes null instead of an id when the notes of every dictionary are wanted.
        notes = NotesDatabase.open(activity).getNotes().getAll(allDictionaries ? null : dictionary.getId());
        // The items are rebuilt in the notes' order, one for each note, so position n of both
        // lists is the same note.
        items.clear();
        for (NotesDatabase.Note note : notes) {
            items.add(findItem(dictionary, note));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // If the database read fails, notes and items keep their earlier contents and the list
        // redraws with them.
        try {
            load();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        super.notifyDataSetChanged();
    }

    private static WordItem findItem(Dictionary dictionary, NotesDatabase.Note note) {
        // Only notes of this dictionary are looked up; the word is searched for and the result
        // with the noted global index is taken, e.g. one of a word's two entries. A note of
        // another dictionary, or one whose entry is gone, becomes a bare word with index -1.
        if (note.dictionaryId == dictionary.getId()) {
            for (WordItem item : dictionary.select(-1).search(note.word)) {
                if (item.getGlobalIndex() == note.globalIndex) {
                    return item;
                }
            }
        }
        return new WordItem().setWord(note.word).setDictionaryId(note.dictionaryId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so both texts are set every time and a reused row never shows an old
        // note.
        View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.notes_item, parent, false);
        ((TextView) view.findViewById(R.id.word)).setText(Branding.getInstance().formatWordItem(getItem(position), activity, true));
        ((TextView) view.findViewById(R.id.note)).setText(notes.get(position).text);
        return view;
    }

    /** Deletes the item's note, found by its key: the item may come from an earlier list. */
    public void remove(Context context, WordItem item) {
        // Matches on dictionary id and word, and for a resolved item also on global index; a bare
        // item (index -1) takes the first note with that word. Only the first match is deleted,
        // and a database error is printed and ignored.
        for (NotesDatabase.Note note : notes) {
            if (note.dictionaryId == item.getDictionaryId() && note.word.equals(item.getWord())
                    && (item.getIndex() == -1 || note.globalIndex == item.getGlobalIndex())) {
                try {
                    NotesDatabase.open(context).getNotes().delete(Collections.singletonList(note));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    /** Deletes the notes the list shows. */
    public void removeAll(Context context) {
        try {
            // Deletes every note read at the last load, which with allDictionaries includes the
            // notes of other dictionaries.
            NotesDatabase.open(context).getNotes().delete(notes);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
