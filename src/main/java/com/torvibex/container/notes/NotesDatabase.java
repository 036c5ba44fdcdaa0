package com.torvibex.container.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

/**
 * The user's notes on articles, one a entry, kept on the device. The database is opened once and
 * kept until release.
 */
public class NotesDatabase {
    private static NotesDatabase instance;
    private final SQLiteOpenHelper helper;

    private NotesDatabase(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "notes.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, global_index INTEGER, dictionary_id INTEGER,"
                        + " text TEXT, UNIQUE (global_index, dictionary_id) ON CONFLICT REPLACE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized NotesDatabase open(Context context) {
        if (instance == null) {
            instance = new NotesDatabase(context);
        }
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.helper.close();
            instance = null;
        }
    }

    /** The notes of the entries, by an entry's global index and its dictionary's id. */
    public class Notes {
        private final String[] key(int globalIndex, int dictionaryId) {
            return new String[]{String.valueOf(globalIndex), String.valueOf(dictionaryId)};
        }

        public boolean hasNote(int globalIndex, int dictionaryId) throws SQLException {
            return getNote(globalIndex, dictionaryId) != null;
        }

        /** @return null if the entry has none */
        public String getNote(int globalIndex, int dictionaryId) throws SQLException {
            try {
                Cursor cursor = helper.getReadableDatabase().query("notes", new String[]{"text"}, "global_index = ? AND dictionary_id = ?",
                        key(globalIndex, dictionaryId), null, null, null);
                try {
                    return cursor.moveToFirst() ? cursor.getString(0) : null;
                } finally {
                    cursor.close();
                }
            } catch (android.database.SQLException e) {
                throw new SQLException(e);
            }
        }

        /** @param text empty or null deletes the note */
        public void setNote(int globalIndex, int dictionaryId, String text) throws SQLException {
            try {
                if (text == null || text.isEmpty()) {
                    helper.getWritableDatabase().delete("notes", "global_index = ? AND dictionary_id = ?", key(globalIndex, dictionaryId));
                } else {
                    ContentValues values = new ContentValues();
                    values.put("global_index", globalIndex);
                    values.put("dictionary_id", dictionaryId);
                    values.put("text", text);
                    helper.getWritableDatabase().insert("notes", null, values);
                }
            } catch (android.database.SQLException e) {
                throw new SQLException(e);
            }
        }
    }

    public Notes getNotes() {
        return new Notes();
    }
}
