/*
 * Shows one dictionary article in a WebView and keeps every action surface (menu, toolbars, find
 * bars, banners, popup) in step with the word currently shown. A request arrives as a Bundle
 * through loadRequest and goes to the search controller; the TranslationController made in
 * createTranslationView renders the HTML and reports back through its overridden callbacks and a
 * listener that ends the busy state once the item has settled. The busy, translationClosed and
 * blocksCollapsed flags and the sound and morphology link pairs parsed from the HTML are shared
 * state that the menu and toolbar code reads on every menu invalidation. onPrepareOptionsMenu
 * sends the work either to the action bar menu and bottom toolbar (tabletMode) or to the in-page
 * tablet toolbar. initialize must run once, from the first onResume after the view exists, before
 * loadRequest can reach the controller, and the article store is open only between onStart and
 * onStop.
 */
package com.torvibex.dictionary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.ActionMenuItem;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.component.http_downloader.DownloadJob;
import com.torvibex.component.http_downloader.DownloadStatus;
import com.torvibex.container.ActionHelper;
import com.torvibex.container.AdBanner;
import com.torvibex.container.AdManager;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.PurchaseManager2;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.ProductActivity;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.SettingsActivity;
import com.torvibex.container.SettingsFontActivity;
import com.torvibex.container.SettingsMyViewActivity;
import com.torvibex.container.SettingsMyViewFragment;
import com.torvibex.container.TextViewHelper;
import com.torvibex.container.content.ContentFilter;
import com.torvibex.container.download.DownloadState;
import com.torvibex.container.download.DownloadListener;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.container.flashcard.ui.FCAddingCardsActivity;
import com.torvibex.container.flashcard.ui.FCAddingCardsDialog;
import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.notes.NoteDialog;
import com.torvibex.container.notes.NotesDatabase;
import com.torvibex.container.product.DownloadBase;
import com.torvibex.container.products.Features;
import com.torvibex.container.products.HiddenBlocksStore;
import com.torvibex.container.product.Product2;
import com.torvibex.container.products.SpellingSupport;
import com.torvibex.container.evrivo_games.GamesHelper;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.container.util.ActivityHelper;
import com.torvibex.container.util.HtmlUtils;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.LanguageHelper;
import com.torvibex.security.trial.TrialManager;
import com.torvibex.container.util.ResourceUtils;
import com.evrivo.analytics.AppIndexing;
import com.evrivo.branding.Branding;
import com.evrivo.branding.dialog.WordListDialog;
import com.evrivo.branding.sync.ShareDialog;
import com.evrivo.branding.sync.SyncListener;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ItemFlags;
import com.evrivo.core.Language;
import com.evrivo.core.PictureDownload;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.SettingsHelper;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.ArticleActions;
import com.evrivo.core.storage.ArticleStore;
import com.evrivo.core.storage.FavoritesStore;
import com.evrivo.translation.ArticleEntry;
import com.evrivo.translation.TranslationController;
import com.evrivo.translation.TranslationSource;
import com.evrivo.translation.article.HideBlocks;
import com.evrivo.translation.article.TextEntry;
import com.evrivo.translation.navigation.request.RequestKind;
import com.evrivo.translation.navigation.request.TranslationRequest;
import com.evrivo.widget.SimpleEditText;
import com.evrivo.widget.WebView;
import com.evrivo.wrappers.engine.JNIEngine;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the download manager listener, the download state listener and the search controller's
 * action listener, which sends openRequest, onWordLink, isSwipeEnabled and onItemShown here while
 * this fragment is registered.
 */
public class TranslationFragment extends Fragment implements DownloadManager.Listener,
		DownloadListener, DictionaryController.SearchActionListener
{
	/**
	 * Registered in initialize, either at once or after a favorites sync finishes, so it can still
	 * be null in onDestroy, which only unregisters it when set.
	 */
	private ContentObserver favoritesObserver;
	/**
	 * Set in onAttach by a cast, so the host must be an ActionBarActivity.
	 */
	protected ActionBarActivity activity;
	View rootView;
	protected WebView webView;
	private TextView noMatchView;
	/**
	 * Each pair is (dictionary id, entry id), parsed from the article HTML in onTranslationReady
	 * and null when the HTML has no usable link. When set, they take priority over the item's own
	 * sound index and the morphology check.
	 */
	private Pair<Integer, Integer> morphoLinkIds, soundLinkIds;
	/**
	 * True for a TranslationActivity host, or for a ShareActivity on a non-tablet device. It
	 * chooses the action bar menu plus topBar and bottomToolbar layout; when false, the in-page
	 * tabletToolbar is used.
	 */
	protected boolean tabletMode;
	protected View popupView;
	protected View loadingView, demoView, promoView;
	/**
	 * Created by createTopBar, and only in tabletMode, so every use is null-checked or sits on a
	 * tabletMode-only path.
	 */
	protected ActionBarHolder topBar;
	/**
	 * Ids of the menu items visible after the last full menu update. While busy, only these stay
	 * visible (and disabled), so the action bar keeps its layout during a load.
	 */
	private LinkedList<Integer> recentMenuIds;
	/**
	 * Changed through setBusy, except in closeTranslation, which sets it directly so that the
	 * following setBusy(false) counts as a change.
	 */
	private boolean busy;
	/**
	 * Set 277 ms into a load of a special item, so the next menu preparation runs the full update
	 * even though the fragment is still busy; cleared after that one pass.
	 */
	private boolean pendingHideHeader;
	private Menu menuRef;
	/**
	 * The request that is showing. loadRequest replaces it, the controller listener rebuilds it
	 * from the loaded item (keeping the "flags" bundle), and closeTranslation sets it to null.
	 */
	public Bundle arguments;
	/**
	 * Three states: null when there is no current item or it has no hide blocks, otherwise whether
	 * its blocks are collapsed. Every unboxing of it is guarded by a null check first.
	 */
	private Boolean blocksCollapsed = null;
	private WordListDialog wordListDialog;
	private AppIndexing appIndexing;
	private TranslationCallbacks callbacks;
	private ArticleStore articleStore;
	/**
	 * Makes the first onResume run initialize and later resumes only refresh the menu.
	 */
	private boolean initialized;
	public TranslationController translationController;
	private TranslationController popupController;
	private boolean destroyed;
	/**
	 * Starts true, so toolbars, menu updates and reloads stay idle until the first loadRequest
	 * opens a translation.
	 */
	private boolean translationClosed = true;
	private Handler mainHandler;
	/**
	 * Set by the settings observer while a translation is open, and consumed by resumeTranslation,
	 * which then loads the request again.
	 */
	private boolean contentChanged;
	private ContentObserver settingsObserver;
	protected FavoritesStore favoritesStore;
	protected DictionaryController searchController;
	/**
	 * Built lazily by the first ITEMS request and kept for later requests.
	 */
	private TabStrip tabStrip;
	/**
	 * Exists only outside tabletMode; built by createPage in initialize.
	 */
	TabletToolbar tabletToolbar;
	/**
	 * Exists only in tabletMode; built in initialize on the activity's bottom bar container.
	 */
	BottomToolbar bottomToolbar;
	/**
	 * Last known visibility of the two switch-block menu items, taken from the page script's
	 * reply. Being static, they are shared by all instances; updateMenuIcons(null) reapplies them
	 * without asking the page again.
	 */
	private static volatile boolean expandedVisible = false;
	private static volatile boolean collapsedVisible = false;

	/**
	 * Supplies the search hint to both kinds of find bar; the bars call it again whenever the
	 * input changes size or the counter is refreshed.
	 */
	private final SearchBar.HintProvider hintProvider = new SearchBar.HintProvider() {
		// Read once, when the fragment object is built, so a later change of the controller mode
		// does not change hints for this instance.
		private final boolean isDictionaryMode = DictionaryController.Mode.current() == DictionaryController.Mode.DICTIONARY;

		@Override
		public String getHint(final Context ctx) {
			// The controller can still be null before initialize has run, and then the hint is
			// asked for as if no article were shown.
			WordItem wordItem = null;
			if (translationController != null) {
				wordItem = translationController.getCurrentItem();
			}
			// The flag passed on is true only in dictionary mode while the current item is an
			// article.
			return Branding.getInstance().getSearchHint(ctx, isDictionaryMode && wordItem != null && wordItem.isArticle());
		}
	};

	/**
	 * Stops whatever is running (the popup controller if one exists, else the main one) and
	 * returns a controller bound to the popup WebView. All its callbacks are empty, so it only
	 * renders the item without touching the fragment's menu or toolbars.
	 */
	private TranslationController createPopupController(final android.webkit.WebView webView) {
		stopTranslation();
		return new TranslationController(activity, searchController, webView, false) {
			@Override
			public View getContainerView() {
				// No container view and not embedded: the popup controller has no layout of its
				// own to manage.
				return null;
			}

			@Override
			public boolean isEmbedded() {
				return false;
			}

			@Override
			public void onUpdate() {

			}

			@Override
			public void onItemLoaded(final WordItem item) {

			}

			@Override
			public void onExtraContent(final WordItem item, final String header, final String article, final TranslationSource pronounceSource) {

			}

			@Override
			public void onTranslationReady(final String sound, final TranslationSource pronounceSource) {

			}

			@Override
			public void onProgress(final int progress, final String message) {

			}

			@Override
			public void onDataReceived(final JSONObject data) {
			}
		};
	}

	/**
	 * Builds the context object sent to the page script; null arguments are left out. For example
	 * ("icon_tablet", false, "tablet") gives
	 * {"action":"icon_tablet","no_actions":false,"toolbar":"tablet"}. dispatchJsonAction reads the
	 * same keys from the "context" object of the replies.
	 */
	private String buildActionJson(final String action, final Boolean noActions, final String toolbar) {
		String result = null;
		try {
			JSONObject object = new JSONObject();
			if (action != null) {
				object.put("action", action);
			}
			if (noActions != null) {
				object.put("no_actions", noActions);
			}
			if (toolbar != null) {
				object.put("toolbar", toolbar);
			}

			result = object.toString();
		} catch (JSONException e) {
			// On a JSON error the method returns null, and that null is what the caller passes to
			// runScript.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Menu update for the layout without tabletMode: the article buttons live in tabletToolbar,
	 * and the menu only carries the back and forward arrows with their disabled twins.
	 */
	private void updateMenu(final Menu menu, final boolean noActions) {
		// updateButtons returns false when it computed no state (closed, no item or no article).
		// Then only the disabled-arrow placeholders are hidden, and only when actions are allowed
		// and history navigation applies.
		if (!updateButtons(tabletToolbar, noActions)) {
			if (!noActions && isMenuEnabled()) {
				menu.findItem(R.id.back_dis).setVisible(false);
				menu.findItem(R.id.forward_dis).setVisible(false);
			}
			return;
		}
		if (isMenuEnabled()) {
			// Each arrow and its disabled twin are exclusive: for example, canGoBack true shows
			// back and hides back_dis.
			menu.findItem(R.id.back).setEnabled(true).setVisible(translationController.canGoBack());
			menu.findItem(R.id.back_dis).setVisible(!translationController.canGoBack());
			menu.findItem(R.id.forward).setEnabled(true).setVisible(translationController.canGoForward());
			menu.findItem(R.id.forward_dis).setVisible(!translationController.canGoForward());
		}
		// Reached only when updateButtons returned true, so the current item is non-null here. The
		// find bar is hidden under noActions, for demo entries and where Branding hides search for
		// the item.
		tabletToolbar.search.setSearchHidden(noActions || translationController.getCurrentItem().isDemo() || Branding.getInstance().isSearchHidden(translationController.getCurrentItem()));
	}

	/**
	 * Menu-toolbar variant for tabletMode: every availability flag is computed once, then each
	 * menu item is matched by id and only the fitting member of each add/remove pair is shown. A
	 * null word item leaves the menu as it is.
	 */
	private void updateMenuItems(final Menu menu, final boolean noActions, final WordItem wordItem) {
		if (wordItem != null) {
			WordItem currentWord = null;
			// Under noActions currentWord stays null, and every availability check that needs it
			// then returns false.
			if (!noActions) {
				currentWord = searchController.findDictionaryItem(searchController.getBaseItem(wordItem));
			}

			// The flashcard mode depends on the list type of the current article, so one word can
			// allow one or many cards depending on where it was opened.
			final FlashCardBox.FlashcardMode flashcardMode = Branding.getInstance().getFlashcardMode(translationController.getArticle().getListType());
			final boolean voiceVisible = isVoiceVisible(noActions, wordItem);
			final boolean showHideBlock = isHideBlockEnabled(noActions);
			final boolean favoritesAvailable = isFavoriteAvailable(noActions, wordItem, currentWord);
			final boolean favoritesAddable = isFavoriteAddable(currentWord, favoritesAvailable);
			final boolean flashcardAvailable = isFlashcardAvailable(noActions, wordItem, flashcardMode);
			final boolean flashcardAddable = isFlashcardAddable(currentWord, flashcardMode, flashcardAvailable);
			final boolean spellingActive = isSpellingActive(wordItem);
			final boolean spellingIconVisible = isSpellingAvailable(wordItem, voiceVisible);
			for (int i = 0; i < menu.size(); i++) {
				final MenuItem menuItem = menu.getItem(i);
				switch (menuItem.getItemId()) {

					case R.id.pract_pron:
						setMenuItemState(menuItem, isPractPronAvailable(noActions, wordItem));
						break;

					case R.id.morpho:
						setMenuItemState(menuItem, isMorphoVisible(noActions, wordItem));
						break;

					case R.id.voice:
						setMenuItemState(menuItem, voiceVisible);
						break;

					// showHideBlock is only true when blocksCollapsed is non-null, so it is safe
					// to unbox in this and the next case.
					case R.id.hideblock_expand:
						// isHideBlockEnabled requires blocksCollapsed to be non-null, so the
						// short-circuit keeps the null Boolean from being unboxed.
						setMenuItemState(menuItem, showHideBlock && blocksCollapsed);
						break;

					case R.id.hideblock_collapse:
						setMenuItemState(menuItem, showHideBlock && !blocksCollapsed);
						break;

					// Both switch-block items are handled alike: first the statics from the last
					// page reply are reapplied, then the page is asked again. Its reply comes back
					// later through dispatchJsonAction and updateMenuIcons(json). This runs once
					// for each of the two ids present in the menu.
					case R.id.switchblock_expand:
					case R.id.switchblock_collapse:
						updateMenuIcons((JSONObject)null);
						translationController.runScript(buildActionJson("icons_handheld", noActions, null));
						break;

					case R.id.favorites_add:
						setMenuItemState(menuItem, favoritesAvailable && favoritesAddable);
						break;

					case R.id.favorites_del:
						setMenuItemState(menuItem, favoritesAvailable && !favoritesAddable);
						break;

					case R.id.flashcards_add:
						setMenuItemState(menuItem, flashcardAvailable && flashcardAddable);
						break;

					case R.id.flashcards_del:
						setMenuItemState(menuItem, flashcardAvailable && !flashcardAddable);
						break;

					case R.id.spelling_add:
						setMenuItemState(menuItem, spellingIconVisible && !spellingActive);
						break;

					case R.id.spelling_del:
						setMenuItemState(menuItem, spellingIconVisible && spellingActive);
						break;
				}
			}
		}
	}

	/**
	 * Null-safe form of isDemo(), used where the current item can be missing.
	 */
	private boolean isDemoEntry(final WordItem wordItem) {
		return wordItem != null && wordItem.isDemo();
	}

	/**
	 * True when the word is in the article store and enabled there; articleStore is only open
	 * between onStart and onStop.
	 */
	private boolean isSpellingActive(final WordItem wordItem) {
		return wordItem.getWord() != null && articleStore.contains(wordItem) && articleStore.isEnabled(wordItem);
	}

	/**
	 * Chinese words need the voice button to be visible as well. The language comes from the
	 * word's list, normalized before the lookup.
	 */
	private boolean isSpellingAvailable(final WordItem wordItem, final boolean voiceVisible) {
		final Language language = Language.fromCode(LanguageHelper.normalize(searchController.getDictionaryInfo().getList(wordItem
				.getListId()).getLanguageCode()));
		return Branding.getInstance().isSpellingEnabled() && (!language.code.equals(Language.Chinese.code) || voiceVisible) && isSpellingSupported(wordItem);
	}

	private boolean isFavoriteAddable(final WordItem currentWord, final boolean favoritesAvailable) {
		// Parsed as (active && mode 0) ? not yet a favorite : favoritesAvailable. Outside mode 0 an
		// active button is always "add".
		return favoritesAvailable && Branding.getInstance().getFavoritesMode() == 0 ? !favoritesStore.contains(
				currentWord) : favoritesAvailable;
	}

	/**
	 * All conditions must hold: actions allowed, a favorites store, an article that is not a demo,
	 * and a dictionary item to store.
	 */
	private boolean isFavoriteAvailable(final boolean noActions, final WordItem wordItem, final WordItem currentWord) {
		return !noActions &&
				favoritesStore != null &&
				wordItem.isArticle() &&
				!wordItem.isDemo() &&
				currentWord != null;
	}

	/**
	 * The null check on blocksCollapsed is what lets callers unbox it when this returns true.
	 */
	private boolean isHideBlockEnabled(final boolean noActions) {
		return Branding.getInstance().isHideBlocksEnabled() && !noActions && blocksCollapsed != null;
	}

	/**
	 * In many-cards mode the button always adds. Otherwise it adds unless a card exists for the
	 * word and is active: an existing inactive card gives "add", which addFlashcard reactivates.
	 */
	private boolean isFlashcardAddable(final WordItem currentWord,
											final FlashCardBox.FlashcardMode flashcardMode,
											final boolean flashcardAvailable) {
		return flashcardAvailable && (flashcardMode == FlashCardBox.FlashcardMode.MANY_CARDS_FOR_ARTICLE ||
				!searchController.getFlashcards().contains(currentWord, flashcardMode) ||
				!searchController.getFlashcards().find(currentWord, flashcardMode).isActive());
	}

	/**
	 * Combines the base checks with the feature switch and, in one-card mode, requires an article.
	 * The callbacks may veto the result but never turn a false into true.
	 */
	private boolean isFlashcardAvailable(final boolean noActions, final WordItem wordItem,
										 final FlashCardBox.FlashcardMode flashcardMode) {
		boolean flashcardAvailable = isFlashcardAddableFor(noActions, wordItem);
		flashcardAvailable &=
				Branding.getInstance().isFlashcardsEnabled() && (flashcardMode == FlashCardBox.FlashcardMode.MANY_CARDS_FOR_ARTICLE ||
						wordItem.isArticle());
		if (flashcardAvailable && callbacks != null) {
			flashcardAvailable &= callbacks.isFlashcardEnabled();
		}
		return flashcardAvailable;
	}

	/**
	 * Items are always enabled; visibility alone carries the state, so the add and remove members
	 * of a pair take turns.
	 */
	private void setMenuItemState(final MenuItem item, final boolean enabled) {
		item.setEnabled(true);
		item.setVisible(enabled);
	}

	/**
	 * Clicks become a synthetic ActionMenuItem carrying the button's current id. The update
	 * methods rewrite those ids (for example favorites becomes favorites_add or favorites_del), so
	 * one button dispatches different actions. Non-clickable buttons, disabled while busy, are
	 * ignored.
	 */
	protected TabletToolbar createPage(final View container, final WebView webView) {
		return new TabletToolbar(activity, container.findViewById(R.id.toolbar_tablet), webView,
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						if (v.isClickable()) {
							onOptionsItemSelected(new ActionMenuItem(activity, Menu.NONE, v.getId(),
									Menu.NONE, Menu.NONE, null));
						}
					}
				}, hintProvider);
	}

	/**
	 * Shared button group for the bottom and tablet toolbars. Subclasses choose icon drawables and
	 * the mode string the page script gets back in its replies.
	 */
	private abstract static class ToolbarButtons {
		public final ActionBarActivity activity;
		protected final View container;
		protected final ImageView morphoButton, hideBlockButton, switchBlockButton, practPron, voiceButton,
				favoritesButton, flashcardButton, spellingButton, notesButton;

		/**
		 * Each button is looked up by id, or by a tag holding the id, and is tagged with its
		 * layout id when it has no tag. The tag keeps the button findable by its original id after
		 * the update code has changed its id. Every button but practPron must exist in the layout.
		 */
		public ToolbarButtons(final ActionBarActivity activity, final View container, final android.webkit.WebView webView, final View.OnClickListener listener) {
			this.activity = activity;
			this.container = container;

			morphoButton = findButton(R.id.morpho);
			morphoButton.setOnClickListener(listener);
			if (morphoButton.getTag() == null) {
				morphoButton.setTag(morphoButton.getId());
			}
			hideBlockButton = findButton(R.id.hideblock);
			hideBlockButton.setOnClickListener(listener);
			if (hideBlockButton.getTag() == null) {
				hideBlockButton.setTag(hideBlockButton.getId());
			}
			switchBlockButton = findButton(R.id.switchblock);
			switchBlockButton.setOnClickListener(listener);
			if (switchBlockButton.getTag() == null) {
				switchBlockButton.setTag(switchBlockButton.getId());
			}
			// The practical pronunciation button is optional; every later use null-checks it.
			practPron = findButton(R.id.pract_pron);
			if (practPron != null) {
				practPron.setOnClickListener(listener);
				if (practPron.getTag() == null) {
					practPron.setTag(practPron.getId());
				}
			}
			voiceButton = findButton(R.id.voice);
			voiceButton.setOnClickListener(listener);
			if (voiceButton.getTag() == null) {
				voiceButton.setTag(voiceButton.getId());
			}
			favoritesButton = findButton(R.id.favorites);
			favoritesButton.setOnClickListener(listener);
			if (favoritesButton.getTag() == null) {
				favoritesButton.setTag(favoritesButton.getId());
			}
			flashcardButton = findButton(R.id.add_or_remove_flashcard);
			flashcardButton.setOnClickListener(listener);
			if (flashcardButton.getTag() == null) {
				flashcardButton.setTag(flashcardButton.getId());
			}
			spellingButton = findButton(R.id.add_or_remove_spelling);
			spellingButton.setOnClickListener(listener);
			if (spellingButton.getTag() == null) {
				spellingButton.setTag(spellingButton.getId());
			}
			notesButton = findButton(R.id.yes_or_no_notes);
			notesButton.setOnClickListener(listener);
			if (notesButton.getTag() == null) {
				notesButton.setTag(notesButton.getId());
			}
		}

		// Buttons are looked up by id first, then by a tag holding the id
		<T> T findButton(final int id) {
			// Unchecked cast: the assigned field's type decides the result, and a missing view
			// gives null.
			final View result = container.findViewById(id);
			return (T) (result == null ? container.findViewWithTag(id) : result);
		}

		/**
		 * The buttons whose clickability and visibility are managed as a group. The notes button
		 * is not in this list, so setButtonsDisabled and hasVisibleButton leave it out; the null
		 * check in each loop covers a missing practPron.
		 */
		protected List<View> visibleButtons() {
			return Arrays.asList((View) morphoButton, hideBlockButton, switchBlockButton, voiceButton, favoritesButton,
					flashcardButton, spellingButton, practPron);
		}

		/**
		 * Only clickability changes; the click listeners test isClickable, so taps are dropped
		 * while busy and the buttons keep their look.
		 */
		public void setButtonsDisabled(final boolean disabled) {
			for (final View button : visibleButtons()) {
				if (button != null) {
					button.setClickable(!disabled);
				}
			}
		}

		/**
		 * Sent to the page as "toolbar" in buildActionJson and matched again in applyTabletAction
		 * to find which toolbar a reply belongs to.
		 */
		abstract String getMode();
		void setButtonsVisibility(final int visibility) {
			for (final View button : visibleButtons()) {
				if (button != null) {
					button.setVisibility(visibility);
				}
			}
		}
		public abstract void setHideBlockIcon(boolean collapsed);

		public void hideBar() {
			container.setVisibility(View.GONE);
		}

		public abstract void setSwitchBlockIcon(boolean collapsed);

		public abstract void setFavoritesIcon(boolean addable);

		protected boolean hasVisibleButton() {
			for (final View button : visibleButtons()) {
				if (button != null && button.getVisibility() == View.VISIBLE) {
					return true;
				}
			}
			return false;
		}

		/**
		 * The bar is shown only while at least one managed button is visible; otherwise hideBar
		 * removes it from the layout.
		 */
		public void updateVisibility() {
			if (hasVisibleButton()) {
				container.setVisibility(View.VISIBLE);
			} else {
				hideBar();
			}
		}

		public abstract void setFlashcardIcon(boolean addable);

		public abstract void setSpellingIcon(boolean addable);

		/**
		 * The icon tells whether the word already has a note; the id that updateNoteButton gives
		 * the button decides the click action.
		 */
		public void setNotesIcon(final boolean addable)
		{
			notesButton.setImageDrawable(ResourceUtils.getDrawable(activity, addable ? R.drawable
					.toolbar_notes_yes : R.drawable.toolbar_notes_no));
		}

	}

	/**
	 * Toolbar used in tabletMode, with a direction button and a launch button added to the shared
	 * group.
	 */
	static class BottomToolbar extends ToolbarButtons {

		View launchButton;
		View directionButton;

		private BottomToolbar(final ActionBarActivity activity, final View container, final android.webkit.WebView webView, final View.OnClickListener listener, final ActionBarNavigation.NavigationListener navListener) {
			super(activity, container, webView, listener);
			directionButton = findButton(R.id.direction);
			directionButton.setOnClickListener(listener);
			if (directionButton.getTag() == null) {
				directionButton.setTag(directionButton.getId());
			}
			launchButton = findButton(R.id.launch);
			launchButton.setOnClickListener(listener);
			if (launchButton.getTag() == null) {
				launchButton.setTag(launchButton.getId());
			}
		}

		@Override
		protected List<View> visibleButtons() {
			// Copies the base list into an ArrayList, because Arrays.asList returns a list of
			// fixed size that addAll cannot grow.
			final List<View> buttons = new ArrayList<View>(super.visibleButtons());
			buttons.addAll(Arrays.asList(directionButton, launchButton));
			return buttons;
		}

		@Override
		String getMode() {
			return "bottom";
		}

		@Override
		public void setHideBlockIcon(final boolean collapsed) {
			hideBlockButton.setImageDrawable(ResourceUtils.getDrawable(activity,
					collapsed ? R.drawable.icn_hideblock_expand
							: R.drawable.icn_hideblock_collapse));
		}

		@Override
		public void hideBar() {
			container.setVisibility(View.GONE);
		}

		@Override
		public void setSwitchBlockIcon(final boolean collapsed) {
			switchBlockButton.setImageDrawable(ResourceUtils.getDrawable(activity,
					collapsed ? R.drawable.icn_hideblock_expand
							: R.drawable.icn_hideblock_collapse));
		}

		@Override
		public void setFavoritesIcon(final boolean addable) {
			favoritesButton.setImageDrawable(ResourceUtils.getDrawable(activity,
					addable ? R.drawable.icn_add_favorites : R.drawable.icn_add_favorites_dis));
		}

		@Override
		public void setFlashcardIcon(final boolean addable) {
			flashcardButton.setImageDrawable(ResourceUtils.getDrawable(activity,
					addable ? R.drawable.icn_flashcard_add : R.drawable.icn_flashcard_remove));
		}

		@Override
		public void setSpellingIcon(final boolean addable) {
			spellingButton.setImageDrawable(ResourceUtils.getDrawable(activity,
					addable ? R.drawable.spelling_add : R.drawable.spelling_remove));
		}
	}

	/**
	 * In-page toolbar used outside tabletMode; it also carries the find bar built from the
	 * toolbar's own search icon and panel.
	 */
	static class TabletToolbar extends ToolbarButtons {

		public final SearchBar search;

		public TabletToolbar(final ActionBarActivity activity, final View container,
							 final android.webkit.WebView webView,
							 final View.OnClickListener listener,
							 final SearchBar.HintProvider hintProvider) {
			super(activity, container, webView, listener);
			// No visibility listener is passed, so opening or closing the bar calls its
			// applyLayout, which is empty for both inline variants.
			search = SearchBarFactory.create(activity,
					(ImageView)container.findViewById(R.id.search),
					(ViewGroup)container.findViewById(R.id.searchc),
					webView,
					null, hintProvider);
		}

		@Override
		public void setButtonsDisabled(final boolean disabled) {
			super.setButtonsDisabled(disabled);
			search.setControlsDisabled(disabled);
		}

		@Override
		String getMode() {
			return "tablet";
		}

		@Override
		public void setHideBlockIcon(final boolean collapsed) {
			hideBlockButton.setImageDrawable(ResourceUtils.getDrawable(activity,
					collapsed ? R.drawable.icn_hideblock_expand_tablet
							: R.drawable.icn_hideblock_collapse_tablet));
		}

		@Override
		public void setSwitchBlockIcon(final boolean collapsed) {
			switchBlockButton.setImageDrawable(ResourceUtils.getDrawable(activity,
					collapsed ? R.drawable.icn_switchblock_expand_tablet
							: R.drawable.icn_switchblock_collapse_tablet));
		}

		@Override
		public void setFavoritesIcon(final boolean addable) {
			favoritesButton.setImageDrawable(ResourceUtils.getDrawable(activity,
					addable ? R.drawable.icn_toolbar_add_favorites
							: R.drawable.icn_toolbar_add_favorites_already));
		}

		@Override
		protected boolean hasVisibleButton() {
			// An available search icon or an open find panel keeps the bar visible even when no
			// article button is shown.
			return super.hasVisibleButton() || search.searchIcon.getVisibility() == View.VISIBLE ||
					search.isOpen();
		}

		@Override
		public void setFlashcardIcon(final boolean addable) {
			flashcardButton.setImageDrawable(ResourceUtils.getDrawable(activity,
					addable ? R.drawable.icn_toolbar_flashcard_add
							: R.drawable.icn_toolbar_flashcard_remove));
		}

		/**
		 * Clears the query text and refreshes the counter and hint for the empty input.
		 */
		public void resetSearch() {
			search.clearInput();
			search.updateCounter();
		}

		@Override
		public void setSpellingIcon(final boolean addable) {
			// Picks the drawable from both the addable state and the device class, giving four
			// possible icons.
			spellingButton.setImageDrawable(ResourceUtils.getDrawable(activity,
					addable ? (DeviceHelper.isTablet() ? R.drawable.spelling_add_tablet
							: R.drawable.spelling_add) : (DeviceHelper.isTablet() ? R.drawable.spelling_remove_tablet : R
							.drawable.spelling_remove)));
		}
	}

	/**
	 * Maps a word to the item kept in the article store. For Chinese, the games dictionary is
	 * searched with word and alternate word ordered by the list's alphabet; no match falls back to
	 * the dictionary item of the base word. Words outside Chinese, Korean and Japanese then have
	 * their word normalized.
	 */
	public WordItem resolveWordItem(final WordItem wordItem) {
		final String code = wordItem.getDictionaryInfo().getLanguage().code;
		WordItem resultItem;
		if (code.equals(Language.Chinese.code)) {
			final Dictionary dict = GamesHelper.getDictionary(code);
			// When the list uses the hieroglyph alphabet the lookup order is [word, altWord],
			// otherwise [altWord, word].
			final boolean fromHiero = dict.getAlphabet(wordItem
					.getListId()) == JNIEngine.Alphabet.EAlphabet_Chin_Hierogliph;
			final List<String> words = fromHiero ? Arrays.asList(wordItem.getWord(),
					wordItem.getAltWord())
					: Arrays.asList(wordItem.getAltWord(), wordItem.getWord());
			final int index = GamesHelper.findWord(dict, words, true);
			if (index < 0) {
				// no match in the Chinese dictionary
				resultItem = searchController.findDictionaryItem(searchController
						.getBaseItem(wordItem));
			} else {
				resultItem = dict.getItem(null, index, false, false);
			}
		} else {
			resultItem = wordItem;
		}
		// The normalized word below is set on the object that copy() returns.
		resultItem = resultItem.copy();
		if (!Arrays.asList(Language.Chinese.code, Language.Korean.code,
				Language.Japanese.code).contains(code)) {
			resultItem.setWord(GamesHelper.normalizeWord(resultItem,
					searchController.getDictionaryInfo()));
		}
		return resultItem;
	}

	/**
	 * Defaults for hosts: content visible, no bar, the standard flashcard and morphology
	 * activities, and empty message, busy and intent hooks. Subclasses must still supply
	 * onItemLoaded and onArticleLoaded.
	 */
	public abstract static class DefaultTranslationCallbacks implements TranslationCallbacks {

		@Override
		public boolean isContentVisible() {
			return true;
		}

		@Override
		public boolean isBarVisible() {
			return false;
		}

		@Override
		public Class getFlashcardActivityClass() {
			return FCAddingCardsActivity.class;
		}

		@Override
		public Class getMorphoActivityClass() {
			return TranslationMorphoActivity.class;
		}

		@Override
		public boolean isFlashcardEnabled() {
			return Branding.getInstance().isFlashcardsEnabled();
		}

		@Override
		public void onMessage(final int progress, final String message) { }

		@Override
		public void onBusyChanged(final boolean busy) { }

		@Override
		public void prepareIntent(final Intent morphoIntent) { }
	}

	/**
	 * Hooks through which the host activity shapes the fragment. callbacks may be null, and every
	 * use in this class checks it first.
	 */
	public interface TranslationCallbacks {
		void onMessage(int progress, String message);
		boolean isContentVisible();
		boolean isBarVisible();
		void onItemLoaded(WordItem item);
		void onBusyChanged(boolean busy);
		Class getMorphoActivityClass();
		Class getFlashcardActivityClass();
		boolean isFlashcardEnabled();
		void prepareIntent(Intent morphoIntent);
		void onArticleLoaded(WordItem item);
	}

	/**
	 * With a page reply, recomputes the two static switch-block flags; with null, only reapplies
	 * the stored flags. Either way menuRef must already hold a menu that has both switch-block
	 * items.
	 */
	private void updateMenuIcons(final JSONObject json) {
		if (json != null) {
			Boolean switchBlockExpanded = null;
			final boolean switchBlockShown = translationController.getCurrentItem().hasSwitchBlocks() & Branding
					.getInstance().isSwitchBlocksEnabled();

			Branding.SwitchConfig config = readSwitchConfig(json);
			if (switchBlockShown && config.enabled) {
				// Stays null unless the item has switch blocks, the feature is on and the config
				// is enabled. Otherwise, for example, a config id of switchblock_expand gives
				// true, so only the expand item is shown.
				switchBlockExpanded = config.id == R.id.switchblock_expand;
			}

			final boolean noActions = json.optJSONObject("context").optBoolean("no_actions");
			// Under no_actions both items are hidden, whatever the switch state.
			expandedVisible = !noActions && switchBlockExpanded != null && switchBlockExpanded;
			collapsedVisible = !noActions && switchBlockExpanded != null && !switchBlockExpanded;
		}

		setMenuItemState(menuRef.findItem(R.id.switchblock_collapse), collapsedVisible);
		setMenuItemState(menuRef.findItem(R.id.switchblock_expand), expandedVisible);
	}

	/**
	 * Handles the "icon_tablet" reply: the "toolbar" name picks the toolbar the request came from,
	 * and an unknown name drops the reply.
	 */
	private void applyTabletAction(final JSONObject json) {
		final ToolbarButtons toolbar;
		final String name = json.optJSONObject("context").optString("toolbar");
		if (name.equals("tablet")) {
			toolbar = tabletToolbar;
		} else if (name.equals("bottom")) {
			toolbar = bottomToolbar;
		} else {
			return;
		}
		final boolean switchBlocks = translationController.getCurrentItem().hasSwitchBlocks();
		final Boolean demoEntry = translationController.getCurrentItem().isDemo();
		final boolean switchBlockShown = switchBlocks & Branding.getInstance().isSwitchBlocksEnabled();
		final boolean noActions = json.optJSONObject("context").optBoolean("no_actions");
		final Branding.SwitchConfig config = readSwitchConfig(json);
		// Hidden for no_actions and demo entries; otherwise visible only when switch blocks apply
		// and the config is enabled.
		toolbar.switchBlockButton.setVisibility(noActions || demoEntry ? View.GONE : (switchBlockShown && config.enabled ? View.VISIBLE : View
				.GONE));
		if (toolbar.switchBlockButton.getVisibility() == View.VISIBLE) {
			final boolean isExpand = config.id == R.id.switchblock_expand;
			toolbar.setSwitchBlockIcon(isExpand);
			// The id decides which action a click dispatches, so it follows the icon: expand
			// config gives switchblock_expand, anything else switchblock_collapse.
			toolbar.switchBlockButton.setId(isExpand ? R.id.switchblock_expand
					: R.id.switchblock_collapse);
			toolbar.switchBlockButton.setClickable(true);
		}
		toolbar.updateVisibility();
	}

	/**
	 * Exactly one switch config is accepted; any other count throws, and the exception reaches the
	 * caller on the UI thread.
	 */
	private Branding.SwitchConfig readSwitchConfig(final JSONObject json) {
		List<Branding.SwitchConfig> configs = Branding.getInstance().getSwitchConfigs(json);
		if (configs.size() != 1) {
			throw new UnsupportedOperationException("Only one switch supported.");
		}
		return configs.get(0);
	}

	/**
	 * Clickability is set again here because setButtonsDisabled may have cleared it during the
	 * load.
	 */
	private void updatePractPronButton(final ToolbarButtons toolbar, final boolean noActions, final WordItem wordItem) {
		if (toolbar.practPron != null) {
			toolbar.practPron.setClickable(true);
			toolbar.practPron.setVisibility(!noActions && Branding.getInstance().hasPracticalPronunciation(
					wordItem) && wordItem.isArticle() ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isPractPronAvailable(final boolean noActions, final WordItem wordItem) {
		return !noActions && Branding.getInstance().hasPracticalPronunciation(
				wordItem) && wordItem.isArticle();
	}
	/**
	 * Base flashcard conditions shared by the menu and toolbar paths: feature available, actions
	 * allowed, a controller mode with flashcards, and not a demo.
	 */
	private boolean isFlashcardAddableFor(final boolean noActions, final WordItem wordItem) {
		return Branding.getInstance().isFlashcardsAvailable() && !noActions && DictionaryController.Mode.current().hasFlashcards() && !wordItem.isDemo();
	}

	private void updateMorphoButton(final ToolbarButtons toolbar, final boolean noActions, final WordItem wordItem) {
		toolbar.morphoButton.setClickable(true);
		toolbar.morphoButton.setVisibility(isMorphoVisible(
				noActions, wordItem) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Requires a non-demo article with morphology, a product that has morphology, and a list not
	 * hidden; then either a morphology link found in the HTML or Branding's own check is enough.
	 */
	private boolean isMorphoVisible(final boolean noActions, final WordItem wordItem) {
		return !noActions &&
				wordItem.hasMorphology() &&
				Features.isMorphologyAvailable(LaunchApplication.getCurrentProduct()) &&
				wordItem.isArticle() &&
				!searchController.isHiddenList(searchController.getBaseItem(wordItem)
						.getListId()) && !wordItem.isDemo() &&
				(morphoLinkIds != null || Branding.getInstance().hasMorphology(
						wordItem, searchController));
	}

	/**
	 * The visible state comes from the page's answer, which applyTabletAction handles later; here
	 * the button is hidden at once when switch blocks cannot apply, so a stale icon does not stay
	 * up meanwhile.
	 */
	private void updateSwitchBlockButton(final ToolbarButtons toolbar, final boolean noActions, final WordItem wordItem) {
		translationController.runScript(buildActionJson("icon_tablet", noActions, toolbar.getMode()));
		if (wordItem.isDemo() || !wordItem.hasSwitchBlocks() ||
				!Branding.getInstance().isSwitchBlocksEnabled()) {
			toolbar.switchBlockButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Works on the resolved store item rather than the shown one. Icon and id are only set for
	 * languages in SpellingSupport.LANGUAGES; visibility is set either way, and demo entries never
	 * show the button.
	 */
	private void updateSpellingIcon(final ToolbarButtons toolbar, final boolean voiceVisible) {
		if (Branding.getInstance().isSpellingEnabled()) {
			final WordItem wordItem = currentWordItem();
			final Language language = Language.fromCode(LanguageHelper.normalize(searchController
					.getDictionaryInfo().getList(wordItem.getListId()).getLanguageCode()));
			boolean show = (!language.code.equals(Language.Chinese.code)
					|| voiceVisible) && isSpellingSupported(wordItem);
			if (SpellingSupport.LANGUAGES.contains(language.code) && show) {
				// A word that is stored and enabled gets the remove icon and the spelling_del id;
				// any other word gets the add icon and spelling_add.
				final boolean addable = articleStore.contains(wordItem) &&
						articleStore.isEnabled(
						wordItem);
				toolbar.setSpellingIcon(!addable);
				toolbar.spellingButton.setId(addable ? R.id.spelling_del
						: R.id.spelling_add);
				toolbar.spellingButton.setClickable(true);
			}
			toolbar.spellingButton.setVisibility(!show || wordItem.isDemo() ?
					View.GONE : View.VISIBLE);
		} else {
			toolbar.spellingButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs the language's content installed: the base found for the language if there is one,
	 * otherwise the language as a whole. Chinese then qualifies directly; other languages need a
	 * content filter with a dictionary that accepts the word.
	 */
	private boolean isSpellingSupported(final WordItem wordItem) {
		final Language language = wordItem.getDictionaryInfo().getLanguage();
		if (SpellingSupport.LANGUAGES.contains(language.code)) {
			final DownloadBase download = Product2.findBase(
					LaunchApplication.getCurrentProduct(), language.code);
			// && binds tighter than ||, so this reads (no base and language installed) or (a base
			// and that base installed).
			if (download == null &&
					GamesHelper.isInstalled(LaunchApplication.getCurrentProduct(), language.code)
					|| download != null &&
					GamesHelper.isBaseInstalled(LaunchApplication.getCurrentProduct(), download)) {
				if (language.code.equals(Language.Chinese.code)) {
					return true;
				}
				for (ContentFilter contentFilter : searchController.getConfig().getFilters()) {
					if (contentFilter.getDictionary() != null && contentFilter.accepts(wordItem)) {
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the dictionary item so updateFlashcardButton can reuse it; under noActions it
	 * returns null without a lookup.
	 */
	private WordItem updateFavoriteButton(final ToolbarButtons toolbar, final boolean noActions, final WordItem wordItem) {
		final WordItem currentWord = noActions ? null
				: searchController.findDictionaryItem(searchController.getBaseItem(wordItem));
		toolbar.favoritesButton.setVisibility(!noActions && favoritesStore != null
				&& !wordItem.isDemo() && wordItem.isArticle() &&
				currentWord != null ? View.VISIBLE : View.GONE);
		if (toolbar.favoritesButton.getVisibility() == View.VISIBLE) {
			// In favorites mode 0 the button toggles (add unless already stored); in any other
			// mode it always adds.
			final boolean addable = Branding.getInstance().getFavoritesMode() == 0 ? !favoritesStore.contains(
					currentWord) : true;
			toolbar.setFavoritesIcon(addable);
			toolbar.favoritesButton.setId(addable ? R.id.favorites_add
					: R.id.favorites_del);
			toolbar.favoritesButton.setClickable(true);
		}
		return currentWord;
	}

	/**
	 * Returns the visibility so updateSpellingIcon can apply the Chinese rule without computing it
	 * twice.
	 */
	private boolean updateVoiceButton(final ToolbarButtons toolbar, final boolean noActions, final WordItem wordItem) {
		toolbar.voiceButton.setClickable(true);
		boolean voiceVisible = isVoiceVisible(noActions,
				wordItem);
		toolbar.voiceButton.setVisibility(voiceVisible ? View.VISIBLE : View.GONE);
		return voiceVisible;
	}

	/**
	 * The sound condition reads (a parsed sound link) or (a sound index other than -1 and
	 * hasSound), because && binds tighter than ||.
	 */
	private boolean isVoiceVisible(final boolean noActions, final WordItem wordItem) {
		return !noActions &&
				(soundLinkIds != null || wordItem.getSoundIndex() != -1 &&
						wordItem.hasSound()) &&
				wordItem.isArticle() && !searchController.isHiddenList(
				searchController.getBaseItem(wordItem)
						.getListId()) && !Branding.getInstance().isSoundDisabled() &&
				!wordItem.isDemo();
	}

	private void updateHideBlockButton(final ToolbarButtons toolbar, final boolean noActions, final WordItem wordItem) {
		final boolean showHideBlock = (!noActions &&
				blocksCollapsed != null &&
				!wordItem.isDemo()) & Branding.getInstance().isHideBlocksEnabled();
		// Only shown when blocksCollapsed is known, so the unboxing below never sees null.
		toolbar.hideBlockButton.setVisibility(!showHideBlock ? View.GONE
				: View.VISIBLE);
		if (toolbar.hideBlockButton.getVisibility() == View.VISIBLE) {
			toolbar.setHideBlockIcon(blocksCollapsed);
			toolbar.hideBlockButton.setId(blocksCollapsed ? R.id.hideblock_expand
					: R.id.hideblock_collapse);
			toolbar.hideBlockButton.setClickable(true);
		}
	}

	/**
	 * Same rules as isFlashcardAvailable and isFlashcardAddable, applied to the button instead of
	 * menu items. When the callbacks are asked, show is already true, so the plain assignment
	 * gives the same result as an and.
	 */
	private void updateFlashcardButton(final ToolbarButtons toolbar, final boolean noActions, final WordItem wordItem, final WordItem currentWord) {
		final boolean flashcardAddable = isFlashcardAddableFor(
				noActions, wordItem);
		FlashCardBox.FlashcardMode flashcardMode = Branding.getInstance().getFlashcardMode(
				translationController.getArticle().getListType());
		boolean show = flashcardAddable && (flashcardMode == FlashCardBox.FlashcardMode.MANY_CARDS_FOR_ARTICLE ||
				wordItem.isArticle());
		show &= Branding.getInstance().isFlashcardsEnabled();
		if (show && callbacks != null) {
			show = callbacks.isFlashcardEnabled();
		}
		toolbar.flashcardButton.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			final boolean addable =
					flashcardMode == FlashCardBox.FlashcardMode.MANY_CARDS_FOR_ARTICLE
							|| !searchController
							.getFlashcards().contains(currentWord, flashcardMode) || !searchController.getFlashcards().find(
							currentWord, flashcardMode).isActive();
			toolbar.setFlashcardIcon(addable);
			toolbar.flashcardButton.setId(addable ? R.id.flashcards_add
					: R.id.flashcards_del);
			toolbar.flashcardButton.setClickable(true);
		}
	}

	/**
	 * Shown whenever notes are enabled and actions are allowed, also for demo entries. The id is
	 * note_yes or note_no after the database lookup, and both ids open the note dialog.
	 */
	private void updateNoteButton(final ToolbarButtons toolbar, final boolean noActions, final WordItem wordItem) {
		try
		{
			boolean show = Branding.getInstance().isNotesEnabled();
			show &= !noActions;
			toolbar.notesButton.setVisibility(!show ? View.GONE : View.VISIBLE);
			if (show)
			{
				toolbar.notesButton.setClickable(true);
				final boolean hasNote = NotesDatabase.open(getContext()).getNotes().hasNote(wordItem.getGlobalIndex(),
						wordItem.getDictionaryId());
				toolbar.notesButton.setId(hasNote ? R.id.note_yes : R.id.note_no);
				toolbar.setNotesIcon(hasNote);
			}
		}
		catch (SQLException e)
		{
			// On a database error the button keeps the visibility and clickability set above, with
			// its previous id and icon.
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when no toolbar state was computed: closed, no current item, or no article. In
	 * the closed case with visible content, the bar is hidden and nothing else is touched.
	 */
	private boolean updateButtons(final ToolbarButtons toolbar, final boolean noActions) {
		boolean result = true;
		// With no callbacks the content counts as visible.
		boolean contentVisible = callbacks != null ? callbacks.isContentVisible() : true;
		if (translationClosed) {
			promoView.setVisibility(View.GONE);
			setDemoVisibility(View.GONE);
			if (contentVisible) {
				toolbar.hideBar();
				return false;
			}
			// Closed with hidden content: the article buttons are hidden but the bar stays, and
			// the method goes on to compute the current item.
			hideAllButtons(toolbar);
			result = false;
		}
		final WordItem wordItem = translationController.getCurrentItem();
		if (contentVisible && wordItem == null) {
			result = false;
		} else if (wordItem == null || translationController.getArticle() == null) {
			result = false;
		} else {
			// Favorites runs before flashcards because it supplies the resolved word, and voice
			// before spelling because its visibility feeds the Chinese spelling rule.
			updateHideBlockButton(toolbar, noActions, wordItem);
			updateSwitchBlockButton(toolbar, noActions, wordItem);
			updateMorphoButton(toolbar, noActions, wordItem);
			updatePractPronButton(toolbar, noActions, wordItem);
			final boolean voiceVisible = updateVoiceButton(toolbar, noActions, wordItem);
			updateFlashcardButton(toolbar, noActions, wordItem, updateFavoriteButton(toolbar, noActions, wordItem));
			updateSpellingIcon(toolbar, voiceVisible);
			updateNoteButton(toolbar, noActions, wordItem);
			// Runs last, after every button has its visibility, so the bar only appears when
			// something in it is showing.
			toolbar.updateVisibility();
		}
		return result;
	}

	/**
	 * The notes button is left as it is, and the container is made visible rather than hidden.
	 */
	private void hideAllButtons(final ToolbarButtons toolbar) {
		toolbar.hideBlockButton.setVisibility(View.GONE);
		toolbar.switchBlockButton.setVisibility(View.GONE);
		toolbar.morphoButton.setVisibility(View.GONE);
		toolbar.flashcardButton.setVisibility(View.GONE);
		if (toolbar.practPron != null) {
			toolbar.practPron.setVisibility(View.GONE);
		}
		toolbar.voiceButton.setVisibility(View.GONE);
		toolbar.favoritesButton.setVisibility(View.GONE);
		toolbar.spellingButton.setVisibility(View.GONE);
		toolbar.container.setVisibility(View.VISIBLE);
	}

	/**
	 * A non-null article shows the popup, null closes it; closing an already hidden popup returns
	 * at once. Opening remembers the focused view and closes any open find bar; closing gives
	 * focus back to that view.
	 */
	private void showPopup(final WordItem item, final String header, final String article) {

		if ((article == null) && (popupView.getVisibility() == View.GONE)) {
			return;
		}
		final android.webkit.WebView webView = (android.webkit.WebView) popupView
				.findViewById(R.id.popup_web);
		TranslationController.resetWebView(webView.getContext(), webView);
		TranslationController.setupWebView(webView.getContext(), webView);
		// Loads an empty page first, so the previous popup content is gone before anything new is
		// shown.
		webView.loadDataWithBaseURL("shdd:/clear", "", "text/html", null, null);
		if (article != null) {
			// The popup controller is only built where Branding asks for one; otherwise the HTML
			// below is the whole popup.
			if (Branding.getInstance().hasPopupController()) {
				popupController = createPopupController(webView);
				popupController.init();
				popupController.load(item);
			}
			// The focused view is kept in the popup's tag and restored when the popup closes.
			popupView.setTag(activity.getCurrentFocus());
			TextView titleView = (TextView) popupView.findViewById(R.id.title);
			if (Branding.getInstance().showPopupTitle()) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(HtmlUtils.fromHtml(Branding.getInstance().formatPopupTitle(header)));
			} else {
				titleView.setVisibility(View.GONE);
			}
			webView.loadDataWithBaseURL("shdd:/translation", article, "text/html", null, null);
			if (topBar != null) {
				topBar.searchBar.setOpen(false);
			}
			if (tabletToolbar != null) {
				tabletToolbar.search.setOpen(false);
			}
		} else {
			if (popupView.getTag() instanceof View) {
				((View)popupView.getTag()).requestFocus();
				popupView.setTag(null);
			}
		}
		popupView.setVisibility(article != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * Dictionary item of the current item's base; can be null, which isFavoriteAvailable guards on
	 * the display path.
	 */
	private WordItem currentItemOrNull() {
		return searchController.findDictionaryItem(searchController.getBaseItem(translationController.getCurrentItem()));
	}

	/**
	 * The store form of the current item, used for all spelling store operations.
	 */
	private WordItem currentWordItem() {
		return resolveWordItem(translationController.getCurrentItem());
	}

	/**
	 * Once a popup controller exists it is the one stopped, and the main controller is only
	 * stopped while none has been created.
	 */
	private void stopTranslation() {
		if (popupController != null) {
			popupController.stop();
		} else if (translationController != null) {
			translationController.stop();
		}
	}

	/**
	 * Closes the popup only when it is visible, came from the popup controller and holds a
	 * practical pronunciation entry; called from onStop on tablets.
	 */
	private void closePronunciationPopup() {
		if (popupView.getVisibility() != View.VISIBLE ||
				popupController == null || popupController.getArticle() == null) {
			return;
		}
		boolean hasPractPron = false;
		for (final TextEntry entry : popupController.getArticle().getEntries()) {
			if (TextUtils.equals(entry.tag, "practical_pronunciation")) {
				hasPractPron = true;
				break;
			}
		}
		if (hasPractPron) {
			stopTranslation();
			showPopup(null, null, null);
		}
	}

	/**
	 * Uses only the first pronunciation link; tablets open it in place and other devices through
	 * the action listener as an article request.
	 */
	private void playPronunciation() {
		final List<Dictionary.Link> ids = translationController.getCurrentItem().getPronunciationLinks();
		if (ids == null || ids.isEmpty()) {
			return;
		}
		final int dictionaryId = ids.get(0).dictionaryId;
		final int sectionId = ids.get(0).entryId;
		if (DeviceHelper.isTablet()) {
			searchController.openPronunciation(dictionaryId, sectionId);
		} else {
			searchController.getActionListener().openRequest(
					new TranslationRequest(RequestKind.ARTICLE, dictionaryId,
							sectionId, null));
		}
	}

	/**
	 * Shown only for a product with a trial that is not purchased, while the trial runs and the
	 * host is not a ShareActivity. It also labels the demo view's buy button with the same price.
	 */
	private void showTrialBanner() {
		if (!LaunchApplication.hasTrial()
				|| LaunchApplication.getCurrentProduct().isPurchased()) {
			return;
		}
		final Product2 product = LaunchApplication.getCurrentProduct();
		if (!TrialManager.getInstance().isRunning() || (getActivity() instanceof ShareActivity)) {
			promoView.setVisibility(View.GONE);
			return;
		}
		final TextView messageView = (TextView) promoView
				.findViewById(R.id.message);
		// From 0 to 7 days left, inclusive, the count is shown (3 gives the free_days_left text
		// with 3); any other value, such as 10 or -1, shows the expiry message with the trial's
		// end date.
		messageView
				.setText(TrialManager.getInstance().getDaysLeft() <= 7 && TrialManager.getInstance().getDaysLeft() >= 0 ? getString(
						R.string.free_days_left, new Object[]{TrialManager.getInstance().getDaysLeft()}) : Branding
						.getInstance().getTrialExpiredMessage(getResources(), TrialManager.getInstance().getTrialEndDate()));
		TextViewHelper.Fonts.apply(messageView,
				ActivityHelper.getTypeface(activity));
		// Buy
		PurchaseType.PriceComparison priceInfo = PurchaseType.getPriceComparison(product);
		if (product.hasPromotion()) {
			priceInfo = product.getPromotion().apply(priceInfo);
		}
		((Button) promoView.findViewById(R.id.buy)).setText(priceInfo.price == PurchaseType.Price.ZERO ? getString(
				R.string
						.in_app_buy) : priceInfo.price.display);
		promoView.findViewById(R.id.buy).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						PurchaseManager.getInstance().startPurchase(
								(ActionBarActivity) getActivity(),
								LaunchApplication.getCurrentProduct());
					}
				});
		promoView.setVisibility(View.VISIBLE);
		final Button buy;
		buy = (Button) demoView.findViewById(R.id.buy);
		buy.setText(Branding.getInstance().getPriceLabel(getActivity(),
				priceInfo));
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				PurchaseManager.getInstance().startPurchase((ActionBarActivity) getActivity(),
						LaunchApplication.getCurrentProduct());
			}
		});
	}

	/**
	 * Filled only when the product has a demo and the current item is a demo entry; otherwise the
	 * demo view is hidden. Icon, name and message views are optional in the layout and
	 * null-checked.
	 */
	private void showDemoBanner() {
		if (!LaunchApplication.hasDemo()) {
			return;
		}
		final Product2 product = LaunchApplication.getCurrentProduct();
		if (!translationController.getCurrentItem().isDemo()) {
			setDemoVisibility(View.GONE);
			return;
		}
		final ImageView iconView = (ImageView) demoView.findViewById(R.id.icon);
		if (iconView != null) {
			iconView.setImageResource(product
					.getIconResource(getResources(), activity.getPackageName()));
			if (Branding.getInstance().isProductLinkEnabled()) {
				iconView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						TranslationFragment.this.activity
								.startActivity(new Intent(TranslationFragment.this.activity,
										ProductActivity.class).putExtra("product_id", product.id)
										.putExtra("as_child", true)
										.putExtra("can_restore_purchase", true));
					}
				});
			}
		}
		final TextView nameView = (TextView) demoView.findViewById(R.id.name);
		if (nameView != null) {
			nameView.setText(product.getTitle("<br/>", true));
		}
		Typeface typeface = ActivityHelper.getTypeface(activity);
		final TextView messageView = (TextView) demoView.findViewById(R.id.message);
		TextViewHelper.Fonts.apply(messageView, typeface);
		// The second message view is looked up by name at run time, and the result is 0 when the
		// layout has none. One message view gets Branding's demo message; with two, the buy text
		// is split across them.
		final int message2 = getResources().getIdentifier("message2", "id", activity.getPackageName());
		TextView messageView2 = null;
		if (message2 != 0) {
			messageView2 = (TextView)demoView.findViewById(message2);
		}
		if (messageView2 == null) {
			messageView.setText(Branding.getInstance().getDemoMessage(getActivity()));
		} else {
			messageView.setText(getString(R.string.demo_entry_buy_info_part1,
					new Object[]{getString(R.string.in_app_buy)}));
			messageView2.setText(getString(R.string.demo_entry_buy_info_part2));

			TextViewHelper.Fonts.apply(messageView2, typeface);
		}
		Branding.getInstance().styleDemoView(demoView);

		// Buy
		final PurchaseType.PriceComparison basePrice = PurchaseType.getPriceComparison(product);
		final PurchaseType.PriceComparison priceInfo = product.hasPromotion() ? product.getPromotion().apply(basePrice) : basePrice;

		final Button buy = (Button) demoView.findViewById(R.id.buy);
		buy.setText(Branding.getInstance().getPriceLabel(getActivity(), priceInfo));
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				PurchaseManager.getInstance().startPurchase(activity, product);
			}
		});

		// Restore
		((Button) demoView.findViewById(R.id.restore)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// After purchases are restored the banner is built again for the current state.
				final PurchaseManager2.Callback callback = new PurchaseManager2.Callback() {
					@Override
					public void onPurchasesRestored(final java.util.HashSet<Product2> restored) {
						showDemoBanner();
					}
				};
				PurchaseHelper.restorePurchases(activity, false, callback);
			}
		});
		setDemoVisibility(View.VISIBLE);
	}

	/**
	 * Protected so subclasses can manage the demo view differently; every show and hide of the
	 * demo view goes through here.
	 */
	protected void setDemoVisibility(final int visibility) {
		demoView.setVisibility(visibility);
	}

	/**
	 * An item with hide blocks is collapsed only when it is not expanded and the setting is Close;
	 * for example, an unexpanded item under Close gives true, under any other mode false.
	 */
	private void updateBlocksCollapsed() {
		WordItem item = translationController.getCurrentItem();
		if (item != null) {
			if (!item.hasHideBlocks()) {
				blocksCollapsed = null;
			} else {
				blocksCollapsed = !item.isExpanded() && SettingsHelper.getHideBlockMode() == HideBlocks.Mode.Close;
			}
		} else {
			blocksCollapsed = null;
		}
	}

	/**
	 * Updates the flag before telling the controller, so a menu refresh already sees the new
	 * state.
	 */
	private void setExpanded(final boolean expanded) {
		this.blocksCollapsed = !expanded;
		if (expanded) {
			this.translationController.expandBlocks();
		} else {
			this.translationController.collapseBlocks();
		}
	}

	/**
	 * In one-card mode an existing card is reactivated or a new one created, then the box is
	 * saved. In any other mode the card is prepared in tmpBoxForAdding and the adding dialog or
	 * activity is opened.
	 */
	private void addFlashcard() {
		final WordItem currentWord = currentItemOrNull();
		final FlashCardBox.FlashcardMode flashcardMode = Branding.getInstance().getFlashcardMode(
				translationController.getArticle().getListType());
		if (flashcardMode == FlashCardBox.FlashcardMode.ONE_CARD_FOR_ARTICLE) {
			FlashCardBox card = searchController.getFlashcards().find(
					currentWord, flashcardMode);
			if (card == null) {
				card = FlashCardBox.create(currentWord);
				searchController.getFlashcards().addBox(card);
			} else {
				card.setActive(true);
			}
			searchController.getFlashcards().save();
		} else {
			final FlashCardBox newCard = FlashCardBox.createForArticle(currentWord,
					translationController.getArticle().getListType());
			FlashCardBox original = searchController.getFlashcards().find(
					currentWord, flashcardMode);
			if (original == null) {
				// In many-card mode nothing is saved here. The new or merged card is left in
				// tmpBoxForAdding for the dialog or activity to finish.
				searchController.getFlashcards().tmpBoxForAdding = newCard;
			} else {
				original.merge(newCard);
				searchController.getFlashcards().tmpBoxForAdding = original;
			}

			// Tablets with the in-page toolbar show the dialog anchored to the flashcard button;
			// otherwise an activity is started, with the screen type in the "w" extra.
			if (DeviceHelper.isTablet() && tabletToolbar != null) {
				AppUtils.hideKeyboard(getView());
				new FCAddingCardsDialog(this).show(tabletToolbar.flashcardButton);
			} else {
				final Intent intent = new Intent(
						activity,
						callbacks != null ? callbacks.getFlashcardActivityClass() : FCAddingCardsActivity.class)
						.putExtra("w", activity.getScreenType());
				if (callbacks != null) {
					callbacks.prepareIntent(intent);
				}
				activity.startActivity(intent);
			}
		}

		// Refreshes the menu so the add and remove states are computed again.
		activity.supportInvalidateOptionsMenu();
	}

	/**
	 * Works only in one-card mode and deactivates the card instead of deleting it, so a later add
	 * reactivates the same card.
	 */
	private void removeFlashcard() {
		FlashCardBox.FlashcardMode flashcardMode = Branding.getInstance().getFlashcardMode(translationController.getArticle().getListType());
		if (flashcardMode == FlashCardBox.FlashcardMode.ONE_CARD_FOR_ARTICLE) {
			final WordItem currentWord = currentItemOrNull();
			final FlashCardBox card = searchController.getFlashcards().find(
					currentWord, flashcardMode);
			if (card != null) {
				card.setActive(false);
				searchController.getFlashcards().save();
				activity.supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * With favorites sync the word is added only after the share dialog is confirmed; without it,
	 * at once. Either way the menu is refreshed after the add.
	 */
	private void addFavorite() {
		if (Branding.getInstance().isFavoritesSyncEnabled()) {
			new ShareDialog(getActivity(),
					new ShareDialog.Callback() {
						@Override
						public void onConfirm() {
							ArticleActions.addToFavorites(getActivity(),
									favoritesStore,
									currentItemOrNull(), Branding
									.getInstance().getFavoritesMode());
							activity.supportInvalidateOptionsMenu();
						}

						@Override
						public String getMessage() {
							return ShareDialog.getDefaultMessage();
						}
					}).show();
		} else {
			ArticleActions.addToFavorites(getActivity(), favoritesStore,
					currentItemOrNull(), Branding.getInstance().getFavoritesMode());
			activity.supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns false when there is no current item or the id is not one of its actions, so
	 * onOptionsItemSelected falls through to the base implementation.
	 */
	private boolean handleMenuClick(final int id) {
		if (translationController.getCurrentItem() == null) {
			return false;
		}
		switch (id) {
			case R.id.morpho:
				activity.startActivity(createMorphoIntentForItem());
				if (topBar != null) {
					topBar.searchBar.setOpen(false);
				}
				if (tabletToolbar != null) {
					tabletToolbar.search.setOpen(false);
				}
				return true;
			case R.id.voice:
				if (soundLinkIds != null) {
					searchController.playSound(soundLinkIds.first, soundLinkIds.second);
				} else {
					searchController.playItemSound(translationController.getCurrentItem());
				}
				return true;
			case R.id.pract_pron:
				playPronunciation();
				return true;
			case R.id.hideblock_expand:
				// The value setHideBlocksState returns decides whether blocks expand or collapse;
				// the menu refresh then swaps the expand and collapse items.
				setExpanded(SettingsHelper.setHideBlocksState(false));
				if (topBar != null) {
					topBar.searchBar.setOpen(false);
				}
				if (tabletToolbar != null) {
					tabletToolbar.search.setOpen(false);
				}
				activity.supportInvalidateOptionsMenu();
				return true;
			case R.id.hideblock_collapse:
				setExpanded(SettingsHelper.setHideBlocksState(true));
				if (topBar != null) {
					topBar.searchBar.setOpen(false);
				}
				if (tabletToolbar != null) {
					tabletToolbar.search.setOpen(false);
				}
				activity.supportInvalidateOptionsMenu();
				return true;
			case R.id.switchblock_expand:
			case R.id.switchblock_collapse:
				if (Branding.getInstance().showMyViewOnSwitch()) {
					SettingsMyViewFragment.showMyViewDialog(activity);
				}
				// The page answers with a "clicked" reply, which applyClickedAction turns into new
				// switch settings.
				translationController.runScript(buildActionJson("clicked", null, null));
				return true;
			case R.id.favorites_add:
				AppUtils.hideKeyboard(getView());
				addFavorite();
				return true;
			case R.id.favorites_del:
				// Removing applies only in favorites mode 0, the mode in which the button toggles.
				if (Branding.getInstance().getFavoritesMode() == 0) {
					favoritesStore.remove(currentItemOrNull());
					activity.supportInvalidateOptionsMenu();
				}
				return true;
			case R.id.flashcards_add:
				addFlashcard();
				return true;
			case R.id.flashcards_del:
				removeFlashcard();
				return true;
			// A word not yet stored is added; one stored but disabled is enabled again.
			case R.id.spelling_add: {
				final WordItem current = currentWordItem();
				if (!articleStore.contains(current)) {
					articleStore.add(current, false, true);
				} else {
					articleStore.enable(current);
				}
				activity.supportInvalidateOptionsMenu();
				return true;
			}
			case R.id.spelling_del: {
				articleStore.disable(currentWordItem());
				activity.supportInvalidateOptionsMenu();
				return true;
			}
			case R.id.note_yes:
			case R.id.note_no:
				new NoteDialog().show(getActivity(), translationController.getCurrentItem(), searchController);
				return true;
		}
		return false;
	}

	/**
	 * Only tabletMode puts the title and subtitle into the action bar.
	 */
	private void refreshTitles(final WordItem item) {
		if (tabletMode) {
			updateActionBarTitles(activity, searchController.getCurrentDictionary().forDirection(
					searchController.getDirection(item)), item);
		}
	}

	/**
	 * The callbacks may supply the activity class; null from them falls back to
	 * TranslationMorphoActivity. The screen type goes in as "w".
	 */
	private Intent createMorphoIntent() {
		Class actClass = null;
		if (callbacks != null) {
			actClass = callbacks.getMorphoActivityClass();
		}
		if (actClass == null) {
			actClass = TranslationMorphoActivity.class;
		}
		return new Intent(activity, actClass).putExtra("w", activity.getScreenType());
	}

	/**
	 * With a parsed morphology link the linked entry opens as an article; otherwise the current
	 * item opens in morphology view.
	 */
	private Intent createMorphoIntentForItem() {
		final Intent intent = createMorphoIntent();
		if (morphoLinkIds != null) {
			intent.putExtra("as", TranslationMorphoFragment.ViewMode.ARTICLE);
			intent.putExtra("item",
					new WordItem().setWord(translationController.getCurrentItem().getWord())
							.setDictionaryId(morphoLinkIds.first).setIndex(morphoLinkIds.second));
		} else {
			intent.putExtra("as", TranslationMorphoFragment.ViewMode.MORPHO);
			intent.putExtra("item", translationController.getCurrentItem());
		}
		if (callbacks != null) {
			callbacks.prepareIntent(intent);
		}
		return intent;
	}

	/**
	 * Opens the request's entry as an article, carrying the current word's text with the request's
	 * dictionary and entry ids.
	 */
	private Intent createIntentForRequest(final TranslationRequest request) {
		final Intent intent = createMorphoIntent();
		intent.putExtra("as", TranslationMorphoFragment.ViewMode.ARTICLE);
		intent.putExtra("item",
				new WordItem().setWord(translationController.getCurrentItem().getWord()).setDictionaryId(
						request.dictionaryId).setIndex(request.entryId));
		if (callbacks != null) {
			callbacks.prepareIntent(intent);
		}
		return intent;
	}

	/**
	 * For a linked item whose entry has two items, the request is loaded again unless both items
	 * are stored in favorites for that entry id.
	 */
	public void refreshSound() {
		if (getCurrentItem().getFlags().isLinked()) {
			final ArticleEntry currentEntry = translationController
					.getArticle().getEntry();
			if (currentEntry != null) {
				final Pair items = currentEntry
						.getItems();
				if (items != null) {
					final boolean firstStored = favoritesStore.containsEntry(
							(WordItem) items.first, currentEntry.getId());
					final boolean secondStored = favoritesStore.containsEntry(
							(WordItem) items.second, currentEntry.getId());
					if (!firstStored || !secondStored) {
						loadRequest(arguments);
					}
				}
			}
		}
	}

	/**
	 * Needs topBar, so it applies only in tabletMode.
	 */
	public void refreshDirection() {
		translationController.toggleDirection();
		topBar.historyBar.setNavVisibility(translationController.canGoBack(), translationController.canGoForward());
	}

	@Override
	public void onItemShown(final WordItem item) {
	}

	private void reloadIfChanged() {
		// No reload while closed, busy, or without an item.
		if (translationClosed || busy || translationController.getCurrentItem() == null) {
			return;
		}
		// Only reloads while this fragment's search controller is the application's current one.
		if (searchController != LaunchApplication.getInstance().getCurrentController()) {
			return;
		}
		// The cache for the current item is cleared before the argument item is reopened, so the
		// article is rebuilt from fresh data.
		searchController.getCurrentDictionary().clearCache(translationController.getCurrentItem());
		searchController.reopen((WordItem) arguments.getSerializable("item"), translationController);
	}

	/**
	 * A "flag_title" is used as the title with no subtitle when the request came from history or
	 * favorites, or when the list is not a dictionary; in every other case Branding supplies both.
	 */
	public void updateActionBarTitles(final ActionBarActivity activity, final Dictionary dictionary, final WordItem wordItem) {
		if (hasFlag("flag_title")) {
			final String title = arguments.getBundle("flags").getString("flag_title");
			final String from = hasFlag("flag_from") ? arguments.getBundle("flags").getString("flag_from") : null;
			if (Arrays.asList(HistoryActivity.class.getName(), FavoritesActivity.class.getName()).contains(from) ||
					dictionary.getWordList().getType() != JNIEngine.eWordListType.DICTIONARY) {
				activity.getSupportActionBar().setTitle(title);
				activity.getSupportActionBar().setSubtitle(null);
				return;
			}
		}
		activity.getSupportActionBar().setTitle(Branding.getInstance().getTitle(dictionary, activity));
		activity.getSupportActionBar().setSubtitle(Branding.getInstance().getSubtitle(dictionary, activity, wordItem));
	}

	@Override
	public void onDownloadsCleared() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// When notes are enabled the database is opened here and released in onDestroy.
		if (Branding.getInstance().isNotesEnabled()) {
			NotesDatabase.open(getContext());
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Reads as TranslationActivity, or (ShareActivity and not a tablet), because && binds
		// tighter than ||.
		this.tabletMode = activity instanceof TranslationActivity ||
				activity instanceof ShareActivity && !DeviceHelper.isTablet();
		this.activity = (ActionBarActivity) activity;
		this.mainHandler = new Handler();
		this.searchController = LaunchApplication.getInstance().getController(activity);
		this.recentMenuIds = new LinkedList<Integer>();
		appIndexing = new AppIndexing(activity);
		setHasOptionsMenu(true);
		// The volume keys control the music stream, which sound playback uses.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Only tabletMode inflates a menu. When the bar is visible, items Branding marks as icons are
	 * shown as actions if there is room.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		this.menuRef = menu;
		if (tabletMode) {
			inflater.inflate(R.menu.translation, menu);
			if (callbacks != null && callbacks.isBarVisible()) {
				for (int i = 0; i < menu.size(); i++) {
					final MenuItem item = menu.getItem(i);
					if (Branding.getInstance().showAsIcon(item)) {
						MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
					}
				}
			}
		}
	}

	/**
	 * menuRef is stored before the guards, so updateMenuIcons can use it even when this pass
	 * returns early.
	 */
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		this.menuRef = menu;
		if (destroyed) {
			return;
		}
		if (translationController == null) {
			return;
		}
		if (activity.isFinishing()) {
			return;
		}
		if (menu.size() == 0) {
			return;
		}
		if (!searchController.isOpened()) {
			return;
		}
		// While busy, only the items visible before the load stay, all disabled, and both toolbars
		// stop taking taps. pendingHideHeader lets one pass through during a special item's load.
		if (busy && !pendingHideHeader) {
			for (int i = 0, size = menu.size(); i < size; i++) {
				final MenuItem item = menu.getItem(i);
				item.setVisible(recentMenuIds.contains(item.getItemId()));
				item.setEnabled(false);
			}
			if (tabletToolbar != null) {
				tabletToolbar.setButtonsDisabled(true);
			}
			if (bottomToolbar != null) {
				bottomToolbar.setButtonsDisabled(true);
			}
			return;
		}
		pendingHideHeader = false;
		if (tabletMode) {
			updateActionBarMenu(menu, hasFlag("flag_no_actions"));
		} else {
			updateMenu(menu, hasFlag("flag_no_actions"));
		}
		// Records what the full update left visible, for the next busy pass to keep.
		recentMenuIds.clear();
		for (int i = 0, size = menu.size(); i < size; i++) {
			final MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				recentMenuIds.add(item.getItemId());
			}
		}
	}

	/**
	 * Runs when the host hides the content or an item exists. Branding's menu-toolbar setting
	 * decides whether actions go into menu items (bottom bar hidden) or into the bottom toolbar.
	 */
	private void updateActionBarMenu(final Menu menu, final boolean noActions) {
		final WordItem wordItem = translationController.getCurrentItem();
		if ((callbacks != null && !callbacks.isContentVisible()) || wordItem != null) {
			boolean menuToolbar = Branding.getInstance().useMenuToolbar(getResources().getConfiguration());
			if (menuToolbar) {
				bottomToolbar.container.setVisibility(View.GONE);
				// With an open find bar and hideActionsWhenSearching, the item actions are hidden
				// as if noActions were set.
				boolean searchHidesActions = topBar != null && topBar.searchBar.isOpen() && Branding.getInstance().hideActionsWhenSearching();
				updateMenuItems(menu, noActions || searchHidesActions, wordItem);
			} else {
				updateButtons(bottomToolbar, noActions);
			}
			// topBar is present on this path because it runs only in tabletMode.
			topBar.searchBar.setSearchHidden(translationClosed || noActions || isDemoEntry(wordItem) ||
					Branding.getInstance().isSearchHidden(translationController.getCurrentItem()));
			topBar.historyBar.view.setVisibility(noActions || topBar.searchBar.isOpen() ? View.GONE
					: View.VISIBLE);
		}
	}

	/**
	 * Any selection first closes an open popup, so the action applies to the main article.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (popupView.getVisibility() == View.VISIBLE) {
			showPopup(null, null, null);
		}
		switch (item.getItemId()) {
			// Home first closes an open find bar and consumes the event; otherwise it stops
			// loading and lets the host handle home.
			case android.R.id.home:
				if (topBar != null && topBar.searchBar.isOpen()) {
					topBar.searchBar.setOpen(false);
					return true;
				}
				stopTranslation();
				return false;
			case R.id.back:
				translationController.goBack();
				break;
			case R.id.forward:
				translationController.goForward();
				break;
			// Direction only triggers a menu refresh here.
			case R.id.direction:
				activity.supportInvalidateOptionsMenu();
				break;
			default:
				if (handleMenuClick(item.getItemId())) {
					return true;
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The non-short-circuit | gives the result to both purchase managers, and the method returns
	 * true if either of them handled it.
	 */
	public boolean handleActivityResult(
			final ActionBarActivity activity2, final int requestCode,
			final int resultCode, final Intent data) {
		return PurchaseManager2.getInstance().onActivityResult(requestCode, resultCode, data)
				| PurchaseManager.getInstance().onActivityResult(activity2,
				requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root parameters are not applied here.
		rootView = inflater.inflate(R.layout.translation_view, null);
		webView = (WebView) rootView.findViewById(R.id.web);
		noMatchView = (TextView) rootView.findViewById(R.id.nomatch);
		popupView = rootView.findViewById(R.id.popup);
		ViewSetup.apply(getActivity(), rootView);
		demoView = rootView.findViewById(R.id.demo);
		promoView = rootView.findViewById(R.id.promo);
		if (AdManager.isEnabled() && AdManager.willShowAd(getActivity())) {
			AdManager.attach(getActivity(), webView);
		}
		applyAdBanners();
		return this.rootView;
	}

	/**
	 * Called from onCreateView, onStart and onConfigurationChanged; on the first call
	 * bottomToolbar may not exist yet, which is why it is null-checked.
	 */
	protected void applyAdBanners() {
		Branding.getInstance().applyTheme(rootView);
		AdBanner banner = Branding.getInstance().getAdBanner();
		if (banner != null) {
			banner.apply(true, rootView).apply(true, webView).apply(true, popupView
					.findViewById(R.id.popup_web));
			if (bottomToolbar != null) {
				banner.apply(true, bottomToolbar.container);
			}
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// historyBar updates need translationController, which exists once topBar does because
		// initialize creates both.
		if (topBar != null) {
			topBar.searchBar.applyConfiguration(newConfig);
			topBar.historyBar.setNavVisibility(translationController.canGoBack(), translationController
					.canGoForward());
		}
		if (tabletToolbar != null) {
			tabletToolbar.search.applyConfiguration(newConfig);
		}
		super.onConfigurationChanged(newConfig);
		if (this.wordListDialog != null) {
			wordListDialog.applyConfiguration(newConfig);
		}
		if (activity != null) {
			activity.supportInvalidateOptionsMenu();
		}
		applyAdBanners();
	}

	/**
	 * The first resume runs initialize, which needs getView and so the view made in onCreateView;
	 * later resumes only refresh the menu.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!initialized) {
			initialize();
			this.initialized = true;
		} else {
			activity.supportInvalidateOptionsMenu();
		}
		resumeTranslation();
		if (DrawerController.PendingAction
				.isPendingAnyOf(DrawerController.PendingAction.OPEN_CROSS_REF)) {
			final WordsFragment.CrossRef crossref = (WordsFragment.CrossRef) DrawerController.PendingAction
					.takePending().second;
			// A pending cross-reference opens as "dict:/<dictionary id>?lang=<language>#<anchor>".
			translationController.openLink("dict:/" + crossref.item.getDictionaryId()
					+ "?lang=" + crossref.item.getLanguageParam() + "#"
					+ crossref.anchor);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hideSearchKeyboard();
	}

	private void resumeTranslation() {
		// Points the search controller back at this fragment's controller, since another screen
		// may have replaced it while this one was paused.
		searchController.setTranslationController(translationController);
		// A purchase made meanwhile opens all of the dictionary: the request is loaded again.
		final Dictionary shown = searchController.getDictionary();
		searchController.open(false);
		// |= keeps a change already flagged by the settings observer while the fragment was not
		// resumed.
		contentChanged |= searchController.getDictionary() != shown;
		if (contentChanged) {
			contentChanged = false;
			loadRequest(arguments);
		}
		// Only a TranslationActivity host gets requests routed to this fragment through the search
		// controller.
		if (isTranslationActivity()) {
			searchController.setActionListener(this);
		}
	}

	/**
	 * True when Branding enables history navigation and the controller can go back or forward.
	 */
	private boolean isMenuEnabled() {
		return Branding.getInstance().isHistoryNavigationEnabled(activity, false) && translationController != null
				&& (translationController.canGoBack() || translationController.canGoForward());
	}

	/**
	 * Order matters: the stores and observers come first, then the bars for the layout in use,
	 * then the controller, and only then the stored request and listeners, since loadRequest and
	 * setupListeners both need objects built earlier.
	 */
	void initialize() {
		// A loading view in the activity replaces one a subclass may have set; setupListeners
		// later needs one of them to exist.
		final View defaultLoadingView = activity
				.findViewById(R.id.loading);
		if (defaultLoadingView != null) {
			loadingView = defaultLoadingView;
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
			loadingView.findViewById(R.id.progress).setVisibility(View.GONE);
		}

		favoritesStore = new FavoritesStore(activity.getApplicationContext());
		favoritesStore.open();

		// With sync enabled, the favorites observer is registered only when the sync finishes, and
		// the sync listener removes itself after its single call.
		if (Branding.getInstance().isFavoritesSyncEnabled()) {
			Branding.getInstance().getSyncManager().addListener(new SyncListener() {

				@Override
				public void onProgress(final int favStart, final int cnt) {
				}

				@Override
				public void onFinished(final boolean ok) {
					Branding.getInstance().getSyncManager().removeListener(this);
					// Nothing is watched for a screen left while the sync ran.
					if (destroyed) {
						return;
					}
					activity.supportInvalidateOptionsMenu();
					activity.getContentResolver().registerContentObserver(favoritesStore.contentUri,
							false,
							favoritesObserver = new ContentObserver(new Handler()) {
								@Override
								public void onChange(final boolean selfChange) {
									activity.supportInvalidateOptionsMenu();
								}
							});
				}
			});
		} else {
			activity.getContentResolver().registerContentObserver(
					favoritesStore.contentUri,
					false,
					favoritesObserver = new ContentObserver(new Handler()) {
						@Override
						public void onChange(final boolean selfChange) {
							activity.supportInvalidateOptionsMenu();
						}
					});
		}
		registerSettings();
		if (tabletMode) {
			activity.getSupportActionBar().setCustomView(null);
			createTopBar();
			final View barContainer = activity
					.findViewById(R.id.toolbar_handheld_bottom);
			if (Branding.getInstance().getAdBanner() != null) {
				Branding.getInstance().getAdBanner().apply(true, barContainer);
			}
			bottomToolbar = new BottomToolbar(activity, barContainer,
					webView, new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					if (v.isClickable()) {
						onOptionsItemSelected(new ActionMenuItem(activity, Menu.NONE, v.getId(),
								Menu.NONE, Menu.NONE, null));
					}
				}
			}, new ActionBarNavigation.NavigationListener() {
				@Override
				public void onBack() {
					translationController.goBack();
				}

				@Override
				public void onForward() {
					translationController.goForward();
				}
			});
		} else {
			// Outside tabletMode the tablet toolbar is built from the fragment's own view.
			tabletToolbar = createPage(getView(), webView);
		}
		// The controller must exist before the stored request is loaded, because loadRequest
		// returns early without one.
		createTranslationView();
		if (arguments != null) {
			loadRequest(arguments);
		}
		setupListeners();
	}

	protected void setupListeners() {

		registerDownloads();
		// An empty listener makes the loading view absorb taps, so the article below cannot be
		// touched while it shows.
		loadingView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
			}
		});

		popupView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				stopTranslation();
				showPopup(null, null, null);
			}
		});

		// Scrolling hides the find keyboard at most once every 200 ms, while any touch-up hides it
		// at once.
		webView.setOnScrollListener(new WebView.ScrollListener() {
			private long lastScroll;
			private final long minIntervalMs = 200;
			@Override
			public void onScroll(final boolean scrolled) {
				if (scrolled) {
					final long current = System.currentTimeMillis();
					if (current - lastScroll >= minIntervalMs) {
						lastScroll = current;
						hideSearchKeyboard();
					}
				}
			}

			@Override
			public void onTouch(final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					hideSearchKeyboard();
				}
			}
		});
	}

	/**
	 * An existing bar's controls are disabled before it is replaced. The last argument is true
	 * only in tabletMode on a non-tablet device.
	 */
	protected void createTopBar() {

		if (topBar != null) {
			topBar.setControlsDisabled(true);
		}
		activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
		topBar = new ActionBarHolder(activity, webView,
				new ActionBarNavigation.NavigationListener() {

					@Override
					public void onBack() {
						translationController.goBack();
					}

					@Override
					public void onForward() {
						translationController.goForward();
					}
				}, hintProvider, DeviceHelper.isTablet() || !tabletMode ? false : true);
	}

	/**
	 * Puts the find bar and the history arrows side by side in one horizontal container, which
	 * becomes the action bar's custom view.
	 */
	protected static class ActionBarHolder {
		private LinearLayout container;

		/**
		 * The flag passed here is the holder's tabletMode argument, true only in tabletMode on a
		 * non-tablet device. An open bar hides the history arrows and fills the bar (when the flag
		 * is true) or takes 365 dp; a closed bar wraps its content.
		 */
		private SearchBar.VisibilityListener createVisibilityListener(
				final ActionBarActivity activity, final boolean tabletMode) {
			return new SearchBar.VisibilityListener() {
				@Override
				public void onVisibilityChanged(final boolean visible) {
					historyBar.view.setVisibility(visible ? View.GONE : View.VISIBLE);
					if (visible) {
						if (tabletMode) {
							activity.getSupportActionBar().setCustomView(container,
									new ActionBar.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT,
											Gravity.RIGHT));
						} else {
							float dp = 365;
							activity.getSupportActionBar().setCustomView(container,
									new ActionBar.LayoutParams(
											(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics()),
											ViewGroup.LayoutParams.MATCH_PARENT,
											Gravity.RIGHT));
						}
					} else {
						activity.getSupportActionBar().setCustomView(container,
								new ActionBar.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.MATCH_PARENT,
										Gravity.RIGHT));
					}
					// In that case the host's icon is cleared while searching and restored through
					// the host's own setup when the bar closes.
					if (tabletMode && (activity instanceof TranslationActivity || activity instanceof ShareActivity)) {
						if (visible) {
							activity.getSupportActionBar().setIcon(R.drawable.transparent);
						} else {
							if (activity instanceof TranslationActivity) {
								((TranslationActivity) activity).setupActionBar();
							} else if (activity instanceof ShareActivity) {
								((ShareActivity) activity).restoreActionBar();
							}
						}
					}
				}
			};
		}
		public final SearchBar searchBar;
		public final ActionBarNavigation historyBar;
		public final ActionBarActivity activity;
		final boolean tabletMode;

		public ActionBarHolder(final ActionBarActivity activity, final android.webkit.WebView webView,
							   final ActionBarNavigation.NavigationListener navListener,
							   final SearchBar.HintProvider hintProvider, final boolean tabletMode) {
			this.activity = activity;
			this.tabletMode = tabletMode;
			searchBar = SearchBarUtils.createSearchBar(activity, webView, createVisibilityListener(activity, tabletMode),
					hintProvider, tabletMode);
			historyBar = new HistoryActionBar(activity, navListener);
			container = buildContainer();
		}

		/**
		 * The find bar gets weight 1 with zero width, so it takes whatever the history arrows
		 * leave.
		 */
		private LinearLayout buildContainer() {
			final LinearLayout result = new LinearLayout(activity);
			result.setOrientation(LinearLayout.HORIZONTAL);
			result.addView(searchBar.container, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
			result.addView(historyBar.view, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			return result;
		}

		/**
		 * Adds the container only once; a container that already has a parent is left where it is.
		 */
		public void attach() {
			if (container.getParent() == null) {
				activity.getSupportActionBar().setCustomView(container,
						new ActionBar.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.MATCH_PARENT,
								Gravity.RIGHT));
			}
		}

		public void setControlsDisabled(final boolean disabled) {
			searchBar.setControlsDisabled(disabled);
			historyBar.setControlsDisabled(disabled);
		}
	}

	/**
	 * Opens the word by its text, dictionary id, index and extra through the search controller.
	 */
	public void openWordItem(final WordItem wordItem) {
		searchController.openWord(wordItem.getWord(), wordItem.getDictionaryId(), wordItem.getIndex(), wordItem.getExtra());
	}

	/**
	 * Share hosts use their own listener list; unregisterDownloads makes the same choice so it
	 * removes from the list this was added to.
	 */
	private void registerDownloads() {
		if (getActivity() instanceof ShareActivity) {
			DownloadManager.getInstance().addShareListener(
					this);
		} else {
			DownloadManager.getInstance().addListener(this);
		}
	}

	private void unregisterDownloads() {
		if (getActivity() instanceof ShareActivity) {
			DownloadManager.getInstance().removeShareListener(
					this);
		} else {
			DownloadManager.getInstance().removeListener(this);
		}
	}

	/**
	 * The controller is built, handed to the search controller and initialized before its listener
	 * is set.
	 */
	private void createTranslationView() {
		translationController = createTranslationController();
		searchController.setTranslationController(translationController);
		translationController.init();
		translationController.setListener(new TranslationController.Listener() {
			// item is the current item captured at onStarted, and handled makes sure the
			// finished-item work runs once per load, whether onFinished or the timer gets there
			// first.
			private final long delayMs = 1111;
			private boolean handled;
			private WordItem item;

			// Runs only if the captured item is still current. It rebuilds arguments from the item
			// (keeping "flags"), refreshes titles, history arrows and tabs, recomputes
			// blocksCollapsed and ends the busy state.
			private void applyLoadedItem() {
				if (!handled && item == translationController.getCurrentItem()) {
					handled = true;
					final Bundle extras = new Bundle();
					if (arguments.containsKey("flags")) {
						extras.putBundle("flags", arguments.getBundle("flags"));
					}
					arguments = PurchaseHelper.createArgs(item, extras);
					refreshTitles(item);
					if (topBar != null) {
						topBar.attach();
						topBar.historyBar.setNavVisibility(translationController.canGoBack(),
								translationController.canGoForward());
					}
					if (tabStrip != null) {
						tabStrip.rebuildTabs();
					}
					updateBlocksCollapsed();
					// setBusy(false) returns false when it was not busy before, and
					// then it did not refresh the toolbars itself.
					if (!setBusy(false)) {
						updateToolbars();
					}
				}
			}

			// After destroy, after closeTranslation or while the activity finishes, the callbacks
			// do nothing.
			@Override
			public boolean isActive() {
				return !destroyed && !translationClosed
						&& !activity.isFinishing();
			}

			// Two checks are scheduled: at 277 ms a special item prepares the header pass and the
			// tabs; at 1111 ms the item is applied even if onFinished has not come yet.
			@Override
			public void onStarted() {
				handled = false;
				item = translationController.getCurrentItem();
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isActive() && item != null &&
								item == translationController.getCurrentItem()) {
							// An assignment, not a comparison: the flag takes the item's special
							// state and the menu is refreshed only when it is true.
							if (pendingHideHeader = item.isSpecial()) {
								activity.supportInvalidateOptionsMenu();
							}
							if (tabStrip != null) {
								tabStrip.rebuildTabs();
							}
						}
					}
				}, 277);
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isActive() && item == translationController.getCurrentItem()) {
							applyLoadedItem();
						}
					}
				}, delayMs);
			}

			@Override
			public void onFinished() {
				if (isActive()) {
					applyLoadedItem();
				}
			}

			// Starting a load hides the keyboard and marks the fragment busy, which disables the
			// toolbars.
			@Override
			public void onBusy() {
				AppUtils.hideKeyboard(getView());
				setBusy(true);
			}

		});
	}

	/**
	 * Only tabletMode shows titles, and only when there is a current item to describe.
	 */
	public void onDictionaryChanged(final Dictionary dict) {
		if (translationController != null && translationController.getCurrentItem() != null) {
			if (tabletMode) {
				updateActionBarTitles(activity, dict, translationController.getCurrentItem());
			}
		}
	}

	@Override
	public void onStateReceived(final DownloadState event) {
		// Only successful sound or picture downloads matter. Only when tryConsume returns true are
		// the state reset and media reloaded; the article itself is reloaded in every case.
		if (event.type == com.torvibex.component.http_downloader.DownloadListener.DownloadState.STATE
				&& event.status == DownloadStatus.SUCCESSFULL
				&& event.base.hasAnyKind(DownloadBase.Type.SOUND, DownloadBase.Type.PICT)) {
			if (event.tryConsume()) {
				DownloadManager.getInstance().resetState(LaunchApplication.getCurrentProduct(), true);
				searchController.reloadSounds();
				searchController.reloadPictures();
			}
			reloadIfChanged();
		}
	}

	/**
	 * The request's dictionary is selected with -1. A PATH request needs its whole path to be
	 * valid; other kinds need the parent path valid and the last index below the count. For
	 * example, path [3, 7] in a list of 10 passes when [3] is valid.
	 */
	@Override
	public void openRequest(final TranslationRequest request) {
		AppUtils.hideKeyboard(getView());
		final Dictionary dictionary = searchController.getDictionary(
				request.dictionaryId).select(-1);
		boolean replace = request.kind == RequestKind.PATH;
		final LinkedList<Integer> path = dictionary.getPath(request.entryId);
		if (replace ? dictionary.isValidPath(path) : (dictionary.isValidPath(path.subList(0,
				path.size() - 1)) && path.getLast() < dictionary.getCount())) {
			// An article that is not a folder opens as an item. Anything else navigates: a
			// ShareActivity handles it directly, while other hosts store a pending OPEN_PATH
			// action, finish with result 1100 and let the next screen act on it.
			if (request.kind == RequestKind.ARTICLE
					&& !dictionary.isFolder(
					path.getLast())) {
				final WordItem prevWord = translationController.getCurrentItem();
				final WordItem newWord = loadItem(request, dictionary, path);
				// The new item takes the previous item's flags. It is marked linked only when the
				// target dictionary is neither hidden nor interactive info and the previous item
				// was not linked itself, so links are not chained.
				newWord.setFlags(new ItemFlags(prevWord.getFlags()));
				boolean linked =
						!searchController.getConfig().getHiddenDictionaries().contains(
								request.dictionaryId);
				linked &= !searchController
						.getConfig()
						.getDictionariesOfType(
								JNIEngine.eWordListType.INTERACTIVE_INFO).contains(
								request.dictionaryId);
				linked &= !prevWord.getFlags().isLinked();
				newWord.getFlags().setLinked(linked);
				// Targets in a morphology dictionary open in the morphology activity; every other
				// target is opened by Branding as a linked item.
				if (searchController.getConfig().getMorphoDictionaries().contains(
						newWord.getListId())) {
					activity.startActivity(createIntentForRequest(request));
				} else {
					Branding.getInstance().openLinkedItem(searchController, this, newWord, translationController.getCurrentItem());
				}
			} else {
				if (activity instanceof ShareActivity) {
					((ShareActivity) activity).openRequest(request);
				} else {
					DrawerController.PendingAction.setPendingAction(DrawerController.PendingAction.OPEN_PATH,
							request);
					activity.setResult(1100);
					activity.finish();
				}
			}
		}
	}

	protected WordItem loadItem(final TranslationRequest request, final Dictionary dictionary,
								final LinkedList<Integer> path) {
		// The item is fetched by the last index of the path; non-empty request text becomes its
		// highlight.
		WordItem newWord = dictionary.getItem(null, path.getLast(), false, true);
		if (!TextUtils.isEmpty(request.text)) {
			newWord.setHighlight(request.text);
		}
		return newWord;
	}

	/**
	 * When the first picture base counts as missing, its running picture download is cancelled and
	 * dropped, and the article reloads.
	 */
	@Override
	public void onBasesUpdated(final boolean changed) {
		final Product2 product = LaunchApplication.getCurrentProduct();
		final List<DownloadBase> bases = product.getBases(false, DownloadBase.Type.PICT);
		if (!bases.isEmpty() && DownloadManager.DownloadState.MISSED == DownloadManager.getInstance().getDownloadState(product, bases.get(0))) {
			final String baseId = bases.get(0).getCode();
			final Map<String, PictureDownload> downloads = searchController.getConfig().getPictureDownloads();
			if (downloads.get(baseId) != null) {
				downloads.get(baseId).cancel();
				downloads.remove(baseId);
				reloadIfChanged();
			}
		}
	}

	/**
	 * A Branding link action takes priority, and its false result clears the busy state. Otherwise
	 * an unresolved item with disambiguation on is looked up by variants; anything else returns
	 * true.
	 */
	@Override
	public boolean onWordLink(final WordItem item, final String link) {
		boolean result = true;
		final ActionHelper.LinkAction action = Branding.getInstance().createLinkAction(this, item, link);
		if (action != null) {
			result = action.perform();
			if (!result) {
				setBusy(false);
			}
		} else if (!item.isResolved() && Branding.getInstance().isDisambiguationEnabled()) {
			final Dictionary dictionary = searchController.getCurrentDictionary();
			if (item.getIndex() >= 0) {
				// At most 100 variants are fetched. No variant or a single non-group one opens the
				// link directly, and anything else shows a choice list.
				final List<WordItem> variants = Branding.getInstance().findVariants(dictionary, item, 100);
				// For example, 0 variants, or 1 that is not a group, open the article directly; 1
				// group or 2 or more variants show a choice list and clear the busy state.
				if (variants.size() <= 1 && (variants.isEmpty() || !variants.get(0).isGroup())) {
					searchController.getActionListener().openRequest(new TranslationRequest(RequestKind.ARTICLE,
							item.getDictionaryId(), item.getGlobalIndex(), null));
					result = false;
				} else {
					wordListDialog = new WordListDialog(getActivity(), dictionary, variants, item.getQuery(),
							new WordListDialog.Listener() {
								@Override
								public void onWordSelected(final WordItem selected) {
									searchController.getActionListener().openRequest(
											new TranslationRequest(RequestKind.ARTICLE,
													selected.getDictionaryId(), selected.getGlobalIndex(), null));
								}
							});
					wordListDialog.show();
					setBusy(false);
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Back is handled in order: popup, action bar find bar, tablet find bar, then history when
	 * Branding lets back navigate it. false leaves the key to the host.
	 */
	public boolean onBackKey(final int keyCode, final KeyEvent event) {
		if (translationClosed || keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		if (popupView != null && popupView.getVisibility() == View.VISIBLE) {
			stopTranslation();
			showPopup(null, null, null);
			return true;
		}
		if (topBar != null && topBar.searchBar.isOpen()) {
			topBar.searchBar.setOpen(false);
			return true;
		}
		if (tabletToolbar != null && tabletToolbar.search.isOpen()) {
			tabletToolbar.search.setOpen(false);
			return true;
		}
		stopTranslation();
		if (translationController != null && translationController.canGoBack() &&
				Branding.getInstance().isBackNavigatingHistory()) {
			translationController.goBack();
			return true;
		}
		return false;
	}

	/**
	 * Routes page replies by their "context" action; unknown actions are ignored.
	 */
	void dispatchJsonAction(final JSONObject object) {
		String action = object.optJSONObject("context").optString("action");
		if (action.equals("icons_handheld")) {
			updateMenuIcons(object);
		} else if (action.equals("icon_tablet")) {
			applyTabletAction(object);
		} else if (action.equals("clicked")) {
			applyClickedAction(object);
		}
	}

	/**
	 * Builds the new switch values: each overridden index takes the config value, or the default
	 * when the values array is shorter, and every other index keeps its saved value. For example,
	 * overrides [true, false, true] with values [a] give [a, saved 1, default 2].
	 */
	private void applyClickedAction(final JSONObject object) {
		Branding.SwitchConfig config = readSwitchConfig(object);
		if (config.values == null || config.overrides == null) {
			return;
		}
		JSONArray array = new JSONArray();
		for (int i = 0; i < config.overrides.length; i++) {
			array.put(config.overrides[i] ? (i < config.values.length ? config.values[i] : Branding.getInstance().getDefaultSwitch(i)) : SettingsHelper.getSwitchValue(i));
		}
		final String settings = array.toString();
		SettingsHelper.setSwitchValues(settings);
		Branding.getInstance().onSwitchesChanged();
		// The same JSON string is saved, announced to Branding and applied to the page, so all
		// three see identical values.
		translationController.applySwitches(settings);
		if (topBar != null) {
			topBar.searchBar.setOpen(false);
		}
		if (tabletToolbar != null) {
			tabletToolbar.search.setOpen(false);
		}
	}

	/**
	 * Any running translation is stopped before the new controller is made for the main WebView.
	 */
	protected TranslationController createTranslationController() {
		stopTranslation();
		return new TranslationController(activity, searchController,
				webView, false, searchController.getSettings()) {

			// The refresh is run through runOnUiThread, and the checks are repeated inside because
			// the fragment may be destroyed before the runnable runs.
			@Override
			public void onUpdate() {
				if (activity != null && !destroyed
						&& !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!destroyed
									&& !activity
									.isFinishing()) {
								activity.supportInvalidateOptionsMenu();
							}
						}
					});
				}
			}

			// A progress report ends the busy state before the host receives the message.
			@Override
			public void onProgress(final int progress, final String message) {
				setBusy(false);
				if (callbacks != null) {
					callbacks.onMessage(progress, message);
				}
			}

			// Replies reach dispatchJsonAction on the UI thread, and only while the translation is
			// open.
			@Override
			public void onDataReceived(final JSONObject action) {
				if (activity != null && !activity.isFinishing() &&
						!destroyed && !translationClosed) {
					activity.runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									if (!activity.isFinishing() &&
											!destroyed && !translationClosed) {
										dispatchJsonAction(action);
									}
								}
							}
					);
				}
			}

			// Ignored once closed. Otherwise loading marks the fragment busy, and the loading view
			// is tagged with the item so the delayed progress check can tell whether this load is
			// still running.
			@Override
			public void onItemLoaded(final WordItem item) {
				if (translationClosed) {
					return;
				}
				stopTranslation();
				setBusy(true);
				if (Branding.getInstance().isWordOfDayEnabled()) {
					// With word of the day enabled, a header on the current swipe page shows only
					// when the item's word equals the day's word.
					Fragment fragment = activity.getSupportFragmentManager()
							.findFragmentById(R.id.translation_fragment);
					if (fragment instanceof TranslationSwipeFragment) {
						final TextView wordOfDayView = (TextView) ((TranslationSwipeFragment) fragment)
								.getSwipeManager()
								.getCurrentPage()
								.getLayout()
								.findViewById(R.id.header_word_of_day);
						wordOfDayView.setVisibility(item.getWord().equals(
								getWordOfTheDay().getWord()) ? View.VISIBLE : View.GONE);
					}
				}

				loadingView.setTag(item);
				mainHandler.postDelayed(new Runnable() {
					// Captured when the runnable is built, that is, the item just set as the tag.
					private Object initialTag = loadingView.getTag();

					@Override
					public void run() {
						// The spinner appears only if the fragment is still busy after 1111 ms and
						// no newer load has replaced the tag.
						if (busy &&
								loadingView.getTag() == initialTag) {
							loadingView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
						}
					}
				}, 1111);
				if (tabStrip != null) {
					tabStrip.setCurrentItem(item);
				}
				if (callbacks != null) {
					callbacks.onItemLoaded(item);
				}
			}

			@Override
			public void onExtraContent(final WordItem item, final String header, final String article,
							 final TranslationSource pronounceSource) {
				// The popup is shown or closed first; the pronunciation source only reaches a
				// popup controller that exists.
				showPopup(item, header, article);
				if (popupController != null) {
					popupController.setSource(pronounceSource);
				}
			}

			// The links are parsed while the fragment is alive and the dictionary open; the
			// banners and HTML follow only when not closed.
			@Override
			public void onTranslationReady(final String html, final TranslationSource pronounceSource) {
				if (!destroyed &&
						!activity.isFinishing() &&
						searchController.isOpened()) {
					// The Callable is only a local shell: compute() runs at once, and call()
					// delegates to it.
					soundLinkIds = new Callable<Pair<Integer, Integer>>() {
						public Pair<Integer, Integer> compute() {
							Pair<Integer, Integer> result = null;
							try {
								// Matches a one-digit dictionary id and a numeric entry id.
								// Exactly one match is used: "sound:/3?id=42" alone gives (3, 42),
								// and a second match gives null so the item's own sound is used.
								Matcher soundMatcher = Pattern.compile("sound:/(\\d)\\?id=(\\d+)").matcher(html);
								if (soundMatcher.find()) {
									final Pair<Integer, Integer> found = new Pair<Integer, Integer>(Integer
											.parseInt(soundMatcher.group(1)),
											Integer.parseInt(soundMatcher.group(2)));
									// only a single sound link is taken
									if (!soundMatcher.find()) {
										result = found;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return result;
						}

						@Override
						public Pair<Integer, Integer> call() {
							return compute();
						}
					}.compute();
					morphoLinkIds = new Callable<Pair<Integer, Integer>>() {
						public Pair<Integer, Integer> compute() {
							Pair<Integer, Integer> result = null;
							if (searchController.getConfig().hasMorphoDictionaries()) {
								try {
									List<Integer> linkDicts = searchController.getConfig().getMorphoDictionaries();
									// Scans anchors whose onclick goes to
									// "link:/<dictionary>?id=<entry>" and takes the first whose
									// dictionary is a morphology dictionary; for example
									// link:/12?id=345 gives (12, 345) when 12 is in that list.
									Matcher linkMatcher = Pattern.compile("<a" +
											"\\sshdd-onclick=\\\"window\\.location=\\'" +
											"link:\\/(\\d+)\\?id=(\\d+)\\S+\\'\\\">" +
											"<\\/a>").matcher(html);
									while (linkMatcher.find()) {
										int linkDictId = Integer.parseInt(linkMatcher
												.group(1));
										if (linkDicts.contains(linkDictId)) {
											result = new Pair<Integer, Integer>(linkDictId,
													Integer
															.parseInt(linkMatcher.group(2)));
											break;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							return result;
						}

						@Override
						public Pair<Integer, Integer> call() {
							return compute();
						}
					}.compute();
					// The links are parsed even while closed, but banners and HTML are applied
					// only when not closed.
					if (!translationClosed) {
						showTrialBanner();
						showDemoBanner();
						translationController.setHtml(html);
						translationController.setSource(pronounceSource);
						if (callbacks != null) {
							callbacks.onArticleLoaded(translationController.getCurrentItem());
						}
					}
				}
			}

			@Override
			public View getContainerView() {
				// The fragment's own view is the container the controller works in.
				return getView();
			}

			@Override
			public boolean isEmbedded() {
				return false;
			}

			// Goes through onOptionsItemSelected so the popup is closed and the usual morphology
			// handling runs.
			@Override
			public void onMorphoClicked() {
				onOptionsItemSelected(new ActionMenuItem(activity, Menu.NONE,
						R.id.morpho, Menu.NONE, Menu.NONE, null));
			}

			@Override
			public void onSoundClicked() {
				onOptionsItemSelected(new ActionMenuItem(activity, Menu.NONE,
						R.id.voice, Menu.NONE, Menu.NONE, null));
			}
		};
	}

	/**
	 * Back and forward arrows, each with a disabled twin image; only the active arrows take
	 * clicks, and then only while clickable.
	 */
	abstract static class ActionBarNavigation {
		protected final ActionBarActivity activity;
		final View view;
		private final ImageView backButton, backDisabled, forwardButton, forwardDisabled;

		public interface NavigationListener {
			void onBack();

			void onForward();
		}

		private ActionBarNavigation(
				final ActionBarActivity activity, final View view,
				final NavigationListener navListener) {
			this.activity = activity;
			this.view = view;
			backButton = (ImageView) view.findViewById(R.id.back);
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					if (v.isClickable()) {
						navListener.onBack();
					}
				}
			});
			backDisabled = (ImageView) view.findViewById(R.id.back_dis);
			forwardButton = (ImageView) view
					.findViewById(R.id.forward);
			forwardButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					if (v.isClickable()) {
						navListener.onForward();
					}
				}
			});
			forwardDisabled = (ImageView) view
					.findViewById(R.id.forward_dis);
		}

		/**
		 * Only the active arrows change clickability; the disabled twins have no click handlers.
		 */
		public void setControlsDisabled(final boolean disabled) {
			backButton.setClickable(!disabled);
			forwardButton.setClickable(!disabled);
		}

		/**
		 * Everything is hidden when neither direction is available or history navigation is off.
		 * Otherwise each direction shows its active or disabled image: back true and forward false
		 * show back and forward_dis.
		 */
		public void setNavVisibility(final boolean back, final boolean forward) {
			if (!back && !forward || !Branding.getInstance().isHistoryNavigationEnabled(activity, false)) {
				backButton.setVisibility(View.GONE);
				backDisabled.setVisibility(View.GONE);
				forwardButton.setVisibility(View.GONE);
				forwardDisabled.setVisibility(View.GONE);
				return;
			}
			backButton.setVisibility(back ? View.VISIBLE
					: View.GONE);
			backDisabled
					.setVisibility(!back ? View.VISIBLE : View.GONE);
			forwardButton
					.setVisibility(forward ? View.VISIBLE : View.GONE);
			forwardDisabled
					.setVisibility(forward ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Binds the arrow logic to a freshly inflated history layout that ActionBarHolder places
	 * beside the find bar.
	 */
	static class HistoryActionBar extends ActionBarNavigation {
		private HistoryActionBar(
				final ActionBarActivity activity, final NavigationListener navListener) {
			super(activity, LayoutInflater.from(activity).inflate(
					R.layout.actionbar_in_history, null), navListener);
		}
	}

	/**
	 * Marked destroyed first, so pending runnables and controller callbacks stop touching views
	 * while the rest is released.
	 */
	@Override
	public void onDestroy() {
		markDestroyed();
		if (this.favoritesStore != null) {
			this.favoritesStore.close();
		}
		if (this.favoritesObserver != null) {
			activity.getContentResolver().unregisterContentObserver(
					this.favoritesObserver);
		}
		// The search controller is cleared only if it still points at this fragment's controller.
		if (searchController != null &&
				searchController.getTranslationController() == translationController) {
			searchController.setTranslationController(null);
		}
		unregisterSettings();
		unregisterDownloads();
		// The action listener is removed only if it is still this fragment.
		if (searchController != null && searchController.getActionListener() == this) {
			searchController.setActionListener(null);
		}
		if (Branding.getInstance().isNotesEnabled()) {
			NotesDatabase.release();
		}
		super.onDestroy();
	}

	/**
	 * Public so a host can silence the callbacks before onDestroy itself runs.
	 */
	public void markDestroyed() {
		destroyed = true;
	}

	/**
	 * Closes and hides the find bars, hides the history arrows and the keyboard.
	 */
	void resetBars() {
		hideSearchBars();
		hideNavigationBar();
		hideSearchKeyboard();
	}

	private void hideNavigationBar() {
		if (topBar != null) {
			topBar.historyBar.view.setVisibility(View.GONE);
		}
	}

	public void closeTranslation() {
		if (translationController == null || translationClosed) {
			return;
		}
		this.arguments = null;
		// While translationClosed is set, the controller listener's isActive() is false, and loaded or
		// started callbacks no longer touch the UI.
		translationClosed = true;
		if (tabStrip != null) {
			tabStrip.clearTabs();
		}
		translationController.clear();
		// setBusy does nothing when the value is unchanged. Setting the flag to true
		// first makes the next call change it and run updateToolbars.
		busy = true;
		setBusy(false);
		pendingHideHeader = false;
	}

	/**
	 * The arguments are stored even without a controller, so initialize can load them later. The
	 * request type decides how the search controller opens it.
	 */
	public void loadRequest(final Bundle args) {
		this.arguments = args;
		if (translationController == null) {
			return;
		}
		translationClosed = false;
		if (tabStrip != null) {
			tabStrip.setItems(null);
		}
		// ITEMS builds the tab strip the first time it is needed and opens the first item. The
		// list is copied because rebuildTabs empties the strip's list once the tabs exist.
		switch ((RequestType) args.getSerializable("type")) {
			case ITEMS: {
				if (tabStrip == null) {
					tabStrip = new TabStrip(activity,
							(HorizontalScrollView) getView().findViewById(R.id.tabs),
							new TabStrip.TabSelectionListener() {
								@Override
								public void onSelectionChanged(final TabStrip.TabView oldTab,
															   final TabStrip.TabView newTab) {
									searchController.open(newTab.tabItem.wordItem);
								}
							});
				}
				@SuppressWarnings("unchecked")
				final LinkedList<WordItem> items = new LinkedList<WordItem>(
						(LinkedList<WordItem>) args.getSerializable("items"));
				tabStrip.setItems(items);
				searchController.open(items.getFirst());
				break;
			}
			case ITEM: {
				final WordItem item = (WordItem) args
						.getSerializable("item");
				searchController.open(item);
				break;
			}
			// WORD searches by the item's text, dictionary and index; ADD searches the item's list
			// for its word.
			case WORD: {
				final WordItem item = (WordItem) args
						.getSerializable("item");
				searchController.searchWord(item.getWord(),
						item.getDictionaryId(),
						item.getIndex(), null);
				break;
			}
			case ADD: {
				final WordItem item = (WordItem) args
						.getSerializable("item");
				searchController.searchInList(item.getListId(), item.getWord());
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Tab row for multi-item requests: items holds the list not yet turned into tabs, currentItem
	 * the item to select, and tabs the built views.
	 */
	private static class TabStrip {

		private TabView selectedTab;
		private ActionBarActivity activity;
		private HorizontalScrollView scrollView;
		private LinearLayout tabContainer;
		private Handler handler;
		private WordItem currentItem;
		private LinkedList<WordItem> items;
		private LinkedList<TabView> tabs;
		private TabSelectionListener listener;

		public TabStrip(final ActionBarActivity activity,
						final HorizontalScrollView scroll, final TabSelectionListener listener) {
			this.activity = activity;
			this.handler = new Handler();
			this.scrollView = scroll;
			this.tabContainer = (LinearLayout) scroll.findViewById(R.id.tabc);
			this.tabs = new LinkedList<TabView>();
			this.listener = listener;
		}

		private static class TabItem {
			private final WordItem wordItem;
			private final CharSequence label;

			private TabItem(final WordItem wordItem, final CharSequence label) {
				this.wordItem = wordItem;
				this.label = label;
			}
		}

		private static class TabView {
			private final TabItem tabItem;
			private final View tabView;

			private TabView(final TabItem tabItem, final View tabView) {
				this.tabItem = tabItem;
				this.tabView = tabView;
			}
		}

		/**
		 * Does nothing unless a tab is selected; otherwise it resets all state and hides the
		 * strip.
		 */
		private void clearTabs() {
			if (selectedTab != null) {
				selectedTab = null;
				items = null;
				currentItem = null;
				tabs.clear();
				tabContainer.removeAllViews();
				scrollView.setVisibility(View.GONE);
			}
		}

		/**
		 * A separator goes before every tab but the first, and the tab carries its TabView in its
		 * tag for the click handler.
		 */
		private void addTab(final TabItem newItem) {
			final LayoutInflater inflater = LayoutInflater.from(activity);
			if (!tabs.isEmpty()) {
				inflater.inflate(R.layout.translation_multiple_tab_sep, tabContainer, true);
			}
			final View tab = inflater.inflate(R.layout.translation_multiple_tab, tabContainer,
					false);
			final TabView tabView = new TabView(newItem, tab);
			tab.setTag(tabView);
			final TextView label = (TextView) tab.findViewById(android.support.v7.appcompat.R.id.text);
			label.setText(tabView.tabItem.label);
			// Tapping the selected tab only scrolls it into view; tapping another selects it and
			// tells the listener, which opens its item.
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final TabView targetTab = (TabView) v.getTag();
					if (targetTab.tabView.isSelected()) {
						scrollToTab(targetTab);
					} else {
						selectTab(true, targetTab);
					}
				}
			});
			tabContainer.addView(tab);
			tabs.add(tabView);
		}

		/**
		 * The rectangle is no wider than the container, so a tab wider than the strip scrolls to
		 * its start.
		 */
		private void scrollToTab(final TabView targetTab) {
			scrollView.requestChildRectangleOnScreen(targetTab.tabView,
					new Rect(0, 0, Math.min(targetTab.tabView.getWidth(),
							tabContainer.getWidth()), 0
					), false);
		}

		private void setCurrentItem(final WordItem item) {
			this.currentItem = item;
		}

		private void setItems(final LinkedList<WordItem> items) {
			this.items = items;
			this.currentItem = items == null ? null : items.getFirst();
		}

		private interface TabSelectionListener {
			void onSelectionChanged(TabView oldTab, TabView newTab);
		}

		/**
		 * Every tab is deselected before the new one is selected. The scroll is posted and posted
		 * again while the visible strip has zero width; a later selection makes older posts return
		 * without scrolling.
		 */
		private void selectTab(final boolean notifyListener, final TabView newTab) {
			for (TabView tab : tabs) {
				tab.tabView.setSelected(false);
			}
			TabView previous = selectedTab;
			selectedTab = newTab;
			selectedTab.tabView.setSelected(true);
			handler.post(new Runnable() {
				private final TabView target = selectedTab;
				@Override
				public void run() {
					if (target != selectedTab) {
						return;
					}
					// wait until the strip has been laid out
					if (scrollView.getVisibility() == View.VISIBLE && scrollView.getWidth() == 0) {
						handler.post(this);
					} else {
						scrollToTab(selectedTab);
					}
				}
			});
			if (notifyListener) {
				listener.onSelectionChanged(previous, selectedTab);
			}
		}

		/**
		 * With no list the strip clears. With an emptied list, the tab matching currentItem by
		 * dictionary and global index is selected, or the strip clears if none matches. With a
		 * full list the tabs are rebuilt, the list is emptied and the first tab selected.
		 */
		private void rebuildTabs() {
			if (items == null) {
				clearTabs();
			} else if (items.isEmpty()) {
				for (TabView tabView : tabs) {
					if (tabView.tabItem.wordItem.getDictionaryId() == currentItem.getDictionaryId() &&
							tabView.tabItem.wordItem.getGlobalIndex() == currentItem.getGlobalIndex()) {
						selectTab(false, tabView);
						return;
					}
				}
				clearTabs();
			} else {
				tabs.clear();
				tabContainer.removeAllViews();
				for (WordItem item : items) {
					addTab(new TabItem(item, Branding.getInstance().getTabLabel(item, activity, null)));
				}
				items.clear();
				selectTab(false, tabs.getFirst());
				scrollView.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Both kinds of find bar are closed and hidden.
	 */
	void hideSearchBars() {
		if (topBar != null) {
			topBar.searchBar.setOpen(false);
			topBar.searchBar.setSearchHidden(true);
		}
		if (tabletToolbar != null) {
			tabletToolbar.search.setOpen(false);
			tabletToolbar.search.setSearchHidden(true);
		}
	}

	/*
	* Returns the prior busy state
	*/
	public boolean setBusy(final boolean show) {
		// An unchanged value returns at once without updating anything; for example, busy true and
		// setBusy(false) returns true after updating the toolbars.
		if (show == busy) {
			return busy;
		}
		busy = show;
		updateToolbars();
		return !busy;
	}

	/**
	 * Hides the keyboard for whichever find bars exist.
	 */
	private void hideSearchKeyboard() {
		if (topBar != null) {
			AppUtils.hideKeyboard(this.topBar.searchBar.input);
		}
		if (tabletToolbar != null) {
			AppUtils.hideKeyboard(
					this.tabletToolbar.search.input);
		}
	}

	/**
	 * Refreshes every surface for the new busy value: busy closes the find bars, any open popup
	 * closes, all controls take the busy state, and leaving busy refreshes the menu before the
	 * controller, loading view and host are told.
	 */
	private void updateToolbars() {
		if (busy) {
			if (topBar != null) {
				topBar.searchBar.setOpen(false);
			}
			if (tabletToolbar != null) {
				tabletToolbar.search.setOpen(false);
			}
		}
		if (popupView.getVisibility() == View.VISIBLE) {
			showPopup(null, null, null);
		}
		if (topBar != null) {
			topBar.setControlsDisabled(busy);
		}
		if (tabletToolbar != null) {
			tabletToolbar.setButtonsDisabled(busy);
		}
		if (bottomToolbar != null) {
			bottomToolbar.setButtonsDisabled(busy);
		}
		if (!busy) {
			activity.supportInvalidateOptionsMenu();
		}
		if (translationController != null) {
			translationController.setBusy(busy);
		}
		if (loadingView != null) {
			loadingView
					.setVisibility(!busy || !Branding.getInstance()
							.showLoadingView() ? View.GONE : View.VISIBLE);
			if (!busy) {
				loadingView.findViewById(R.id.progress).setVisibility(View.GONE);
			}
		}
		if (callbacks != null) {
			callbacks.onBusyChanged(busy);
		}
	}

	public void setCallbacks(final TranslationCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Formats today's date as "dd.MM" without leading zeros ("05.03" becomes "5.3"), finds it in
	 * list 2 of the current dictionary, converts that to a global index and selects list 0 again
	 * before fetching the item.
	 */
	public static WordItem getWordOfTheDay() {
		String date = DateFormat.format("dd.MM", new Date()).toString();
		Dictionary dict = LaunchApplication.getInstance().getCurrentController().getCurrentDictionary();
		dict.selectList(2);
		String[] dayMonth = date.split("\\.");
		if (dayMonth[0].startsWith("0")) {
			dayMonth[0] = "" + dayMonth[0].charAt(1);
		}
		if (dayMonth[1].startsWith("0")) {
			dayMonth[1] = "" + dayMonth[1].charAt(1);
		}
		date = dayMonth[0] + "." + dayMonth[1];
		int index = dict.find(date);
		index = dict.toGlobalIndex(index);
		dict.selectList(0);
		return dict.getItem(null, index, false, false);
	}

	/**
	 * The WebView and the no-match text take turns: exactly one of them is visible.
	 */
	void setNoMatchVisible(final boolean visible) {
		this.webView.setVisibility(visible ? View.GONE : View.VISIBLE);
		this.noMatchView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	boolean isNoMatchVisible() {
		return noMatchView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Ignored while busy; otherwise closes an open popup and toggles each find bar that exists.
	 * Always returns true.
	 */
	boolean toggleSearch() {
		if (!busy) {
			if (popupView.getVisibility() == View.VISIBLE) {
				showPopup(null, null, null);
			}
			if (topBar != null) {
				topBar.searchBar.setOpen(!topBar.searchBar.isOpen());
			}
			if (tabletToolbar != null) {
				tabletToolbar.search.setOpen(!tabletToolbar.search.isOpen());
			}
		}
		return true;
	}

	/**
	 * Reads the request's item, not the controller's current item, and returns null when no
	 * request holds one.
	 */
	public WordItem getCurrentItem() {
		return arguments != null && arguments.containsKey("item") ? (WordItem) arguments.get("item") : null;
	}

	/**
	 * A flag counts as set when its key is in the "flags" bundle, whatever its value.
	 */
	boolean hasFlag(final String flag) {
		return arguments != null && arguments.containsKey("flags") && arguments
				.getBundle("flags").containsKey(flag);
	}

	/**
	 * Any watched change marks content as changed unless closed. A hidden-blocks change also
	 * invalidates the request item, so the next reload rebuilds it.
	 */
	private void registerSettings() {
		settingsObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				contentChanged = !translationClosed;
			}

			@Override
			public void onChange(boolean selfChange, Uri uri) {
				onChange(selfChange);
				if (HiddenBlocksStore.CONTENT_URI.equals(uri) && arguments != null &&
						arguments.containsKey("item")) {
					((WordItem)arguments.getSerializable("item")).setValid(false);
				}
			}
		};
		SettingsFontActivity.registerObserver(settingsObserver);
		HiddenBlocksStore.registerObserver(settingsObserver);
		SettingsMyViewActivity.registerObserver(settingsObserver);

		// The voice and view settings are watched through two separate URIs.
		SettingsActivity.registerObserver(SettingsActivity.VOICE_URI, settingsObserver);
		SettingsActivity.registerObserver(SettingsActivity.VIEW_URI, settingsObserver);
	}

	private void unregisterSettings() {
		if (settingsObserver != null) {
			SettingsActivity.unregisterObserver(settingsObserver);
		}
	}

	boolean isTranslationActivity() {
		return activity instanceof TranslationActivity;
	}

	/**
	 * The article store opens here, so the spelling checks only work between onStart and onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		applyAdBanners();
		appIndexing.connect();
		// The article store opened here is closed in onStop().
		articleStore = new ArticleStore(
				getActivity()).open();
		// Recomputed only when the state was known and the current item is not expanded.
		if (translationController != null && blocksCollapsed != null && translationController.getCurrentItem() != null && !translationController.getCurrentItem().isExpanded()) {
			updateBlocksCollapsed();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (articleStore != null) {
			articleStore.close();
		}
		appIndexing.disconnect();
		if (DeviceHelper.isTablet()) {
			closePronunciationPopup();
		}
	}

	/**
	 * Part of the search controller's action listener contract.
	 */
	@Override
	public boolean isSwipeEnabled() {
		// Swiping is off while closed, when the flag is set, or for special items.
		return !translationClosed && !hasFlag("flag_no_swipe_no_running_heads") && !translationController.getCurrentItem().isSpecial();
	}

	/**
	 * How loadRequest treats the request's "item" or "items" extras.
	 */
	public enum RequestType {
		ITEMS, ITEM, WORD, ADD
	}

	/**
	 * Same rule as onStateReceived for job events; media reload only on the job's first
	 * completion, while the article reloads every time.
	 */
	@Override
	public void onDownloadEvent(final DownloadJob job, final com.torvibex.component.http_downloader.DownloadListener.DownloadState type) {
		final DownloadBase download = (DownloadBase) job.request.extras.get("base");
		if (type == com.torvibex.component.http_downloader.DownloadListener.DownloadState.STATE
				&& job.status == DownloadStatus.SUCCESSFULL
				&& download.hasAnyKind(DownloadBase.Type.SOUND, DownloadBase.Type.PICT)) {
			if (job.isFirstCompletion()) {
				searchController.reloadSounds();
				searchController.reloadPictures();
			}
			reloadIfChanged();
		}
	}

	/**
	 * The find bar inside the tablet toolbar for API levels below 16; its layout is part of the
	 * toolbar, so applyLayout does nothing.
	 */
	private static class LegacyInlineSearchBar extends LegacySearchBar {
		private LegacyInlineSearchBar(final ActionBarActivity activity, final ImageView searchIcon, final ViewGroup container,
									  final android.webkit.WebView webView, final SearchBar.VisibilityListener listener,
									  final SearchBar.HintProvider hintProvider) {
			super(activity, searchIcon, container, webView, listener, hintProvider, false);
		}

		@Override
		void applyLayout(final boolean visible) {
		}
	}

	private static class AsyncInlineSearchBar extends AsyncSearchBar {
		private AsyncInlineSearchBar(final ActionBarActivity activity, final ImageView searchIcon, final ViewGroup container,
									 final android.webkit.WebView webView, final SearchBar.VisibilityListener listener,
									 final SearchBar.HintProvider hintProvider) {
			super(activity, searchIcon, container, webView, listener, hintProvider, false);
		}

		@Override
		void applyLayout(final boolean visible) {
		}
	}

	/**
	 * API 16 and up get the asynchronous bar. The panel's "active" view closes the bar when
	 * tapped.
	 */
	private static class SearchBarFactory {
		static SearchBar create(final ActionBarActivity activity, final ImageView searchIcon, final ViewGroup container,
								final android.webkit.WebView webView, final SearchBar.VisibilityListener listener,
								final SearchBar.HintProvider hintProvider) {
			SearchBar searchBar;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				searchBar = new AsyncInlineSearchBar(activity, searchIcon, container, webView, listener, hintProvider);
			} else {
				searchBar = new LegacyInlineSearchBar(activity, searchIcon, container, webView, listener, hintProvider);
			}
			final SearchBar result = searchBar;
			searchBar.panel.findViewById(R.id.active)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							if (v.isClickable()) {
								result.setOpen(false);
							}
						}
					});
			return searchBar;
		}
	}

	/**
	 * Action bar find bar for API levels below 16; it resizes the custom view through
	 * SearchBarUtils.
	 */
	private static class LegacyActionBarSearchBar extends LegacySearchBar {
		private LegacyActionBarSearchBar(final ActionBarActivity activity, final ImageView searchIcon, final ViewGroup container,
										 final android.webkit.WebView webView, final SearchBar.VisibilityListener listener,
										 final SearchBar.HintProvider hintProvider, final boolean fullWidth) {
			super(activity, searchIcon, container, webView, listener, hintProvider, fullWidth);
		}

		@Override
		void applyLayout(final boolean visible) {
			SearchBarUtils.applyLayout(this, visible);
		}
	}

	private static class AsyncActionBarSearchBar extends AsyncSearchBar {
		private AsyncActionBarSearchBar(final ActionBarActivity activity, final ImageView searchIcon, final ViewGroup container,
										final android.webkit.WebView webView, final SearchBar.VisibilityListener listener,
										final SearchBar.HintProvider hintProvider, final boolean fullWidth) {
			super(activity, searchIcon, container, webView, listener, hintProvider, fullWidth);
		}

		@Override
		void applyLayout(final boolean visible) {
			SearchBarUtils.applyLayout(this, visible);
		}
	}

	/**
	 * Builds action bar find bars from their layout and sizes the custom view for them.
	 */
	private static class SearchBarUtils {
		static View inflateContainer(final Activity activity) {
			return LayoutInflater.from(activity)
					.inflate(R.layout.actionbar_in_websearch, null);
		}

		static SearchBar createSearchBar(final ActionBarActivity activity, final android.webkit.WebView webView,
										 final SearchBar.VisibilityListener listener,
										 final SearchBar.HintProvider hintProvider, final boolean fullWidth) {
			// The search icon is centered without scaling inside its view.
			final ViewGroup container = (ViewGroup) inflateContainer(activity);
			final ImageView searchIcon = (ImageView) container.findViewById(R.id.search);
			searchIcon.setScaleType(ImageView.ScaleType.CENTER);
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
					? new AsyncActionBarSearchBar(activity, searchIcon, container, webView, listener, hintProvider, fullWidth)
					: new LegacyActionBarSearchBar(activity, searchIcon, container, webView, listener, hintProvider, fullWidth);
		}

		/**
		 * An open bar fills the action bar when fullWidth is set, otherwise takes 365 dp; a closed
		 * bar wraps its content.
		 */
		static void applyLayout(final SearchBar searchBar, final boolean visible) {
			if (visible) {
				if (searchBar.fullWidth) {
					searchBar.activity.getSupportActionBar().setCustomView(searchBar.container,
							new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
				} else {
					searchBar.activity.getSupportActionBar().setCustomView(searchBar.container,
							new ActionBar.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 365.0F,
									searchBar.activity.getResources().getDisplayMetrics()),
									ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
				}
			} else {
				searchBar.activity.getSupportActionBar().setCustomView(searchBar.container,
						new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
			}
		}
	}

	// Counts matches synchronously with WebView.findAll
	private abstract static class LegacySearchBar extends SearchBar {
		LegacySearchBar(final ActionBarActivity activity, final ImageView searchIcon, final ViewGroup container,
						final android.webkit.WebView webView, final SearchBar.VisibilityListener listener,
						final SearchBar.HintProvider hintProvider, final boolean fullWidth) {
			super(activity, searchIcon, container, webView, listener, hintProvider, fullWidth);
		}

		/**
		 * Counts synchronously: an empty query gives 0 matches, and any match makes the first one
		 * current.
		 */
		@Override
		void startSearch() {
			searchStarted = true;
			webView.clearMatches();
			final String text = input.getText().toString();
			matchCount = text.length() == 0 ? 0 : webView.findAll(text);
			currentMatch = matchCount > 0 ? 1 : 0;
			updateCounter();
		}

		/**
		 * The counter wraps around: with 3 matches, forward from 3 goes to 1 and back from 1 goes
		 * to 3. Zero matches leave the position alone.
		 */
		@Override
		void findNext(final boolean forward) {
			if (!searchStarted) {
				startSearch();
			} else if (matchCount > 0) {
				webView.findNext(forward);
				currentMatch = (forward ? 1 : -1) + currentMatch;
				if (currentMatch > matchCount) {
					currentMatch = 1;
				}
				if (currentMatch == 0) {
					currentMatch = matchCount;
				}
			}
			updateCounter();
		}
	}

	// Counts matches through the asynchronous find listener
	@TargetApi(16)
	private abstract static class AsyncSearchBar extends SearchBar implements android.webkit.WebView.FindListener {
		AsyncSearchBar(final ActionBarActivity activity, final ImageView searchIcon, final ViewGroup container,
					   final android.webkit.WebView webView, final SearchBar.VisibilityListener listener,
					   final SearchBar.HintProvider hintProvider, final boolean fullWidth) {
			super(activity, searchIcon, container, webView, listener, hintProvider, fullWidth);
		}

		/**
		 * Counting is asynchronous: navigation stays disabled until onFindResultReceived supplies
		 * the totals. An empty query resets the count at once.
		 */
		@Override
		void startSearch() {
			webView.setFindListener(this);
			searchStarted = true;
			webView.clearMatches();
			final String text = input.getText().toString();
			if (text.length() > 0) {
				setNavigationEnabled(false);
				webView.findAllAsync(text);
			} else {
				matchCount = 0;
				updateCounter();
			}
		}

		@Override
		void findNext(final boolean forward) {
			// Moves and keeps navigation disabled until the next find result updates the position.
			if (!searchStarted) {
				startSearch();
			} else if (matchCount > 0) {
				setNavigationEnabled(false);
				webView.findNext(forward);
			}
		}

		@Override
		public void setOpen(final boolean open) {
			// Closing detaches the find listener so late results no longer reach this bar.
			super.setOpen(open);
			if (!open) {
				webView.setFindListener(null);
			}
		}

		@Override
		public void onFindResultReceived(final int activeMatchOrdinal, final int numberOfMatches, final boolean isDoneCounting) {
			// Only the final count is used; the 0-based ordinal becomes 1-based, so ordinal 0 of 5
			// shows "1/5".
			if (isDoneCounting) {
				matchCount = numberOfMatches;
				currentMatch = matchCount > 0 ? activeMatchOrdinal + 1 : 0;
				updateCounter();
			}
		}
	}

	/**
	 * Base find bar: the search icon opens a panel with input, counter and navigation. Subclasses
	 * decide how matches are counted and how the panel is laid out.
	 */
	protected abstract static class SearchBar {
		/**
		 * Number of matches from the last search and the 1-based current match, 0 when there is
		 * none.
		 */
		int matchCount;
		int currentMatch;
		boolean searchStarted;
		/**
		 * Whether the reflective WebView call has been made; it is made once per bar.
		 */
		boolean findIsUpSet;
		private View previousFocus;
		final ActionBarActivity activity;
		final View container;
		final android.webkit.WebView webView;
		private final VisibilityListener visibilityListener;
		final HintProvider hintProvider;
		final boolean fullWidth;
		final ImageView searchIcon;
		final View panel;
		final SimpleEditText input;
		final TextView counter;
		final View prevButton;
		final View nextButton;
		final View closeButton;

		/**
		 * Wires the icon to open the bar, each text change to restart the search, the GO key to
		 * search and hide the keyboard, and the arrows and close button to their actions.
		 */
		private SearchBar(final ActionBarActivity activity, final ImageView searchIcon, final ViewGroup container,
						  final android.webkit.WebView webView, final VisibilityListener visibilityListener,
						  final HintProvider hintProvider, final boolean fullWidth) {
			this.activity = activity;
			this.container = container;
			this.webView = webView;
			this.visibilityListener = visibilityListener;
			this.hintProvider = hintProvider;
			this.fullWidth = fullWidth;
			this.searchIcon = searchIcon;
			searchIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (v.isClickable()) {
						SearchBar.this.activity.onSearchRequested();
						setOpen(true);
					}
				}
			});
			// When the container is the panel itself it is used directly; otherwise the panel is
			// found inside it.
			panel = container.getId() != R.id.searchc
					? this.container.findViewById(R.id.searchc) : container;
			input = (SimpleEditText) panel.findViewById(R.id.input);
			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable editable) {
					startSearch();
				}

				@Override
				public void beforeTextChanged(final CharSequence sequence, final int start, final int count, final int after) {
				}

				@Override
				public void onTextChanged(final CharSequence sequence, final int start, final int before, final int count) {
				}
			});
			// Only the GO action is consumed; with text it hides the keyboard and searches, with
			// no text it does nothing.
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
					if (actionId != EditorInfo.IME_ACTION_GO) {
						return false;
					}
					if (input.getText().length() > 0) {
						AppUtils.hideKeyboard(input);
						startSearch();
					}
					return true;
				}
			});
			// The hint is fitted again whenever the input changes size.
			input.setListener(new SimpleEditText.SizeListener() {
				@Override
				public void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
					updateHint();
				}
			});
			final ActivityHelper.FontInfo fontInfo = Branding.getInstance().getFontInfo(false, false);
			if (fontInfo != null) {
				TextViewHelper.Fonts.apply(input, ActivityHelper.loadTypeface(activity.getAssets(), fontInfo.path));
			}
			counter = (TextView) this.container.findViewById(R.id.counter);
			prevButton = panel.findViewById(R.id.prev);
			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (v.isClickable()) {
						findNext(false);
						AppUtils.hideKeyboard(input);
					}
				}
			});
			nextButton = panel.findViewById(R.id.next);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (v.isClickable()) {
						findNext(true);
						AppUtils.hideKeyboard(input);
					}
				}
			});
			closeButton = panel.findViewById(R.id.close);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (v.isClickable()) {
						setOpen(false);
					}
				}
			});
		}

		/**
		 * Only large tablets are resized: landscape caps the panel at the max search width with
		 * weight 1, portrait gives it full width.
		 */
		private void applyWidth(final View view, final Configuration configuration) {
			if (DeviceHelper.isLargeTablet()) {
				final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
				if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					layoutParams.width = (int) activity.getResources()
							.getDimension(R.dimen.max_search_width);
					layoutParams.weight = 1.0F;
				} else {
					layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					layoutParams.weight = 0.0F;
				}
				view.setLayoutParams(layoutParams);
			}
		}

		/**
		 * Compares the rounded-up text width with the input's inner width, without padding.
		 */
		private boolean isHintTooLong(final String hint) {
			final int width = input.getWidth() - input.getPaddingLeft() - input.getPaddingRight();
			return Math.ceil(input.getPaint().measureText(hint)) > width;
		}

		// Shortens the hint until it fits the input field
		private void updateHint() {
			String hint;
			// Drops one character at a time until the hint fits or is empty; for example a hint
			// too long by three characters ends three characters shorter.
			for (hint = hintProvider.getHint(activity); isHintTooLong(hint) && hint.length() > 0; hint = hint.substring(0, hint.length() - 1)) {
			}
			input.setHint(hint);
		}

		/**
		 * Unhiding restores only the icon, and only when both icon and panel are gone, so an open
		 * panel is never disturbed.
		 */
		private void setSearchHidden(final boolean hidden) {
			if (hidden) {
				searchIcon.setVisibility(View.GONE);
				panel.setVisibility(View.GONE);
			} else if (searchIcon.getVisibility() == View.GONE && panel.getVisibility() == View.GONE) {
				searchIcon.setVisibility(View.VISIBLE);
			}
		}

		abstract void startSearch();

		public void applyConfiguration(final Configuration configuration) {
			applyWidth(panel, configuration);
		}

		abstract void applyLayout(boolean visible);

		abstract void findNext(boolean forward);

		boolean isOpen() {
			return panel.getVisibility() == View.VISIBLE;
		}

		/**
		 * Shows "current/total", such as "2/5", only after a search has started with text; the
		 * hint and arrows are refreshed either way.
		 */
		void updateCounter() {
			if (searchStarted && input.getText().length() > 0) {
				counter.setText(currentMatch + "/" + matchCount);
				counter.setVisibility(View.VISIBLE);
			} else {
				counter.setVisibility(View.GONE);
			}
			updateHint();
			setNavigationEnabled(input.getText().length() > 0);
		}

		/**
		 * Only clickability changes; each handler checks it, so taps are ignored while disabled.
		 */
		public void setControlsDisabled(final boolean disabled) {
			searchIcon.setClickable(!disabled);
			input.setClickable(!disabled);
			prevButton.setClickable(!disabled);
			nextButton.setClickable(!disabled);
			closeButton.setClickable(!disabled);
		}

		public void clearInput() {
			input.setText("");
		}

		public void setOpen(final boolean open) {
			// Acts only when the bar is attached, something of it is visible and the call changes
			// the state; a redundant open or close does nothing.
			if (container.getParent() != null && (panel.getVisibility() != View.GONE || searchIcon.getVisibility() != View.GONE)
					&& (!open || panel.getVisibility() != View.VISIBLE) && (open || searchIcon.getVisibility() != View.VISIBLE)) {
				searchIcon.setVisibility(open ? View.GONE : View.VISIBLE);
				panel.setVisibility(open ? View.VISIBLE : View.GONE);
				applyWidth(panel, activity.getResources().getConfiguration());
				if (!open) {
					AppUtils.hideKeyboard(input);
				}
				// With a visibility listener the listener lays things out; without one the
				// subclass's applyLayout does.
				if (visibilityListener != null) {
					visibilityListener.onVisibilityChanged(open);
				} else {
					applyLayout(open);
				}
				if (open) {
					if (!findIsUpSet) {
						findIsUpSet = true;
						// hidden WebView method, called once so that matches get highlighted
						try {
							final Method declaredMethod = android.webkit.WebView.class
									.getDeclaredMethod("setFindIsUp", boolean.class);
							declaredMethod.setAccessible(true);
							declaredMethod.invoke(webView, true);
						} catch (Throwable ignored) {
						}
					}
					updateCounter();
					// The caret goes to the end, then the whole text is selected, so typing
					// replaces the old query.
					input.setSelection(input.getText().length());
					input.setSelection(0, input.getText().length());
					// The view focused before opening gets focus back when the bar closes.
					previousFocus = activity.getCurrentFocus();
					AppUtils.showKeyboard(input);
				} else {
					webView.clearMatches();
					if (previousFocus != null) {
						previousFocus.requestFocus();
					}
					// Closing resets the counters and search state, so the next open counts again.
					matchCount = 0;
					currentMatch = 0;
					searchStarted = false;
				}
				// A full-width bar hides the action bar's items, so the menu is refreshed.
				if (fullWidth) {
					activity.supportInvalidateOptionsMenu();
				}
			}
		}

		/**
		 * Sets the enabled state of both arrows together.
		 */
		void setNavigationEnabled(final boolean enabled) {
			prevButton.setEnabled(enabled);
			nextButton.setEnabled(enabled);
		}

		/**
		 * Supplies the hint for the current state, asked again on each resize or counter update.
		 */
		interface HintProvider {
			String getHint(Context context);
		}

		/**
		 * Told after the bar opens or closes, so the owner can resize its layout.
		 */
		interface VisibilityListener {
			void onVisibilityChanged(boolean visible);
		}
	}
}
