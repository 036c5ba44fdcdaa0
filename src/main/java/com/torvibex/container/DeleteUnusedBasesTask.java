/*
 * Deletes each chosen base's file from every storage on a background thread. Back on the main
 * thread it has DownloadManager reread each base's state, then shows a toast saying whether every
 * deletion worked.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.product.DownloadBase;
import com.torvibex.container.product.Product2;

import java.util.HashSet;

/**
 * Deletes the given bases from every storage, then tells the user.
 */
public class DeleteUnusedBasesTask extends AsyncTask<Context, Void, Boolean> {
    private final Activity activity;
    private final HashSet<Pair<Product2, DownloadBase>> bases;

    public DeleteUnusedBasesTask(Activity activity, HashSet<Pair<Product2, DownloadBase>> bases) {
        this.activity = activity;
        this.bases = bases;
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        boolean deleted = true;
        for (Pair<Product2, DownloadBase> pair : bases) {
            for (Storages.Asset storage : Storages.getAll(null)) {
                java.io.File file = DownloadManager.getTargetFile(pair.second, storage);
                // A file that is already gone counts as deleted. The &= goes on after a failure,
                // so every file is still tried, and a single failed delete makes the whole result
                // false.
                deleted &= !file.exists() || file.delete();
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        for (Pair<Product2, DownloadBase> pair : bases) {
            // Rereading the state lets DownloadManager notify UpdateNotifier for each product
            // whose base state actually changed.
            DownloadManager.getInstance().update(pair.first, pair.second);
        }
        Toast.makeText(activity, deleted ? R.string.delete_bases_success : R.string.delete_bases_failure, Toast.LENGTH_SHORT).show();
    }
}
