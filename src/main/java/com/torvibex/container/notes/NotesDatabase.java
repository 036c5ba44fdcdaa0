/*
 * Stores one note per dictionary entry in a SQLite table through ORMLite. open returns a
 * process-wide instance built on the first call, and release closes it so that the next open
 * builds a fresh one. Reads and writes go through a Notes object, which finds a note by global
 * index and dictionary id and then creates, updates or deletes it.
 */
package com.torvibex.container.notes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's notes on articles, one an entry, kept on the device through ORMLite: a write through
 * the DAO tells the DAO's observers. The database is opened once and kept until release.
 */
public class NotesDatabase {
    private static NotesDatabase instance;
    private final OrmLiteSqliteOpenHelper helper;

    /** The note on an entry, by the entry's global index and its dictionary's id. */
    @DatabaseTable(tableName = "notes")
    public static class Note {
        @DatabaseField(columnName = "_id", generatedId = true)
        int id;
        /**
         * Global index and dictionary id form one unique combination, so the table holds at most
         * one note per entry. Creating a second note for the same pair would fail, which is why
         * setNote looks the note up first.
         */
        @DatabaseField(columnName = "global_index", uniqueCombo = true)
        public int globalIndex;
        @DatabaseField(columnName = "dictionary_id", uniqueCombo = true)
        public int dictionaryId;
        /** The entry's headword. */
        @DatabaseField
        public String word;
        @DatabaseField
        public String text;
    }

    private NotesDatabase(Context context) {
        // The application context keeps the long-lived helper from holding on to an activity.
        helper = new OrmLiteSqliteOpenHelper(context.getApplicationContext(), "notes.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db, ConnectionSource source) {
                try {
                    TableUtils.createTable(source, Note.class);
                } catch (SQLException e) {
                    // onCreate cannot throw the checked exception, so it is rethrown as Android's
                    // unchecked SQLException with the same message.
                    throw new android.database.SQLException(e.getMessage());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Being synchronized, two first calls on different threads still share one instance.
     */
    public static synchronized NotesDatabase open(Context context) {
        if (instance == null) {
            instance = new NotesDatabase(context);
        }
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) {
            // After release, the next open builds a new helper; with none open, release does
            // nothing.
            instance.helper.close();
            instance = null;
        }
    }

    /** The notes' DAO (one per open database); its observers hear every change of the notes. */
    public Dao<Note, Integer> getDao() throws SQLException {
        return helper.getDao(Note.class);
    }

    /** The notes of the entries, by an entry's global index and its dictionary's id. */
    public class Notes {
        private Note find(int globalIndex, int dictionaryId) throws SQLException {
            Map<String, Object> key = new HashMap<String, Object>();
            key.put("global_index", globalIndex);
            key.put("dictionary_id", dictionaryId);
            // Matches both columns. The unique pair means at most one row, and the first one is
            // taken.
            List<Note> found = getDao().queryForFieldValuesArgs(key);
            return found.isEmpty() ? null : found.get(0);
        }

        public boolean hasNote(int globalIndex, int dictionaryId) throws SQLException {
            // Uses the same lookup as getNote, so a stored note counts only when its text is not
            // null.
            return getNote(globalIndex, dictionaryId) != null;
        }

        /** @return null if the entry has none */
        public String getNote(int globalIndex, int dictionaryId) throws SQLException {
            Note note = find(globalIndex, dictionaryId);
            return note == null ? null : note.text;
        }

        /** @param text empty or null deletes the note */
        public void setNote(int globalIndex, int dictionaryId, String word, String text) throws SQLException {
            Note note = find(globalIndex, dictionaryId);
            // There are three cases. Empty text deletes any existing note, a found note gets its
            // word and text updated, and otherwise a new row is created. For example, setNote(5,
            // 2, w, "") with no note stored does nothing.
            if (text == null || text.isEmpty()) {
                if (note != null) {
                    getDao().delete(note);
                }
            } else if (note != null) {
                note.word = word;
                note.text = text;
                getDao().update(note);
            } else {
                note = new Note();
                note.globalIndex = globalIndex;
                note.dictionaryId = dictionaryId;
                note.word = word;
                note.text = text;
                getDao().create(note);
            }
        }

        /** The notes of the dictionary, in the order they were written; of all dictionaries for null. */
        public List<Note> getAll(Integer dictionaryId) throws SQLException {
            return dictionaryId == null ? getDao().queryForAll()
                    : getDao().queryForFieldValuesArgs(java.util.Collections.<String, Object>singletonMap("dictionary_id", dictionaryId));
        }

        /** Deletes the notes. */
        public void delete(List<Note> notes) throws SQLException {
            getDao().delete(notes);
        }
    }

    public Notes getNotes() {
        // Each call returns a new Notes that holds no state of its own; every one works through
        // this database's DAO.
        return new Notes();
    }
}
