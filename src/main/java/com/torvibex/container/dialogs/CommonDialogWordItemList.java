/*
 * Shows a list dialog whose rows are word items rendered as branded display text, built on the
 * character-sequence list dialog. The static show stores the raw word items in a builder. Only
 * when the content view is created is each item formatted; the texts then go into the same builder
 * as the list rows. A tap dismisses the dialog if required and broadcasts the tapped position with
 * the word item at that position.
 */
package com.torvibex.container.dialogs;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.branding.Branding;
import com.evrivo.core.WordItem;

import java.util.ArrayList;

public class CommonDialogWordItemList extends CommonDialogCharSequenceList {

	@SuppressWarnings("unchecked")
	public static CommonDialogCharSequenceList show(final FragmentActivity context, final WordItem[] list, DialogType dialogType, BroadcastReceiver receiver) {
		// Only the raw word items are stored here; formatting waits until createContentView, when
		// an activity is attached.
		return (CommonDialogCharSequenceList) new CommonDialogWordItemList().show(context, new WordItemListBuilder().setItems(list), dialogType, receiver);
	}

	@Override
	protected ListArgs getArgs() {
		return getItemArgs();
	}

	protected WordItemListBuilder getItemArgs() {
		// Assumes args was set by show to a WordItemListBuilder; any other Args type throws
		// ClassCastException here.
		return (WordItemListBuilder) args;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.common_dialog_string_list, container, false);
		// Word items are shown through their branded display text
		ArrayList<CharSequence> texts = new ArrayList<CharSequence>();
		// Texts are added in array order, so a list position equals the index of its word item.
		for (WordItem w : getItemArgs().getWordItems())
			texts.add(Branding.getInstance().formatWordItem(w, getActivity(), true));
		// The ArrayList goes to the inherited setItems overload, so the texts sit beside the
		// untouched word item array.
		getItemArgs().setItems(texts);

		setupList((ListView) view.findViewById(R.id.list));
		setupTitle((TextView) view.findViewById(R.id.common_dialog_message));
		setupTitle((TextView) view.findViewById(R.id.common_dialog_message2));
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		dismissIfRequired();
		// Inside this class, items resolves to the builder's private WordItem array, so the value
		// extra is the word item, not its display text.
		broadcast(buildIntent(ACTION_ITEM_CLICK)
				.putExtra(EXTRA_ITEM_INDEX, position)
				.putExtra(EXTRA_ITEM_VALUE, getItemArgs().items[position])
		);
	}

	public static class WordItemListBuilder extends ListArgs {
		private WordItem[] items;

		@SuppressWarnings("unchecked")
		public <T extends ListArgs> T setItems(WordItem[] items) {
			this.items = items;
			return (T) this;
		}

		public WordItem[] getWordItems() {
			return items;
		}
	}
}
