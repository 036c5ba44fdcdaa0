/*
 * Keeps the fetched news text in the "news" shared preferences under the key "news", following the
 * user's news setting. update clears the saved text at once when news are off or the catalog has
 * no news URL. Otherwise it reads the whole body from the URL on a background task and saves it on
 * completion. The setting is checked again at that point, so switching news off during the fetch
 * does not bring the text back. A single instance is created on first use and shared.
 */
package com.torvibex.component.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torvibex.container.AppTasks;
import com.torvibex.container.SettingsActivity;
import com.torvibex.container.product.ProductCatalog;

import java.io.InputStream;
import java.net.URL;

/**
 * The brand's news (the catalog's "news" URL), fetched and kept while the user wants news.
 */
public class NewsManager {
    private static NewsManager instance;

    /**
     * Synchronized, so two first calls at the same time still share one instance.
     */
    public static synchronized NewsManager getInstance() {
        if (instance == null) {
            instance = new NewsManager();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("news", Context.MODE_PRIVATE);
    }

    /**
     * Brings the news in line with the setting: fetched anew when news are on, dropped when off.
     */
    public void update(Context context) {
        final SharedPreferences prefs = prefs(context.getApplicationContext());
        final String url = ProductCatalog.getInstance().getUrl("news", true);
        if (!SettingsActivity.isNewsEnabled() || TextUtils.isEmpty(url)) {
            // Also runs when the URL is missing, so news that were saved earlier do not outlive
            // the catalog's news entry.
            prefs.edit().remove("news").apply();
            return;
        }
        AppTasks.execute(new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        // The "\\A" delimiter makes the whole stream, read as UTF-8, the scanner's
                        // one token.
                        return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    } finally {
                        in.close();
                    }
                } catch (java.io.IOException e) {
                    // A failed fetch gives null, which leaves the news saved earlier as they were.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String news) {
                if (news != null && SettingsActivity.isNewsEnabled()) {
                    prefs.edit().putString("news", news).apply();
                }
            }
        });
    }
}
