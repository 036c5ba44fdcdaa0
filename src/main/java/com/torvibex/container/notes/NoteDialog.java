/*
 * Opens an OK/Cancel dialog whose field holds the entry's current note. On OK it stores the
 * field's text through the notes database and asks the activity to rebuild its options menu;
 * Cancel does nothing.
 */
package com.torvibex.container.notes;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.evrivo.core.DictionaryController;
import com.evrivo.core.WordItem;

import java.sql.SQLException;

/**
 * Shows the note on an article's entry for editing; an emptied note is deleted.
 */
public class NoteDialog {
    public void show(final FragmentActivity activity, final WordItem item, DictionaryController controller) {
        final NotesDatabase.Notes notes = NotesDatabase.open(activity).getNotes();
        final EditText input = new EditText(activity);
        try {
            input.setText(notes.getNote(item.getGlobalIndex(), item.getDictionaryId()));
        } catch (SQLException e) {
            // A failed read leaves the field empty, and the dialog still opens.
            e.printStackTrace();
        }
        new AlertDialog.Builder(activity).setTitle(item.getWord()).setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Storing an empty field deletes the note through setNote. A failed
                            // write is only logged, and the menu is rebuilt anyway.
                            notes.setNote(item.getGlobalIndex(), item.getDictionaryId(), item.getWord(), input.getText().toString());
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        activity.supportInvalidateOptionsMenu();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
