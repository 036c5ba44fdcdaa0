package com.torvibex.container.pons_games.wordcombination;

import com.torvibex.container.pons_games.GameFragment;

/**
 * A game this app does not offer: only its place among the games is known.
 */
public class WordcombinatorFragment extends GameFragment {
}
