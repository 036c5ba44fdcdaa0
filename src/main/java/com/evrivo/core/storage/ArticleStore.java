/*
 * Keeps the spelling-game words in their own database, articles.db, apart from the history and
 * favorites file. open must run before any other call, because it creates the helper. Every read
 * and write then goes through that helper, keyed by dictionary, list and word with WordStore's
 * where clause and key.
 */
package com.evrivo.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrivo.core.WordItem;

/**
 * The words of the spelling list, each on or off for the spelling game.
 */
public class ArticleStore {
    private static final String TABLE = "spelling";

    private final Context context;
    private SQLiteOpenHelper helper;

    public ArticleStore(Context context) {
        this.context = context;
    }

    public ArticleStore open() {
        // The database is opened lazily by the first getReadableDatabase or getWritableDatabase
        // call, and onCreate creates the table at that point.
        helper = new SQLiteOpenHelper(context, "articles.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // ON CONFLICT REPLACE means adding a word that is already present replaces its
                // row, so learned and enabled take the new values instead of the insert failing.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dictionary_id INTEGER, list_id INTEGER,"
                        + " word TEXT, learned INTEGER, enabled INTEGER, UNIQUE (dictionary_id, list_id, word) ON CONFLICT REPLACE)");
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

    /** @param learned the user knows the word's spelling already */
    public void add(WordItem item, boolean learned, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("dictionary_id", item.getDictionaryId());
        values.put("list_id", item.getListId());
        values.put("word", item.getWord());
        values.put("learned", learned ? 1 : 0);
        values.put("enabled", enabled ? 1 : 0);
        helper.getWritableDatabase().insert(TABLE, null, values);
    }

    public boolean contains(WordItem item) {
        // WordStore's where clause works here because this table has the same three key columns.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"_id"}, WordStore.WHERE_ITEM, WordStore.key(item), null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public boolean isEnabled(WordItem item) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"enabled"}, WordStore.WHERE_ITEM, WordStore.key(item), null, null, null);
        try {
            // A word that is not in the table reads as disabled.
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
        }
    }

    public void enable(WordItem item) {
        setEnabled(item, true);
    }

    public void disable(WordItem item) {
        setEnabled(item, false);
    }

    private void setEnabled(WordItem item, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? 1 : 0);
        // Updates only an existing row; for a word never added nothing changes, so enable does not
        // add it.
        helper.getWritableDatabase().update(TABLE, values, WordStore.WHERE_ITEM, WordStore.key(item));
    }
}
