package com.torvibex.container.pons_games;

import android.support.v4.app.Fragment;

/**
 * A game of the games screen (PonsGamesActivity), shown in its R.id.fragment_pons_game with the
 * arguments the screen builds from the dictionary.
 */
public class GameFragment extends Fragment {
}
