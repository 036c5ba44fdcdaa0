/*
 * Does the file input and output for flashcards: the deck's private JSON file under getFilesDir,
 * and a gzipped export under getCacheDir. readDeck and writeDeck are the deck's load and save
 * path, and both use UTF-8. writeToFile is separate and overwrites the same export file each time.
 */
package com.torvibex.container.flashcard;

import com.torvibex.dictionary.LaunchApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The files of the flashcards: the deck's own store in the app's files, and the export file, gzip
 * JSON as FCCap reads it, in the cache folder the FileProvider "<package>.export" serves.
 */
public class FlashcardFiles {
    static final String DECK_FILE = "flashcards.json";
    static final String EXPORT_FOLDER = "export";
    static final String EXPORT_FILE = "flashcards.fc";

    /**
     * Writes the cards for export.
     * @return the file, or null when it could not be written
     */
    public static File writeToFile(JSONObject json) {
        File folder = new File(LaunchApplication.getInstance().getCacheDir(), EXPORT_FOLDER);
        // The result is not checked; if the folder cannot be made, opening the file fails and null
        // is returned.
        folder.mkdirs();
        File file = new File(folder, EXPORT_FILE);
        // Try-with-resources closes the writer, which closes the gzip stream and writes its
        // trailer; without that close the file would be cut short.
        try (Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), "UTF-8")) {
            out.write(json.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * The stored deck, or null when none was stored yet.
     */
    static JSONObject readDeck() throws IOException, JSONException {
        File file = new File(LaunchApplication.getInstance().getFilesDir(), DECK_FILE);
        // No file means nothing was saved yet, which load treats as an empty deck.
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the file, which ends the loop; the whole file is held
            // in memory before parsing.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /**
     * Replaces the stored deck; a new file is written first, so a failed write keeps the old one.
     */
    static void writeDeck(JSONObject json) throws IOException {
        File folder = LaunchApplication.getInstance().getFilesDir();
        File tmp = new File(folder, DECK_FILE + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        // On failure the tmp file stays behind, and the IOException lets save keep its stored text
        // unchanged.
        if (!tmp.renameTo(new File(folder, DECK_FILE))) {
            throw new IOException("Cannot store " + DECK_FILE);
        }
    }
}
