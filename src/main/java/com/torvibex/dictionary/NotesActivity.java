/*
 * Shows the saved notes as a list backed by a NotesAdapter over the open dictionary, and keeps
 * that list in step with the notes database. The dictionary controller must open in onCreate or
 * the screen closes at once. The list view is wired once in onCreate, while the adapter and the
 * DAO observer registration are created in onStart and dropped in onStop. Every DAO change, and
 * every confirmed delete of one note or of all notes, goes through refreshNotes. On tablets a
 * tapped note is shown in the translation pane of the same screen; on phones it opens a
 * translation screen.
 */
package com.torvibex.dictionary;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.j256.ormlite.dao.Dao;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.ActionHelper;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.dialogs.ConfirmDialog;
import com.torvibex.container.util.ActivityHelper;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.notes.NotesDatabase;
import com.evrivo.branding.Branding;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.LicenseManager;
import com.evrivo.core.WordItem;
import com.evrivo.core.list.ListController;
import com.evrivo.core.list.NotesAdapter;

import java.sql.SQLException;

public class NotesActivity extends ActionBarActivity implements Dao.DaoObserver {
	private DictionaryController controller;
	private NotesAdapter adapter;

	private ListController listView;
	private ListController.ItemClickListener itemClickListener = new ListController.ItemClickListener() {
		@Override
		public void onItemClick(ListController l, View view, int position, long id) {
			// Items whose index is -1 are ignored. A copy of the clicked item becomes the
			// dictionary's current item, and that same copy is what the pane or the translation
			// screen receives.
			final WordItem clickedItem = (WordItem) ((BaseAdapter) l.getAdapter()).getItem(position);
			if (clickedItem != null && clickedItem.getIndex() != -1) {
				WordItem itemToStore = clickedItem.copy();
				controller.getDictionary().setCurrentItem(itemToStore);
				// The tablet layout holds the translation fragment beside the list, so no new
				// screen is started there.
				if (DeviceHelper.isTablet()) {
					((TranslationFragment) NotesActivity.this.getSupportFragmentManager().findFragmentById(R.id.translation_fragment)).loadRequest(PurchaseHelper.createArgs(itemToStore));
				} else {
					Branding.getInstance().openTranslation(NotesActivity.this, itemToStore, ResourceUtils.getStringByName("notes"));
				}
				Branding.getInstance().onItemClicked(l, position);
			}
		}
	};
	private ListController.ItemLongClickListener itemLongClickListener = new ListController.ItemLongClickListener() {
		@Override
		public boolean onItemLongClick(ListController l, View view, int position, long id) {
			// Returning true marks the long press as consumed, and the dialog offers to delete
			// only this note.
			final WordItem item = (WordItem) l.getItem(position);
			showClearDialog(item);
			return true;
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = ((LaunchApplication) getApplication()).getController(this);
		// The controller may already be open from another screen, so open is called only when it
		// is not. Any result other than ERROR_NO finishes the activity before any layout or
		// listener is set up.
		if (!controller.isOpened() && controller.open(false) != LicenseManager.LicenseResult.ERROR_NO) {
			finish();
			return;
		}
		setContentView(DeviceHelper.isTablet() ? R.layout.notes_activity_tablet : R.layout.notes_activity_phone);
		DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		if (! Branding.getInstance().hasCustomIcon(this)) {
			getSupportActionBar().setIcon(LaunchApplication.getCurrentProduct().getIconRes());
		}
		getSupportActionBar().setTitle(ResourceUtils.getStringByName("notes"));

		listView = ListController.wrap(findViewById(R.id.list));
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		// The styled empty text is shown by the list whenever the adapter has no notes.
		listView.setEmptyView(getStyledEmptyView());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater i = getMenuInflater();
		i.inflate(R.menu.favorites, menu);
		i.inflate(R.menu.clear, menu);
		i.inflate(R.menu.back_forward, menu);
		MenuItem clear = menu.findItem(R.id.clear);
		clear.setTitle(ResourceUtils.getStringByName("clear_notes"));
		// Clear is visible only while at least one note is listed. refreshNotes invalidates the
		// menu, so this check runs again after each deletion.
		clear.setVisible(adapter.getCount() > 0);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the notes database that onStart and onStop open to register and unregister the
		// observer.
		NotesDatabase.release();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.clear:
				showClearDialog(null);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Registering makes the DAO call onChange on every change to the notes table. A
			// SQLException is only printed, and the adapter is still created.
			NotesDatabase.open(this).getDao().registerObserver(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A fresh adapter is built on each start, so notes changed while the screen was stopped
		// are listed.
		listView.setAdapter(adapter = createAdapter(controller.getDictionary()));
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			NotesDatabase.open(this).getDao().unregisterObserver(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Dropped here and rebuilt in the next onStart.
		adapter = null;
	}

	@Override
	public void onChange() {
		refreshNotes();
	}

	/**
	 * A null item means clear all notes, and a non-null item means delete only that note. The
	 * dialog texts and the delete action are chosen from that. The action runs only after the user
	 * confirms, and it then calls refreshNotes.
	 */
	private void showClearDialog(final WordItem item) {
		final int clearText;
		final int messageText;
		final Runnable action;
		if (item != null) {
			clearText = R.string.translation_del_notes;
			messageText = R.string.notes_clear_dialog_msg_one;
			action = new Runnable() {
				@Override
				public void run() {
					adapter.remove(NotesActivity.this, item);
					refreshNotes();
				}
			};
		} else {
			clearText = R.string.clear_notes;
			messageText = R.string.notes_clear_dialog_msg_all;
			action = new Runnable() {
				@Override
				public void run() {
					adapter.removeAll(NotesActivity.this);
					refreshNotes();
				}
			};
		}
		ConfirmDialog.show(this, getString(clearText), (CharSequence) getString(messageText), new Runnable() {
			@Override
			public void run() {
				action.run();
			}
		});
	}

	/**
	 * Returns null when the NotesAdapter constructor throws SQLException; the exception is only
	 * printed.
	 */
	private NotesAdapter createAdapter(Dictionary dictionary) {
		NotesAdapter adapter;
		try {
			adapter = new NotesAdapter(this, dictionary, false);
		} catch (SQLException e) {
			e.printStackTrace();
			adapter = null;
		}
		return adapter;
	}

	private View getStyledEmptyView() {
		TextView empty = (TextView) findViewById(R.id.empty);
		ActionHelper.ThemeStyler.applyStyle(empty, ActivityHelper.getStyle(this));
		return empty;
	}

	/**
	 * Recomputes the menu so the Clear item's visibility follows the new count, then redraws the
	 * list. On a tablet, once no notes remain, the translation pane is closed so that it no longer
	 * shows a deleted note.
	 */
	private void refreshNotes() {
		supportInvalidateOptionsMenu();
		adapter.notifyDataSetChanged();
		if (adapter.getCount() < 1 && DeviceHelper.isTablet()) {
			((TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment)).closeTranslation();
		}
	}
}
