package com.torvibex.container.pons_games.alphabet_soup;

import com.torvibex.container.pons_games.GameFragment;

/**
 * A game this app does not offer: only its place among the games is known.
 */
public class AlphabetSoupFragment extends GameFragment {
}
