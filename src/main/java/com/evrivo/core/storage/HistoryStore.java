/*
 * Works on the history table of the shared words database, with no behaviour beyond WordStore's.
 */
package com.evrivo.core.storage;

import android.content.Context;

/**
 * The words whose articles the user looked at.
 */
public class HistoryStore extends WordStore {
    static final String TABLE = "history";

    public HistoryStore(Context context) {
        super(context, TABLE);
    }
}
