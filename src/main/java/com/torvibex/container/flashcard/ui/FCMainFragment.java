/*
 * Shows the flashcard deck's settings list or an empty-deck message, and runs import and export of
 * the deck from the options menu. Import is a chain of two activities: a file chooser (request
 * 666) whose result goes to FCCap (request 6666), whose reply leads to an error dialog, a
 * wrong-product dialog or a refresh of the host FCMainActivity. Export writes the deck as JSON to
 * a file and shares it through a FileProvider URI (request 1122), keeping the granted URIs in
 * pendingUris until the chooser returns. Card updates from the branded settings items pass through
 * onCardsUpdated to the host activity, which must implement CardsListener.
 */
package com.torvibex.container.flashcard.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.component.activation.model.Credentials;
import com.torvibex.container.AdBanner;
import com.torvibex.container.SettingsFragment;
import com.torvibex.container.WebViewInfoActivity;
import com.torvibex.container.config.DeviceConfig;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.ConfirmDialog;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.flashcard.FlashcardFiles;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.util.UriPermissions;
import com.evrivo.branding.Branding;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public class FCMainFragment extends Fragment {

	private View rootView;
	/**
	 * Host activity, cast in onCreateView; receives each card update forwarded by onCardsUpdated.
	 */
	private FCMainFragment.CardsListener callback;
	/**
	 * Items built by Branding for listView in setupSettings, which runs from onViewCreated.
	 */
	private ArrayList<SettingsFragment.SettingsItem> settingsSections;
	private boolean updating;
	/**
	 * URIs granted during exportFlashCards; the same queue is passed to UriPermissions.revoke when
	 * the share chooser (request 1122) returns.
	 */
	private final Queue<Uri> pendingUris = new LinkedList<Uri>();
	private TextView emptyView;

	/**
	 * Looked up only when Branding reports the banner and null otherwise, which setListVisible
	 * checks for.
	 */
	private View bannerView;

	private LinearLayout listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Fails fast with IllegalArgumentException when the host does not implement CardsListener,
		// because callback is cast from it.
		if (!(getActivity() instanceof CardsListener)) {
			throw new IllegalArgumentException("Parent activity of " + this.getClass().getCanonicalName() + " must implements " + CardsListener.class.getCanonicalName());
		}
		callback = (CardsListener) getActivity();
		// Inflated without a parent, so the root gets no layout params from container.
		rootView = inflater.inflate(R.layout.mflashcard_main_view, null);

		emptyView = (TextView) rootView.findViewById(R.id.tv_on_all_cards_delete_complete);
		emptyView.setText(Branding.getInstance().getEmptyCardsText(getActivity()));

		return rootView;
	}

	public void refreshCards() {
		// A brand may keep the list shown even when the deck is empty. Invalidating the menu
		// re-runs onPrepareOptionsMenu, so the export group follows the deck state.
		setListVisible(Branding.getInstance().showListWhenEmpty());
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1122:
			// The share chooser has returned, whatever the result code, so the URIs granted for
			// the export are released.
			UriPermissions.revoke(getActivity(), pendingUris);
			break;
		case 666:
			if (resultCode == Activity.RESULT_OK) {

				// The whole chooser result Intent is nested as extra "data". FCCap performs the
				// import and answers under request 6666.
				Intent goToCapActivity = new Intent(getActivity(), FCCap.class)
						.putExtra("data", data);
				startActivityForResult(goToCapActivity, 6666);
			}
			break;
		case 6666:

			if (resultCode == Activity.RESULT_OK) {
				if (data.hasExtra("exceptionWas")) {

					// map the import error reported by FCCap to the message shown
					String error = data.getStringExtra("error");
					// Any error string other than the three listed leaves -1, so no event is
					// logged and no dialog is shown.
					int errorType = -1;
					switch (error) {
					case "another_container":
						errorType = 2;
						break;
					case "error_one":
						errorType = 0;
						break;
					case "error_two":
						errorType = 1;
						break;
					}


					switch (errorType) {
					case 0:
						LaunchApplication.getInstance().getAnalytics().logEvent("IMPORT_FLASH_CARDS_ACTION", "ERR_IO_FILE_NOT_FOUND");

						ConfirmDialog.showMessage(getActivity(), getString(R.string.flashcard_problem_with_import_file));
						break;
					case 1:
						LaunchApplication.getInstance().getAnalytics().logEvent("IMPORT_FLASH_CARDS_ACTION", "ERR_WRONG_FORMAT");

						ConfirmDialog.showMessage(getActivity(), getString(R.string.flashcard_import_file_wrong));
						break;

					case 2:
						LaunchApplication.getInstance().getAnalytics().logEvent("IMPORT_FLASH_CARDS_ACTION", "ERR_ANOTHER_CATALOG");
						ConfirmDialog.showMessage(getActivity(), getString(Branding.getInstance().getAnotherCatalogErrorRes()));
						break;
					}

				} else if (data.hasExtra("productIdInFile")) {
					// The extra can be present with a null value. Null means the import succeeded,
					// while an id names another product in the catalog.
					String productId = data.getStringExtra("productIdInFile");

					if (productId != null) {
						LaunchApplication.getInstance().getAnalytics().logEvent("IMPORT_FLASH_CARDS_ACTION", "ERR_ANOTHER_PRODUCT_IN_CATALOG");

						FlashCardDialogs.showWrongProductDialog(getActivity(), new Product2[]{ProductCatalog.getInstance().findProduct(productId)});

					} else {
						getActivity().invalidateOptionsMenu();
						// If the deck is still empty after import, the host rebuilds its
						// fragments. Otherwise only the settings fragment is updated and the list
						// is shown; the toast appears in both cases.
						if (LaunchApplication.getInstance().getServices().getFlashCardDeck().getCards().isEmpty()) {
							((FCMainActivity) getActivity()).refreshFragments();
						} else {
							((FCMainActivity) getActivity()).updateSettingsFragment();
							setListVisible(true);
						}
						Toast.makeText(getActivity(), getString(R.string.flashcard_import_is_done), Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the fragment takes part in options-menu creation.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides the export group while the deck has no cards; this method never makes it visible
		// again.
		if (LaunchApplication.getInstance().getServices().getFlashCardDeck().getCards().isEmpty()) {
			menu.setGroupVisible(R.id.export_group, false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		boolean shouldShowInMenu = MainNavDrawerActivity.isOptionsMenuEnabled(getActivity());
		// The menu and the super call are both skipped when isOptionsMenuEnabled is false.
		if (shouldShowInMenu) {
			inflater.inflate(R.menu.export_import_flashcards, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// listView must be assigned before setupSettings, which hands it to Branding to build the
		// settings items.
		listView = (LinearLayout) view.findViewById(R.id.list);
		setupSettings();
		if (Branding.getInstance().hasVokabeltrainerBanner()) {
			bannerView = view.findViewById(ResourceUtils.getIdByName("vokabeltrainer_banner"));
			// A click on the banner goes through promptExport, which checks sign-in before
			// exporting.
			bannerView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					promptExport();

				}
			});
		}
		// An empty deck goes through refreshCards, so branding decides list visibility; a deck
		// with cards always shows the list.
		if (LaunchApplication.getInstance().getServices().getFlashCardDeck().getCards().isEmpty()) {
			refreshCards();
		} else {
			setListVisible(true);
		}
		updateBanner();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Applied again on every start, not only when the view is created.
		updateBanner();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Lets each branded settings item redraw itself for the new configuration.
		for (SettingsFragment.SettingsItem settingsSection : settingsSections) {
			settingsSection.refresh();
		}
	}

	public void setSettingsEnabled(boolean enabled) {
		for (SettingsFragment.SettingsItem settingsSection : settingsSections) {
			settingsSection.setEnabled(enabled);

		}
	}

	public void setListVisible(boolean visible) {
		if (visible) {
			// The empty message becomes INVISIBLE rather than GONE, so it keeps its layout space.
			// The banner becomes GONE whenever the list is hidden.
			emptyView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
			if (bannerView != null)
				bannerView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			if (bannerView != null)
				bannerView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.vt_user_guide:
			openUserGuide(getActivity());
			break;
		case R.id.export_flashcards:
			exportFlashCards();
			break;
		case R.id.import_flashcards:
			importFlashCards();
			break;
		}

		// Every item, handled here or not, is also passed to the superclass, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	void importFlashCards() {
		// Any MIME type can be picked; format problems come back later from FCCap. If no app can
		// handle the chooser, a short toast asks for a file manager.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
		try {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.flashcard_choose_app_title)), 666);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), getString(R.string.flashcard_need_file_manager), Toast.LENGTH_SHORT).show();
		}
	}

	private void setupSettings() {
		// Settings items report card changes through this listener, which routes them into
		// onCardsUpdated so they share its re-entry guard.
		settingsSections = Branding.getInstance().createSettingsItems(getContext(), listView, new CardsListener() {
			public void onCardsUpdated(ButtonAction buttonAction) {
				FCMainFragment.this.onCardsUpdated(buttonAction);
			}
		});
	}

	private void updateBanner() {
		AdBanner adBanner = Branding.getInstance().getAdBanner();
		if (adBanner != null) {
			// The ad banner is applied to the root view and then to the list, chained on the value
			// apply returns.
			adBanner.apply(true, rootView).apply(true, listView);
		}
	}

	private void exportFlashCards() {
		JSONObject serializedCards = LaunchApplication.getInstance().getServices().getFlashCardDeck().toJson();
		File file = FlashcardFiles.writeToFile(serializedCards);
		// The authority is the package name plus ".export", which FileProvider requires to match a
		// provider declared by the app.
		Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".export", file);
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
		builder.setType("application/octet-stream");
		builder.setStream(uri);
		Intent intent = builder.getIntent();
		// Read access is granted through the intent flag and also through UriPermissions.grant.
		// pendingUris is passed to grant and later revoked under request 1122.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		UriPermissions.grant(getActivity(), intent, uri, pendingUris);
		LaunchApplication.getInstance().getAnalytics().logEvent("EXPORT_FLASH_CARDS_ACTION", null);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.flashcard_choose_app_title)), 1122);
	}

	/**
	 * Static, so it can be called with any Activity. The page is a fixed asset, and the title is
	 * looked up by resource name.
	 */
	public static void openUserGuide(Activity activity) {
		activity.startActivity(new Intent(activity, WebViewInfoActivity.class)
				.putExtra("assets_path", "info/de.vt_guide.html").putExtra("title", ResourceUtils.getStringByName("vokabeltrainer_user_guide")));
	}

	private void promptExport() {
		// Invalid stored credentials lead to a sign-in dialog with cancel, more-info and login
		// buttons; valid ones lead to an export confirmation. Each dialog is tagged with its own
		// DialogType.
		Credentials credentials = Credentials.load(new DeviceConfig(getContext()));
		if (credentials.isInvalid()) {
			new CommonDialogCharSequence().show(getActivity(), new CommonDialogCharSequence.CharSequenceArgs().setText(ResourceUtils.getStringByName("vokabeltrainer_signin_required"))
					.setButtons(CommonDialogFragment.DialogButton.CANCEL, CommonDialogFragment.DialogButton.neutral(ResourceUtils.getStringByName("vokabeltrainer_more_info")), CommonDialogFragment.DialogButton.positive(getString(R.string.ivs_drawer_login))),
					DialogType.TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_SIGNIN, null);
		} else {
			ConfirmDialog.showConfirmation(getActivity(), ResourceUtils.getStringByName("vokabeltrainer_export_confirmation"), DialogType.TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_EXPORT);
		}
	}

	public void onCardsUpdated(ButtonAction buttonAction) {
		// guards against re-entrant updates triggered by the callback
		if (!updating) {
			updating = true;
			// The host handles the update first, and then its settings are reloaded. A call that
			// arrives during either step is dropped, not queued.
			callback.onCardsUpdated(buttonAction);
			((FCMainActivity) getActivity()).reloadSettings();
			updating = false;
		}
	}

	/**
	 * Implemented by the host activity and by the anonymous listener built in setupSettings.
	 */
	public interface CardsListener {
		public void onCardsUpdated(ButtonAction buttonAction);
	}
}
