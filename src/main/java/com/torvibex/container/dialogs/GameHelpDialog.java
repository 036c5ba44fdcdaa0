/*
 * Shows help for one game, choosing the message by the index set in the builder and drawing icons
 * in place of placeholder tokens in the text. The text is built in the overridden title setup, so
 * the index must be set before the dialog is shown.
 */
package com.torvibex.container.dialogs;

import android.util.Pair;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.util.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameHelpDialog extends CommonDialogCharSequence {

	private GameHelpBuilder getArgs() {
		return (GameHelpBuilder) args;
	}

	@Override
	protected void setupTitle(TextView tv) {
		// Indexed by the game whose help is shown
		List<Integer> descriptions = new ArrayList<Integer>();
		// List order fixes the index mapping: 0 is memo, 1 combinator, through 4 profitest. Any
		// other index throws IndexOutOfBoundsException at the get below.
		descriptions.add(R.string.description_memo);
		descriptions.add(R.string.description_combinator);
		descriptions.add(R.string.description_snake);
		descriptions.add(R.string.description_alphabetsoap);
		descriptions.add(R.string.description_profitest);

		Map<String, Pair<Integer, Integer>> drawables = new HashMap<String, Pair<Integer, Integer>>();
		// Each key is a token in the description text that is replaced by the paired drawable.
		drawables.put("$Restart$", new Pair<Integer, Integer>(R.drawable.new_game_green, android.R.color.transparent));
		drawables.put("$Check$", new Pair<Integer, Integer>(R.drawable.check_mark_for_disabled_btn, android.R.color.transparent));
		drawables.put("$Solution$", new Pair<Integer, Integer>(R.drawable.puzzle_icon, android.R.color.transparent));
		Integer desc = descriptions.get(getArgs().getIndex());
		// Font size is 1.3 times the dimension, computed in integers: 20 px gives 13 * 20 / 10 =
		// 26. Multiplying before dividing keeps the fraction from being truncated early.
		int defaultFontSize = 13 * getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_font_size) / 10;
		bindText(tv, TextFormatter.formatWithDrawables(getActivity(), desc, defaultFontSize, drawables), 0);
	}

	public static class GameHelpBuilder extends CharSequenceArgs {
		private int index;

		@SuppressWarnings("unchecked")
		public <T extends GameHelpBuilder> T setIndex(int index) {
			this.index = index;
			return (T) this;
		}

		public int getIndex() {
			return index;
		}
	}

}
