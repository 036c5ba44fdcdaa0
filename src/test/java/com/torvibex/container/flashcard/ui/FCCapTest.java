/*
 * Drives FCCap, the screen that imports a flash card file the user picked, and checks which files
 * it refuses. The helpers build an export in the JSON form the deck writes, write it to the cache
 * directory plain or gzipped, and start FCCap with the picked file's intent in its "data" extra.
 * The import finishes only after real time has passed, so importFile sleeps and idles the main
 * looper until the screen finishes, then returns its result intent. A refused file is told apart
 * by that intent's "error" extra, and the shared deck must stay empty. FlashcardsTest uses these
 * helpers too.
 */
package com.torvibex.container.flashcard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FCCapTest {

    /** An export of cards of this app, words and their backs in pairs. */
    public static JSONObject cards(String... wordsAndBacks) throws Exception {
        // Turns each pair into one box with one card, and the index serves as both ids; for
        // example, ("sea", "Meer") gives box 0 holding card 0, with front sea and back Meer. An
        // odd count of arguments makes the last wordsAndBacks[i + 1] throw.
        JSONArray boxes = new JSONArray();
        for (int i = 0; i < wordsAndBacks.length; i += 2) {
            boxes.put(new JSONObject().put("id", i).put("word", wordsAndBacks[i]).put("cards", new JSONArray()
                    .put(new JSONObject().put("id", i).put("front", wordsAndBacks[i]).put("back", wordsAndBacks[i + 1]))));
        }
        // Sets the container to this app's package name and the product to the current
        // dictionary's id, the two fields that decide whether an import is accepted.
        return new JSONObject().put("container", RuntimeEnvironment.getApplication().getPackageName())
                .put("product", LaunchApplication.getInstance().getCurrentDictionaryId()).put("boxes", boxes);
    }

    /**
     * Writes the bytes under the name in the cache directory, replacing any earlier file.
     * try-with-resources closes the stream, so with gzip the trailer is written before anything
     * reads the file.
     */
    public static File file(String name, byte[] content, boolean gzip) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /** Imports the file as the card screen hands a picked file over; returns FCCap's result. */
    public static Intent importFile(File file) throws Exception {
        // The chooser's result goes in as the data of an intent placed in the "data" extra.
        Intent picked = new Intent().setData(Uri.fromFile(file));
        ActivityController<FCCap> screen = Robolectric.buildActivity(FCCap.class,
                new Intent(RuntimeEnvironment.getApplication(), FCCap.class).putExtra("data", picked)).setup();
        Activity cap = screen.get();
        // Tries up to 400 rounds of 25 ms, about ten seconds, sleeping so the import can finish
        // and idling so its result posted to the main looper is run.
        for (int i = 0; i < 400 && !cap.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cap.isFinishing());
        // The screen is taken all the way to destroy, so whatever it started stops before the next
        // import.
        screen.pause().stop().destroy();
        assertEquals(Activity.RESULT_OK, shadowOf(cap).getResultCode());
        return shadowOf(cap).getResultIntent();
    }

    /** The threads of the import screens' dot timers. */
    private static Set<Thread> dotTimers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void aFileThatIsNotGzipJsonOfCardsIsRefused() throws Exception {
        // Timers that already exist are recorded first, so only those started by the imports below
        // are checked.
        Set<Thread> earlier = dotTimers();
        // A plain text file and a gzipped text that is not JSON are refused with two different
        // errors.
        assertEquals("error_one", importFile(file("plain.txt", "sea Meer".getBytes("UTF-8"), false)).getStringExtra("error"));
        assertEquals("error_two", importFile(file("text.gz", "sea Meer".getBytes("UTF-8"), true)).getStringExtra("error"));
        JSONObject otherApp = cards("sea", "Meer").put("container", "org.example.other");
        assertEquals("another_container", importFile(file("other.fc", otherApp.toString().getBytes("UTF-8"), true)).getStringExtra("error"));
        // more than 50 M characters
        assertEquals("error_one", importFile(file("big.fc", new byte[50 * 1024 * 1024 + 1], true)).getStringExtra("error"));
        // None of the refused files added a box to the shared deck.
        assertTrue(LaunchApplication.getInstance().getServices().getFlashCardDeck().getCards().isEmpty());
        // each closed screen's dots stopped with it
        for (Thread timer : dotTimers()) {
            // Waits up to two seconds for each new timer thread to end before it is checked.
            if (!earlier.contains(timer)) {
                timer.join(2000);
                assertFalse(timer.isAlive());
            }
        }
    }
}
