/*
 * Base of the history and favorites stores: each subclass works on its own table inside one shared
 * file, words.db. open creates the helper and must run before any other call. add, remove,
 * contains and getItems then work on the subclass's table, and getItems lists the newest words
 * first by _id.
 */
package com.evrivo.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of words kept on the device (history, favorites), the last added first. A word is kept
 * once: adding it again moves it to the top. Words are told apart by dictionary, list and text,
 * as their positions differ between a dictionary's demo and the whole of it.
 */
public abstract class WordStore {
    private static final String DATABASE = "words.db";
    /**
     * The unique key with ON CONFLICT REPLACE is what moves a re-added word to the top: the old
     * row is deleted and the new one gets a higher _id.
     */
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, dictionary_id INTEGER, list_id INTEGER,"
            + " entry_index INTEGER, word TEXT, UNIQUE (dictionary_id, list_id, word) ON CONFLICT REPLACE)";
    /**
     * Its three placeholders take key(item)'s values in the same order.
     */
    static final String WHERE_ITEM = "dictionary_id = ? AND list_id = ? AND word = ?";

    private final Context context;
    private final String table;
    private SQLiteOpenHelper helper;

    WordStore(Context context, String table) {
        this.context = context;
        this.table = table;
    }

    public WordStore open() {
        helper = new SQLiteOpenHelper(context, DATABASE, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Both tables are created together when the file is first made, so whichever store
                // opens the file first also creates the other store's table.
                db.execSQL("CREATE TABLE " + HistoryStore.TABLE + " " + COLUMNS);
                db.execSQL("CREATE TABLE " + FavoritesStore.TABLE + " " + COLUMNS);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return this;
    }

    public void close() {
        helper.close();
    }

    static String[] key(WordItem item) {
        // Example: dictionary 3, list 0, word house gives ["3", "0", "house"].
        return new String[]{String.valueOf(item.getDictionaryId()), String.valueOf(item.getListId()), item.getWord()};
    }

    public void add(WordItem item) {
        ContentValues values = new ContentValues();
        values.put("dictionary_id", item.getDictionaryId());
        values.put("list_id", item.getListId());
        values.put("entry_index", item.getIndex());
        values.put("word", item.getWord());
        // Example: with rows 1 cat and 2 dog, adding cat again replaces row 1 with row 3, so
        // getItems returns cat, dog. entry_index is stored but is not part of the key.
        helper.getWritableDatabase().insert(table, null, values);
    }

    public void remove(WordItem item) {
        helper.getWritableDatabase().delete(table, WHERE_ITEM, key(item));
    }

    public boolean contains(WordItem item) {
        Cursor cursor = helper.getReadableDatabase().query(table, new String[]{"_id"}, WHERE_ITEM, key(item), null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public List<WordItem> getItems() {
        List<WordItem> items = new ArrayList<WordItem>();
        Cursor cursor = helper.getReadableDatabase().query(table, new String[]{"dictionary_id", "list_id", "entry_index", "word"},
                null, null, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                // Each row becomes a new WordItem with only its dictionary, list, index and word
                // set.
                items.add(new WordItem().setDictionaryId(cursor.getInt(0)).setListId(cursor.getInt(1)).setIndex(cursor.getInt(2))
                        .setWord(cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
