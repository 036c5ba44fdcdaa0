package com.torvibex.container.pons_games;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.berlitz.eglish.phrasebooks.R;

/**
 * Shown in place of a won game; offers the next game of the same class (argument "gameClass",
 * the game's class name; "game_number" is its number among the games).
 */
public class YouWinFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.you_win, container, false);
        view.findViewById(R.id.you_win_next_game).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PonsGamesActivity) getActivity()).startGame(getArguments().getString("gameClass"));
            }
        });
        return view;
    }
}
