/*
 * Copies the base's file from the first source storage that has it to the destination, and deletes
 * the source only once the copy has worked. onStarted and onFinished are hooks for subclasses and
 * run on the main thread around the background copy; the callback then gets the result.
 */
package com.torvibex.container;

import android.os.AsyncTask;

import com.torvibex.container.product.DownloadBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Moves a base's file from a storage to another; the callback hears whether it worked.
 */
public abstract class MoveBasesTask extends AsyncTask<Void, Void, Boolean> {
    private final DownloadBase base;
    private final Storages.Asset[] from;
    private final Storages.Asset destination;
    private final AppTasks.Callback<Boolean, Void> callback;

    public MoveBasesTask(DownloadBase base, Storages.Asset[] from, Storages.Asset destination, AppTasks.Callback<Boolean, Void> callback) {
        this.base = base;
        this.from = from;
        this.destination = destination;
        this.callback = callback;
    }

    /** Runs on the main thread before the move. */
    protected abstract void onStarted();

    /** Runs on the main thread after the move, before the callback. */
    protected abstract void onFinished();

    @Override
    protected void onPreExecute() {
        onStarted();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File target = DownloadManager.getTargetFile(base, destination);
        for (Storages.Asset storage : from) {
            File source = DownloadManager.getTargetFile(base, storage);
            if (source.isFile()) {
                // Because && short-circuits, the source is deleted only after copy returns true,
                // so a failed copy leaves the original where it was; the first file found ends the
                // loop.
                return copy(source, target) && source.delete();
            }
        }
        // No source storage holds the file, so nothing moves and false is reported.
        return false;
    }

    private static boolean copy(File source, File target) {
        // The destination's folders are made first and the result is ignored; a folder that still
        // cannot be used shows up as an IOException from FileOutputStream.
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            // After a failed copy the partial target is removed, so an incomplete file is not left
            // in the destination.
            target.delete();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean moved) {
        onFinished();
        callback.call(moved);
    }
}
