package com.torvibex.container.product;

import android.app.Activity;

import com.berlitz.eglish.phrasebooks.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The games this app offers, as the branding lists them (res/values/branding.xml).
 */
public class GameManager {

    public Iterable<GameType> getGames(Activity activity) {
        List<GameType> games = new ArrayList<GameType>();
        for (String name : activity.getResources().getStringArray(R.array.branding_games)) {
            games.add(GameType.valueOf(name));
        }
        return games;
    }
}
