/*
 * Shows the product catalog as a list in one of two modes: NORMAL for browsing, or MANAGE for
 * handling downloaded bases. The mode comes from the launching intent, the branding default or the
 * current purchase state. onCreate picks the mode, onViewCreated builds the list through
 * refreshList, and onStart/onStop register and unregister the fragment with seven manager
 * singletons, whose callbacks lead into refresh, reloadAndShow or refreshList. In manage mode a
 * long press starts a contextual action mode that collects products in selectedProducts. Its
 * buttons are enabled from download and purchase state and handled by onOptionsItemSelected,
 * alongside the regular options menu. Finished downloads arrive in onDownloadEvent, which may
 * launch a waiting product or show a DownloadErrorDialog.
 */
package com.torvibex.container;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.component.http_downloader.DownloadJob;
import com.torvibex.component.http_downloader.DownloadListener;
import com.torvibex.component.http_downloader.StorageUtils;
import com.torvibex.container.analytics.ScreenTracker;
import com.torvibex.container.config.SyncManager;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.ConfirmDialog;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.dialogs.ManageBasesPanel;
import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.drawer.NavigationHelper;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.holders.DownloadButtonHolder;
import com.torvibex.container.holders.LaunchBlock;
import com.torvibex.container.holders.PromoHolder;
import com.torvibex.container.holders.TagsHolder;
import com.torvibex.container.product.DownloadBase;
import com.torvibex.container.model.LanguageFilter;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.product.PurchaseStates;
import com.torvibex.container.product.TrialDuration;
import com.torvibex.container.packs.PackEntry;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.container.util.HtmlUtils;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.security.trial.TrialManager;
import com.evrivo.branding.Branding;
import com.evrivo.core.market.Store;
import com.evrivo.preferences.AppPreferences;
import com.evrivo.widget.DownloadButton;
import com.evrivo.widget.SnackBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements eight listener interfaces. Every callback ends in refresh (a cheap rebind when the
 * product count is unchanged), in reloadAndShow (a full rebuild, or navigation away in MANAGE
 * mode) or in refreshList directly.
 */
public class CatalogoFragment extends android.support.v4.app.Fragment implements AdapterView.OnItemClickListener,
        DownloadManager.Listener, PurchaseManager.PurchaseListener, PriceUpdater.Listener,
        PurchaseChecker.Listener, PurchaseManager2.ProductRefreshListener,
        UpdateNotifier.Listener, DictionaryManager.DictionaryListener {
    /**
     * The key is built from Class.toString, so its value is "class
     * com.torvibex.container.CatalogoFragment: extra_mode". Senders must use this constant rather
     * than a literal.
     */
    public static final String MODE_EXTRA = CatalogoFragment.class + ": extra_mode";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that fragment. A
     * newer fragment created before an older one is destroyed therefore keeps the job of releasing
     * the managers.
     */
    private static CatalogoFragment instance;
    private ListView listView;
    /**
     * Replaced on every refreshList. refreshRunnable compares its count with the PurchaseStates
     * product count to choose between a rebind and a full reload.
     */
    ArrayAdapter<Product2> adapter;
    private CatalogoActivity activity;
    private ItemActionListener itemActionListener;
    /**
     * Computed once in onActivityCreated from the launcher's INSTALL_SHORTCUT permission. The
     * shortcut item in the action mode is shown only when this is true.
     */
    private boolean canInstallShortcut;
    /**
     * Null until initMode runs in onCreate. trackScreen dereferences it, and onPurchasesUpdated
     * may switch it later.
     */
    Mode mode;
    /**
     * When true at onResume, the list is reloaded fully. refreshList resets it to false each time
     * it rebuilds.
     */
    boolean needsRefresh;
    private TextView fromLanguageView;
    private TextView toLanguageView;
    private View languageBar;
    /**
     * Recorded when a row is opened or scrolled to. On tablets it is shown again after a language
     * filter change.
     */
    private Product2 lastSelectedProduct;

    /**
     * The contextual selection. It is cleared when the action mode is destroyed. When branding
     * disallows multi-select, toggleSelection keeps it at no more than one product.
     */
    private HashSet<Product2> selectedProducts;
    /**
     * Non-null only while the contextual bar is active: set by the long-click listener and set
     * back to null in onDestroyActionMode. Several callbacks invalidate it so its button states
     * follow download and purchase changes.
     */
    private android.support.v7.view.ActionMode actionMode;
    /**
     * Kept so updateFooter can remove the previous footer before adding a new one. Otherwise each
     * rebuild would add another panel.
     */
    private View footerView;

    /**
     * NORMAL hides the per-row edit button and the options menu. MANAGE enables them, plus
     * long-press selection and the unused-bases snackbar shown in onResume.
     */
    public enum Mode {
        NORMAL,
        MANAGE
    }

    /**
     * Reads a flag from the private preferences file "TEST_MODE_PREFS", defaulting to false. When
     * set, it reveals the consume-purchases action and allows long-press selection even if
     * branding disallows action mode.
     */
    public boolean isTestPurchasesEnabled() {
        return activity.getSharedPreferences("TEST_MODE_PREFS", 0).getBoolean("TEST_PURCHASES_DEVEL", false);
    }

    /**
     * Drives the contextual action bar. Its enable checks look at the selection and the
     * DownloadManager state each time the mode is invalidated.
     */
    private android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback() {

        // Picks the normal or disabled drawable from the item's current enabled flag, so it has to
        // run after setEnabled.
        private void updateIcon(MenuItem item, int normal, int disabled) {
            int drawableId = item.isEnabled() ? normal : disabled;
            item.setIcon(ResourceUtils.getDrawable(activity, drawableId));
        }

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Inflated once per action mode. The per-item visibility and enabled state are then
            // set in onPrepareActionMode.
            getActivity().getMenuInflater().inflate(R.menu.manage_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not updated, so the items keep
            // their previous state while the selection is empty.
            if (menu.size() == 0 || selectedProducts.isEmpty()) {
                return false;
            }

            // Only one product from the HashSet, chosen in arbitrary order, feeds the
            // single-product checks. With several selected, canDeleteSelection scans them all and
            // canManageSelection returns false.
            Product2 product = selectedProducts.iterator().next();

            List<DownloadBase> dictionaryBases = product.getBases(false, DownloadBase.Type.DICT, DownloadBase.Type.SOUND);
            DownloadBase uiDownloadBase = product.getDownload(false);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);

                switch (item.getItemId()) {
                    case R.id.delete:
                        // Delete is enabled from the selection and made visible only if branding
                        // asks for it. The item can therefore be enabled yet hidden.
                        item.setEnabled(canDeleteSelection(product, dictionaryBases, uiDownloadBase));
                        updateIcon(item, R.drawable.action_mode_delete, R.drawable.action_mode_delete_dis);
                        item.setVisible(Branding.getInstance().showDeleteInActionMode());
                        break;
                    case R.id.manage:
                        item.setEnabled(canManageSelection(product, dictionaryBases, uiDownloadBase));
                        updateIcon(item, R.drawable.action_mode_edit, R.drawable.action_mode_edit_dis);
                        break;
                    // Touched only when branding allows shortcuts and the launcher permission was
                    // granted. Otherwise the item keeps its inflated state.
                    case R.id.home_screen_shortcut:
                        if (Branding.getInstance().allowsHomeScreenShortcut() && canInstallShortcut) {
                            item.setVisible(true);
                            item.setEnabled(canCreateShortcutFromSelected());
                            updateIcon(item, R.drawable.action_mode_shortcut, R.drawable.action_mode_shortcut_dis);
                        }
                        break;
                    case R.id.consume_purchases:
                        // The consume item is changed only when test purchases are enabled; its
                        // visible and enabled states are then identical.
                        if (isTestPurchasesEnabled()) {
                            item.setVisible(canConsumePurchases());
                            item.setEnabled(canConsumePurchases());
                            updateIcon(item, R.drawable.restart_icon, R.drawable.transparent);
                        }
                        break;
                }
            }

            return true;
        }

        // True only if the selection is non-empty and every selected product is IN_APP or
        // FULLPACK. For example, one IN_APP product plus one product of another type returns false
        // at the second product.
        private boolean canConsumePurchases() {
            for (Product2 product : selectedProducts) {
                PurchaseType type = PurchaseType.getPurchaseType(product);
                if (type == PurchaseType.IN_APP || type == PurchaseType.FULLPACK) {
                    continue;
                } else {
                    return false;
                }
            }

            return !selectedProducts.isEmpty();
        }

        // Composite products are skipped, and each other product must be DOWNLOADED or ASSETS. For
        // example, {composite A, downloaded B} yields true, while {composite A} alone fails the
        // final check because it is the single selected item.
        private boolean canCreateShortcutFromSelected() {
            for (Product2 product : selectedProducts) {
                if (product.isComposite()) {
                    continue;
                }

                DownloadManager.DownloadState downloadProductState = DownloadManager.getInstance().getDownloadState(product, product.getDownload(false));
                if (downloadProductState == DownloadManager.DownloadState.DOWNLOADED
                        || downloadProductState == DownloadManager.DownloadState.ASSETS) {
                    continue;
                } else {
                    return false;
                }
            }

            // a single selected composite product gets no shortcut
            return selectedProducts.size() != 1 || !selectedProducts.iterator().next().isComposite();
        }

        // Needs exactly one selected product. Since && binds tighter than ||, a non-composite
        // product qualifies through manageable dictionary bases, or through a DOWNLOADED main
        // download whose base status asks for UPDATE.
        private boolean canManageSelection(Product2 product, List<DownloadBase> dictionaryBases, DownloadBase uiDownloadBase) {
            if (product.isComposite()) {
                return selectedProducts.size() == 1 && DownloadManager.getInstance().hasManageableBases(dictionaryBases);
            } else {
                return selectedProducts.size() == 1 &&
                        (DownloadManager.getInstance().hasManageableBases(dictionaryBases)
                                || DownloadManager.DownloadState.DOWNLOADED == DownloadManager.getInstance().getDownloadState(product, uiDownloadBase)
                                && DownloadManager.BaseStatus.Action.UPDATE == DownloadManager.getInstance().getBaseStatus(uiDownloadBase).action);
            }
        }

        // With several products selected, the result is true as soon as any product qualifies, and
        // GAME bases are included in that scan. With exactly one, only the DICT and SOUND bases
        // passed in from onPrepareActionMode are checked.
        private boolean canDeleteSelection(Product2 product, List<DownloadBase> dictionaryBases, DownloadBase uiDownloadBase) {
            boolean deletable;
            if (selectedProducts.size() != 1) {
                deletable = false;
                for (Product2 p : selectedProducts) {
                    List<DownloadBase> bases = p.getBases(false, DownloadBase.Type.DICT, DownloadBase.Type.SOUND, DownloadBase.Type.GAME);
                    if (p.isComposite()) {
                        deletable = DownloadManager.getInstance().hasDeletableBases(bases);
                        // as soon as we find deletable bases in at least one item, stop further check
                        if (deletable) {
                            break;
                        }
                    } else {
                        DownloadBase downloadBase = p.getDownload(false);

                        deletable = DownloadManager.getInstance().hasDeletableBases(bases)
                                || (DownloadManager.DownloadState.DOWNLOADED == DownloadManager.getInstance().getDownloadState(p, downloadBase)
                                && DownloadManager.BaseStatus.Action.UPDATE == DownloadManager.getInstance().getBaseStatus(downloadBase).action);

                        // as soon as we find deletable bases in at least one item, stop further check
                        if (deletable) {
                            break;
                        }
                    }
                }
            } else {
                if (product.isComposite()) {
                    deletable = DownloadManager.getInstance().hasDeletableBases(dictionaryBases);
                } else {
                    deletable = DownloadManager.getInstance().hasDeletableBases(dictionaryBases)
                            || (DownloadManager.DownloadState.DOWNLOADED == DownloadManager.getInstance().getDownloadState(product, uiDownloadBase)
                            && DownloadManager.BaseStatus.Action.UPDATE == DownloadManager.getInstance().getBaseStatus(uiDownloadBase).action);
                }
            }
            return deletable;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            // Routes contextual buttons through the fragment's options handler, so both menus
            // share the same delete, manage, shortcut and consume code.
            CatalogoFragment.this.onOptionsItemSelected(item);
            return true;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // Also runs when finish() is called from code. Clearing the selection and refreshing
            // removes the checked highlight from the rows.
            actionMode = null;
            selectedProducts.clear();
            refresh();
        }
    };

    private void initMode() {
        // The intent extra is applied only while mode is unset. A value matching neither enum name
        // leaves mode null for the fallbacks below.
        String modeNameParam = getActivity().getIntent().getStringExtra(MODE_EXTRA);

        if (modeNameParam != null && mode == null) {
            if (modeNameParam.equals(Mode.NORMAL.name())) {

                // a bought-only filter is switched to show all products in the normal mode

                PurchaseStates.PurchaseState showMode = PurchaseStates.current();
                // In NORMAL mode a bought-only filter inherited from before is widened to ALL, so
                // browsing shows the whole catalog. Any other show mode is kept.
                if (showMode.compareTo(PurchaseStates.PurchaseState.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS) == 0) {
                    showMode = PurchaseStates.PurchaseState.ALL;
                }
                PurchaseStates.getInstance().setShowMode(showMode);
                mode = Mode.NORMAL;
            }
            if (modeNameParam.equals(Mode.MANAGE.name())) {
                // MANAGE forces the bought-or-downloaded filter, so the list shows only what the
                // user owns or has on the device.
                PurchaseStates.getInstance().setShowMode(PurchaseStates.PurchaseState.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS);
                mode = Mode.MANAGE;
            }
        }

        // Fallbacks in order: the branding default, then a derived mode. A single-pack catalog or
        // a bought-only show mode gives MANAGE, anything else gives NORMAL.
        if (mode == null) {
            mode = Branding.getInstance().getDefaultCatalogMode();
        }
        if (mode == null) {
            mode = ProductCatalog.getInstance().isSinglePack() || isBoughtOrHasDownloaded() ? Mode.MANAGE : Mode.NORMAL;
        }
    }

    /**
     * Called from onViewCreated and again from onStart, so the banner is applied to the language
     * bar and the list after the views exist and on each return to the foreground.
     */
    private void setupBanner() {
        AdBanner banner = Branding.getInstance().getAdBanner();
        if (banner != null) {
            banner.apply(false, languageBar)
                    .apply(false, listView);
        }
    }

    private void startPriceSync() {
        if (PurchaseType.needsPriceSync(getActivity())) {
            // The running check stops repeated onStart calls from starting a second price sync.
            if (!PriceUpdater.getInstance().isRunning()) {
                PriceUpdater.getInstance().start(getActivity());
            }
        }
    }

    private void maybeMigrate() {
        // Migration is tried only on the Google store, only while PurchaseManager2 reports it
        // unfinished, and only when the preference flag "migration_launched_first_time" is not
        // set.
        if (Store.current.equals(Store.GOOGLE)) {
            if (!PurchaseManager2.getInstance().isMigrationDone()) {
                // Migrate customers
                if (AppPreferences.getPreferences().getBoolean("migration_launched_first_time", false))
                    return;

                AppUtils.PurchaseScan purchases = AppUtils.findPurchases(activity);
                // Migrates when the purchase scan was incomplete or found purchases, and either a
                // branding feature flag is on or legacy purchases exist.
                if (!purchases.complete || (purchases.purchases.length != 0)) {
                    if (Branding.getInstance().hasFeature(101) || AppUtils.hasLegacyPurchases(activity)) {
                        PurchaseManager2.getInstance().migratePurchases(activity, purchases.purchases);
                    }
                }
            }
        }
    }

    private void checkPurchases() {
        PurchaseChecker.getInstance().check(getActivity());
    }

    /**
     * The dialog title comes from the tapped menu item and the body from branding's manage how-to
     * HTML, shown with a single OK button.
     */
    private void showHowTo(MenuItem item) {
        String html = Branding.getInstance().getManageHowToHtml();

        SpannableStringBuilder charSequence = new SpannableStringBuilder(html);
        String title = item.getTitle().toString();

        CommonDialogCharSequence.CharSequenceArgs builder = new CommonDialogCharSequence.CharSequenceArgs()
                .setHandler(ActionHelper.ActionHandler.MANAGE_HOWTO)
                .<CommonDialogCharSequence.CharSequenceArgs>setTitle(title)
                .setText(charSequence)
                .setButtons(new CommonDialogFragment.DialogButton[]{CommonDialogFragment.DialogButton.OK});

        new CommonDialogCharSequence()
                .show(getActivity(), builder, DialogType.HOW_TO_MENU_TAG, null);
    }

    /**
     * Static so other classes can ask whether the global show mode is the bought-or-downloaded
     * filter.
     */
    public static boolean isBoughtOrHasDownloaded() {
        return PurchaseStates.PurchaseState.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS == PurchaseStates.getInstance().getShowMode();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a CatalogoActivity, or this cast throws ClassCastException during
        // attach.
        this.activity = (CatalogoActivity) activity;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;
        // initMode has to run before trackScreen, which compares mode and would throw on null.
        initMode();
        trackScreen("");

        selectedProducts = new HashSet<Product2>();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The views are looked up before refreshList, which uses listView, languageBar and both
        // language labels.
        languageBar = getView().findViewById(R.id.lang);
        fromLanguageView = (TextView) languageBar.findViewById(R.id.from);
        toLanguageView = (TextView) languageBar.findViewById(R.id.to);
        listView = (ListView) getView().findViewById(android.R.id.list);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.catalog_list_divider_color)));
        listView.setDividerHeight(1);
        refreshList();
        setupBanner();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityCreated(Bundle saveInstanceState) {
        super.onActivityCreated(saveInstanceState);
        // The options menu is requested only in MANAGE mode; in NORMAL mode onCreateOptionsMenu is
        // not invoked for this fragment.
        setHasOptionsMenu(mode == CatalogoFragment.Mode.MANAGE);
        // Checks the launcher's shortcut permission with ContextCompat, so the result is valid on
        // both pre- and post-runtime-permission platforms.
        canInstallShortcut = android.support.v4.content.ContextCompat.checkSelfPermission(activity, "com.android.launcher.permission.INSTALL_SHORTCUT") == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onStart() {
        super.onStart();
        setupBanner();

        // These seven listeners must match the ones removed in onStop, so a manager never keeps
        // calling a fragment that has stopped listening.
        PriceUpdater.getInstance().addListener(this);
        DictionaryManager.getInstance().addListener(this);
        PurchaseManager2.getInstance().addListener(this);
        PurchaseManager.getInstance().addListener(this);
        PurchaseChecker.getInstance().addListener(this);
        UpdateNotifier.getInstance().addListener(this);
        DownloadManager.getInstance().addListener(this);

        // In embedded mode no price sync, purchase migration or purchase check is started.
        if (!ProductCatalog.getInstance().isEmbeddedMode()) {
            startPriceSync();
            maybeMigrate();
            checkPurchases();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        PriceUpdater.getInstance().removeListener(this);
        DictionaryManager.getInstance().removeListener(this);
        PurchaseManager2.getInstance().removeListener(this);
        PurchaseManager.getInstance().removeListener(this);
        PurchaseChecker.getInstance().removeListener(this);
        UpdateNotifier.getInstance().removeListener(this);
        DownloadManager.getInstance().removeListener(this);
    }

    /**
     * Both purchase managers receive every activity result.
     */
    void forwardActivityResult(int requestCode, int resultCode, Intent intent) {
        PurchaseManager2.getInstance().onActivityResult(requestCode, resultCode, intent);
        PurchaseManager.getInstance().onActivityResult(activity, requestCode, resultCode, intent);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the fragment still recorded as the instance releases the shared managers. An older
        // fragment destroyed after a newer one was created leaves them alone.
        if (instance == this) {
            instance = null;
            PriceUpdater.getInstance().release();
            DictionaryManager.getInstance().release();
            PurchaseManager2.getInstance().release();
            PurchaseManager.getInstance().release();
            PurchaseChecker.getInstance().release();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout params are not resolved against the
        // container.
        return inflater.inflate(R.layout.mcatalog_view, null);
    }

    @Override
    public void onDataChanged() {
        // Data changes only rebind or reload the rows, depending on whether the product count
        // changed.
        refresh();
    }

    @Override
    public void onStateChanged() {
        refresh();
    }

    @Override
    public void onPurchaseChanged(Product2 product) {
        // The changed product is passed on, so the activity shows it after the rebuild.
        reloadAndShow(product);
    }

    @Override
    public void onProductsChanged(HashSet<Product2> products, ArrayList<Product2> list) {
        // A change to the product set rebuilds the list without selecting a product.
        reloadAndShow(null);
    }

    @Override
    public void onProductListChanged(LinkedList<Product2> products) {
        // Shows the first product of the new list, so the list is expected to be non-empty; get(0)
        // on an empty LinkedList throws.
        reloadAndShow(products.get(0));
    }

    @Override
    public void onPurchasesUpdated(boolean restored) {
        refresh();
        if (ProductCatalog.hasBoughtOrDownloaded()) {
            PurchaseStates.getInstance().setShowMode(PurchaseStates.PurchaseState.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS);
        } else {
            PurchaseStates.getInstance().setShowMode(PurchaseStates.PurchaseState.ALL);
        }
        // NORMAL results only when the catalog has several packs and the show mode is not
        // bought-only. For example, a single-pack catalog yields MANAGE whatever was bought.
        mode = !ProductCatalog.getInstance().isSinglePack()
                && PurchaseStates.PurchaseState.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS != PurchaseStates.getInstance().getShowMode()
                ? Mode.NORMAL : Mode.MANAGE;
        refreshList();
        activity.supportInvalidateOptionsMenu();
        activity.getDrawerController().refreshDrawer();
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    @Override
    public void onStatusChanged(String productId) {
        refresh();
        activity.supportInvalidateOptionsMenu();
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    /**
     * The popup is built on each click from the current show mode, so its choices follow purchases
     * made since the list was built.
     */
    private void setupLanguageSelector(final TextView langView, final String lang, final List<Product2> products,
                                       final LanguageFilter languageFilter, final AppTasks.Callback<String, Void> listener) {
        final Resources resources = langView.getResources();

        langView.setText(LanguageFilter.getLanguageName(resources, lang));
        langView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.widget.PopupMenu menu = new android.support.v7.widget.PopupMenu(getActivity(), langView);
                final List<Pair<String, Integer>> list = languageFilter.getLanguageChoices(resources, products,
                        PurchaseStates.getInstance().getShowMode());

                for (int i = 0; i < list.size(); i++) {
                    // Each item id is its index in the choices list, and its title is the string
                    // resource held in the pair's second value. The click handler maps the id back
                    // to the pair's language code.
                    menu.getMenu().add(Menu.NONE, i, 0, list.get(i).second);
                }
                menu.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String langCode = list.get(item.getItemId()).first;
                        listener.call(langCode);
                        return true;
                    }
                });
                menu.show();
            }
        });
    }

    /**
     * needsRefresh is cleared here, and the checker's current completion flag is stored on the
     * root view for comparison in onResume.
     */
    private void refreshList() {
        this.needsRefresh = false;
        // Stores the checker's completion flag at build time as a Boolean on the root view.
        // onResume compares the current flag with it to decide whether a full reload is needed.
        getView().setTag(Boolean.valueOf(PurchaseChecker.getInstance().isCompleted()));

        final LanguageFilter languageFilter = LanguageFilter.getInstance();
        final List<Product2> orderedProducts = Branding.getInstance().getOrderedProducts();
        List<Product2> catalog = orderedProducts;
        // The language filter is used only when the products allow it and the mode is not MANAGE.
        boolean shouldShowLanguagesFilter = languageFilter.isApplicable(orderedProducts) && mode != Mode.MANAGE;
        if (shouldShowLanguagesFilter) {
            setupLanguageSelector(fromLanguageView, languageFilter.getSourceLanguage(), orderedProducts, languageFilter, new AppTasks.Callback<String, Void>() {
                @Override
                public Void call(String langFrom) {
                    // Only a different language triggers a reload, so picking the current language
                    // again does nothing.
                    if (!languageFilter.getSourceLanguage().equals(langFrom)) {
                        languageFilter.setSourceLanguage(langFrom);
                        // Tablets re-show the last selected product next to the list, while phones
                        // pass null.
                        reloadAndShow(DeviceHelper.isTablet() ? lastSelectedProduct : null);
                    }
                    return null;
                }
            });
            setupLanguageSelector(toLanguageView, languageFilter.getTargetLanguage(), orderedProducts, languageFilter, new AppTasks.Callback<String, Void>() {
                @Override
                public Void call(String langTo) {
                    if (!languageFilter.getTargetLanguage().equals(langTo)) {
                        languageFilter.setTargetLanguage(langTo);
                        reloadAndShow(DeviceHelper.isTablet() ? lastSelectedProduct : null);
                    }
                    return null;
                }
            });
            if (Branding.getInstance().isSourceLanguageFixed()) {
                // the source language is fixed: hide its selector but keep its space in the layout
                fromLanguageView.setVisibility(View.INVISIBLE);
                languageBar.findViewById(R.id.sep).setVisibility(View.INVISIBLE);
            }
            languageBar.setVisibility(View.VISIBLE);
            // The list gets the filtered products here. Without the filter it keeps the full
            // branding order.
            catalog = languageFilter.filter(orderedProducts);
        } else {
            languageBar.setVisibility(View.GONE);
        }

        // The adapter is assigned before the action mode is finished. The refresh run by
        // onDestroyActionMode then already counts the new adapter's items.
        adapter = createAdapter(catalog);

        if (actionMode != null) {
            actionMode.finish();
        }

        updateFooter();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Long-press selection exists only in MANAGE mode, and there only if branding allows
        // action mode or the test-purchase flag is on. Otherwise any earlier listener is removed.
        if (mode == CatalogoFragment.Mode.MANAGE && (Branding.getInstance().allowsActionMode() || isTestPurchasesEnabled())) {
            listView.setOnItemLongClickListener(createLongClickListener());
        } else {
            listView.setOnItemLongClickListener(null);
        }
    }

    private AdapterView.OnItemLongClickListener createLongClickListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Product2 product = adapter.getItem(position);

                // Placeholder rows are not selectable. Returning false leaves the long press
                // unconsumed.
                if (Product2.isPlaceholder(product)) {
                    return false;
                }

                // The first long press opens the contextual bar, and later long presses only
                // toggle rows. Returning true keeps the click listener from also firing.
                if (actionMode == null) {
                    // Start the CAB using the ActionMode.Callback defined above
                    actionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(actionModeCallback);
                }
                toggleSelection(product);

                return true;
            }
        };
    }

    private ArrayAdapter<Product2> createAdapter(List<Product2> items) {
        // Uses three view types so recycled rows always match their layout. Type 0 is a product
        // row, 1 is the "results for language" placeholder and 2 is the "lang_not_found"
        // placeholder.
        return new ArrayAdapter<Product2>(getActivity(), R.layout.mcatalog_item, items) {

            private LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            private Resources resources = getActivity().getResources();
            private final int itemCheckedColor = resources.getColor(R.color.action_mode_item_checked);
            private final int transparentColor = resources.getColor(android.R.color.transparent);

            @Override
            public int getViewTypeCount() {
                return 3;
            }

            @Override
            public int getItemViewType(int position) {
                Product2 item = getItem(position);
                // For example, a placeholder with id "lang_not_found" gives 2, any other
                // placeholder gives 1, and a real product gives 0.
                return Product2.isPlaceholder(item) ? ("lang_not_found".equals(item.id) ? 2 : 1) : 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Product2 p = getItem(position);
                if (Product2.isPlaceholder(p)) {
                    if ("lang_not_found".equals(p.id)) {
                        // This placeholder layout holds no per-item data, so a recycled view is
                        // reused as it is.
                        if (convertView == null) {
                            convertView = layoutInflater.inflate(
                                    R.layout.mcatalog_item_lang_not_found,
                                    parent, false);
                        }
                    } else {
                        if (convertView == null)
                            convertView = layoutInflater.inflate(
                                    R.layout.mcatalog_item_lang_found_for,
                                    parent, false);

                        // the source language is used if set, the target language otherwise
                        String lang = p.sourceLanguage != null ? p.sourceLanguage : p.targetLanguage;

                        int langNameRes;
                        // "_all_languages" is mapped to the generic all-languages string, and
                        // other codes are resolved through ResourceUtils.
                        if ("_all_languages".equals(lang)) {
                            langNameRes = R.string.lang_all;
                        } else {
                            langNameRes = ResourceUtils.getLanguageNameRes(resources, lang);
                        }

                        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
                        textView.setText(CatalogoFragment.this.getString(R.string.lang_results,
                                CatalogoFragment.this.getString(langNameRes)));
                    }
                } else {
                    // These two flags are passed to the bind methods as showInfoForDictionary and
                    // showInfoForPack.
                    boolean purchased = p.isPurchased();
                    boolean hasPromo = p.hasPromo();

                    if (convertView == null)
                        convertView = layoutInflater.inflate(R.layout.mcatalog_item, parent, false);

                    ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(
                            p.getIconResource(adapter.getContext().getResources(), adapter.getContext().getPackageName()));
                    TextView nameView = (TextView) convertView.findViewById(R.id.name);

                    ProductFragment.setDescriptionText(p, nameView, false);
                    nameView.setContentDescription(p.toString());

                    Button actionButton = (Button) convertView.findViewById(R.id.action_edit);
                    // The edit button appears only in MANAGE mode and is enabled from the
                    // product's canManage.
                    if (mode == Mode.MANAGE) {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setEnabled(p.canManage());
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the manage dialog for this row's product. The selected
                                // bases are deleted, the result is toasted, and the drawer is
                                // refreshed after a successful delete. The dismiss runnable does
                                // nothing.
                                DownloadManager.showManageDialog(activity, p, new DownloadManager.ManageCallback() {
                                    @Override
                                    public Boolean onBasesSelected(Product2 product, Storages.Asset[] toRemove, DownloadBase what) {
                                        boolean processed = DownloadManager.getInstance().deleteBases(product, what, Arrays.asList(toRemove));
                                        Toast.makeText(activity, processed ? R.string.delete_bases_success : R.string.delete_bases_failure, Toast.LENGTH_SHORT).show();
                                        if (processed) {
                                            activity.getDrawerController().refresh();
                                        }
                                        // Returns true whether or not the deletion succeeded; the
                                        // outcome is reported only through the toast.
                                        return true;
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }

                    TextView availableUntil = (TextView) convertView.findViewById(R.id.product_available_until);
                    // A null expiration date from the product's purchase type hides the "available
                    // until" line.
                    Long available = PurchaseType.getPurchaseType(p).getExpirationDate(p);
                    if (available != null) {
                        availableUntil.setVisibility(View.VISIBLE);
                        availableUntil.setText(SyncManager.formatAvailableUntil(available));
                    } else {
                        availableUntil.setVisibility(View.GONE);
                    }

                    PromoHolder promocView = new PromoHolder(convertView.findViewById(R.id.promoc));
                    if (hasPromo) {
                        // Index 0 of the promo texts is the title, and index 1, when present,
                        // fills the subtitle.
                        final String[] promoTexts = Branding.getInstance().getPromoTexts(
                                adapter.getContext().getResources(), p.getPromo().getCode());
                        promocView.title.setText(promoTexts[0]);
                        if (promoTexts.length > 1) {
                            promocView.subtitle.setText(promoTexts[1]);
                        }
                        promocView.root.setVisibility(View.VISIBLE);
                    } else {
                        promocView.root.setVisibility(View.GONE);
                    }

                    // The holders are created on each bind from the row's views rather than cached
                    // on the view.
                    TagsHolder tagsView = new TagsHolder(convertView.findViewById(R.id.tags));
                    tagsView.bind(p);

                    LaunchBlock buttons = new LaunchBlock(convertView.findViewById(R.id.launch));

                    // Wraps the main dictionary download button, while createAll builds holders
                    // for the product's other download buttons in the row.
                    DownloadButtonHolder info = new DownloadButtonHolder(buttons.root,
                            (DownloadButton) buttons.root.findViewById(R.id.dictionary),
                            p.getDownload(false));
                    DownloadButtonHolder[] infos = DownloadButtonHolder.createAll(p, convertView);
                    // Tablets get a plain status text or open button, and phones get full download
                    // and purchase controls.
                    if (DeviceHelper.isTablet()) {
                        bindSimpleButtons(p, purchased, hasPromo, buttons);
                    } else {
                        bindDownloadButtons(p, purchased, hasPromo, buttons, info, infos);
                    }

                    // Rows are highlighted only while the contextual bar is active and the product
                    // is selected. Other rows are reset to transparent because views are recycled.
                    convertView.setBackgroundColor(actionMode != null && selectedProducts.contains(p) ?
                            itemCheckedColor : transparentColor);
                }
                return convertView;
            }

            // Branches are checked in order: composite, then bundled bases, then purchased
            // (showInfoForDictionary), then price. The first argument to getBases is true only
            // when the product is neither purchased nor on promo.
            public void bindSimpleButtons(Product2 product, boolean showInfoForDictionary,
                                          boolean showInfoForPack, LaunchBlock buttons) {
                if (product.isComposite()) {
                    buttons.openAction.button.setText(Branding.getInstance().getOpenButtonText(product));
                    buttons.openAction.setVisibility(buttons.openAction.button, View.VISIBLE);
                    buttons.openAction.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemActionListener.onItemAction(product, null);
                        }
                    });
                } else if (DownloadManager.isBundled(product.getBases(!showInfoForDictionary && !showInfoForPack, DownloadBase.Type.DICT, DownloadBase.Type.SOUND))) {
                    buttons.statusText.setText(
                            Branding.getInstance()
                                    .getInstalledLabel(getActivity().getApplicationContext())
                                    .toLowerCase(getActivity().getResources().getConfiguration().locale));
                    // The installed label is lower-cased in the current locale, and the status
                    // text is hidden when the label is empty.
                    buttons.setVisibility(buttons.statusText, TextUtils.isEmpty(buttons.statusText.getText()) ? View.GONE : View.VISIBLE);
                } else if (showInfoForDictionary) {
                    final DownloadBase mainBase = product.getDownload(false);
                    final DownloadManager.DownloadState state = DownloadManager.getInstance().getDownloadState(product, mainBase);
                    // A purchased product shows an open button only once its main base is
                    // DOWNLOADED or ASSETS. Otherwise nothing is bound here.
                    if (DownloadManager.DownloadState.DOWNLOADED == state || DownloadManager.DownloadState.ASSETS == state) {
                        buttons.openAction.button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // the state may have changed since the item was bound
                                DownloadManager.DownloadState currentState = DownloadManager.getInstance().getDownloadState(product, mainBase);
                                // When the base was removed after binding, the rows are refreshed
                                // instead of launching.
                                if (currentState != DownloadManager.DownloadState.DOWNLOADED && currentState != DownloadManager.DownloadState.ASSETS) {
                                    refresh();
                                } else {
                                    itemActionListener.onItemAction(product, currentState);
                                }
                            }
                        });
                        buttons.openAction.button.setText(Branding.getInstance().getOpenButtonText(product));
                        buttons.openAction.setVisibility(buttons.openAction.button, View.VISIBLE);
                    }
                } else {
                    PurchaseType.PriceInfo priceInfo = PurchaseType.getPriceInfo(product);
                    // A positive amount is shown as a formatted price. Otherwise the price label
                    // text is shown, or nothing for PriceLabel.NONE.
                    if (priceInfo.amount > 0) {
                        buttons.statusText.setText(HtmlUtils.formatPrice(priceInfo, 11));
                    } else {
                        buttons.statusText.setText(priceInfo.label == PurchaseType.PriceLabel.NONE ? "" : priceInfo.label.text);
                    }
                    buttons.setVisibility(buttons.statusText, View.VISIBLE);
                }
            }

            public void bindDownloadButtons(Product2 product, boolean showInfoForDictionary,
                                            boolean showInfoForPack, LaunchBlock buttons,
                                            DownloadButtonHolder info, DownloadButtonHolder[] infos) {
                // Composite products get only an open button that passes a null state to the
                // listener.
                if (product.isComposite()) {
                    buttons.openAction.button.setText(Branding.getInstance().getOpenButtonText(product));
                    buttons.openAction.setVisibility(buttons.openAction.button, View.VISIBLE);
                    buttons.openAction.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemActionListener.onItemAction(product, null);
                        }
                    });
                } else {
                    // The download buttons are bound for every non-composite product, and a
                    // blocked product gets nothing more.
                    buttons.bindDownloads(info, infos, activity, product, refreshRunnable);
                    if (!product.isBlocked()) {
                        // A product neither purchased nor on promo gets a purchase button, and the
                        // others get an open button tied to the main download.
                        if (!showInfoForDictionary && !showInfoForPack) {
                            buttons.bindPurchase(activity, product);
                        } else {
                            buttons.bindOpen(product, info);
                        }
                    }
                }
            }
        };
    }

    /**
     * Shares one runnable with the adapter's download buttons and the inline manage panel, so all
     * of them refresh in the same way.
     */
    private void refresh() {
        refreshRunnable.run();
    }

    @Override
    public void onResume() {
        super.onResume();

        // reload fully if the purchase state changed while in background
        if (!needsRefresh) {
            Object completedAtBuild = getView().getTag();
            if (Boolean.valueOf(PurchaseChecker.getInstance().isCompleted()) == completedAtBuild) {
                if (ProductCatalog.hasBoughtOrDownloaded()) {
                    refresh();
                } else {
                    reloadAndShow(null);
                }
            } else {
                reloadAndShow(null);
            }
        } else {
            reloadAndShow(null);
        }

        // A trial bonus shows its length in days, parsed from a string that must be numeric. If
        // there is no bonus but a trial end date exists, that date is shown instead.
        if (TrialManager.getInstance().hasTrialBonus()) {
            int days = Integer.parseInt(TrialDuration.getDays(LaunchApplication.getMainProduct()));
            Dialogs.showMessage(activity, getString(R.string.trial_good_message_title), activity.getString(R.string.trial_good_message_body,
                    getResources().getQuantityString(R.plurals.quantityOfDay, days, days)));
        } else if (TrialManager.getInstance().hasTrialEndDate()) {
            Calendar trialEnd = TrialManager.getInstance().getTrialEndDate();

            Resources resources = activity.getResources();
            // Calendar.MONTH is zero-based, so the month array must start with January for the
            // index to pick the right name.
            ConfirmDialog.show(activity, getString(R.string.trial_good_message_title),
                    getString(R.string.trial_is_get,
                            trialEnd.get(Calendar.DAY_OF_MONTH),
                            resources.getStringArray(R.array.month)[trialEnd.get(Calendar.MONTH)],
                            trialEnd.get(Calendar.YEAR)));
        }

        // In MANAGE mode, bases no longer used by any product are offered for deletion, in a
        // snackbar shown for 15000 ms.
        if (mode == CatalogoFragment.Mode.MANAGE) {
            final HashSet<Pair<Product2, DownloadBase>> unusedBases = ProductCatalog.getUnusedBases();
            if (unusedBases.size() > 0) {
                // Adds up the sizes of all unused bases. For example, two bases of 10 MB and 5 MB
                // are offered as 15 MB.
                long sizeToBeReleased = 0;
                for (Pair<Product2, DownloadBase> basePair : unusedBases) {
                    sizeToBeReleased += basePair.second.getSize();
                }

                final SnackBar snackbar = SnackBar.make(activity.findViewById(android.R.id.content),
                        getString(R.string.snackbar_has_useless_bases,
                                HtmlUtils.formatSize(sizeToBeReleased)), 15000);
                snackbar.setAction(getString(R.string.flashcard_ab_delete),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletes the set captured when the snackbar was built, not one
                                // recomputed at tap time.
                                AppTasks.execute(new DeleteUnusedBasesTask(activity, unusedBases), new Context[0]);
                                snackbar.dismiss();
                            }
                        });
                snackbar.setActionColor(Branding.getInstance().getSnackbarActionColor(activity.getResources()));
                snackbar.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // ProductLauncher.clear is called on every pause; onDownloadEvent calls it too after a
        // finished job.
        ProductLauncher.clear();
    }

    private void updateFooter() {
        // The old footer is removed first, so repeated rebuilds never stack panels.
        if (footerView != null)
            listView.removeFooterView(footerView);

        // A footer is added only when branding lists this screen among its inline manage
        // placements.
        if (Branding.getInstance().getInlineManageScreens().contains(Branding.Placement.CATALOGO_FRGM)) {
            footerView = createInlineManageView(activity, refreshRunnable);
            // Not selectable: the panel is no product row, and its own buttons take the taps.
            listView.addFooterView(footerView, null, false);
        }
    }

    /**
     * Static, so any ActionBarActivity can host the panel with its own refresher. The branding
     * product is preferred, and the first catalog product is the fallback.
     */
    static View createInlineManageView(final ActionBarActivity activity, final Runnable refresher) {
        Product2 inlineManageBasesProduct = Branding.getInstance().getInlineManageProduct();
        if (inlineManageBasesProduct == null) {
            // if inline manage product is not set
            // we fall back to the first product
            inlineManageBasesProduct = ProductCatalog.findProducts(new PurchaseType[0]).get(0);
        }

        // Thrown when neither the branding setting nor the first catalog entry supplies a product.
        if (inlineManageBasesProduct == null) {
            throw new IllegalStateException("Product unknown for use in Inline Manage Bases.");
        } else {
            LinkedList<Storages.Asset> storages = Storages.getAll(null);
            // When no internal or external storage is listed, INTERNAL is added so the panel has
            // at least one storage to show.
            if (!Storages.hasInternal(storages) && !Storages.hasExternal(storages)) {
                storages.add(Storages.INTERNAL);
            }

            return ManageBasesPanel.create(activity, inlineManageBasesProduct, storages, new ManageBasesPanel.DeleteCallback() {
                @Override
                public Boolean onDelete(ManageBasesPanel whoCall, Product2 product, Storages.Asset[] toRemove, DownloadBase what) {
                    final boolean deleted;
                    // After a valid delete the success toast is shown, and the list and any drawer
                    // are refreshed. Deleting a DICT base in embedded mode also navigates to the
                    // dictionaries manage screen.
                    if (Storages.areValid(toRemove)) {
                        DownloadManager.getInstance().deleteBases(product, what, Arrays.asList(toRemove));
                        Toast.makeText(activity, R.string.delete_bases_success, Toast.LENGTH_SHORT).show();
                        refresher.run();
                        if (activity instanceof MainNavDrawerActivity) {
                            DrawerController c = ((MainNavDrawerActivity) activity).getDrawerController();
                            if (c != null) {
                                c.refresh();
                            }
                        }
                        if (ProductCatalog.getInstance().isEmbeddedMode() && what.getType() == DownloadBase.Type.DICT) {
                            NavigationHelper.navigate(null, activity, NavigationTarget.MY_DICTIONARIES_MANAGE, null);
                        }
                        deleted = true;
                    } else {
                        // Invalid storages only refresh the list and report false.
                        refresher.run();
                        deleted = false;
                    }
                    return deleted;
                }
            }, new ManageBasesPanel.MoveCallback() {
                @Override
                public Boolean onMove(final ManageBasesPanel whoCall,
                                      final Product2 product, final Storages.Asset[] toBackup,
                                      Storages.Asset destination, final DownloadBase baseToMove,
                                      final AppTasks.Callback<Boolean, Void> callback) {

                    // Three results: null for invalid input or a base that cannot be moved, false
                    // for too little space at the destination, and true once the move task has
                    // started.
                    Boolean moved;
                    if (!Storages.areValid(toBackup) || !Storages.isValid(destination)
                            || !DownloadManager.canMoveBases(toBackup, baseToMove)) {
                        refresher.run();
                        moved = null;
                    } else if (!StorageUtils.hasFreeSpace(new File(destination.path), baseToMove.getRequiredSpace(destination))) {
                        Toast.makeText(activity, R.string.insufficient, Toast.LENGTH_SHORT).show();
                        moved = false;
                    } else {
                        // Any existing target file at the destination is deleted before the move
                        // task starts.
                        DownloadManager.getTargetFile(baseToMove, destination).delete();

                        // A wait dialog is shown when the task starts and dismissed when it
                        // finishes.
                        AppTasks.execute(new MoveBasesTask(baseToMove, toBackup, destination, callback) {
                            private Dialogs.WaitDialog waitDialog;

                            @Override
                            protected void onStarted() {
                                waitDialog = new Dialogs.WaitDialog(activity);
                                waitDialog.show();
                            }

                            @Override
                            protected void onFinished() {
                                waitDialog.dismiss();
                            }
                        }, new Void[0]);
                        moved = true;
                    }
                    return moved;
                }
            });
        }
    }

    /**
     * In MANAGE mode, with nothing bought or downloaded and more than one pack, the user is sent
     * to the find-dictionary screen with the ALL filter instead of a rebuilt empty list.
     */
    void reloadAndShow(Product2 product) {
        if (mode == CatalogoFragment.Mode.MANAGE) {
            if (!ProductCatalog.hasBoughtOrDownloaded() && !ProductCatalog.getInstance().isSinglePack()) {
                NavigationHelper.navigate(null, activity, NavigationTarget.FIND_DICTIONARY_STATE, PurchaseStates.PurchaseState.ALL);
                return;
            }
        }

        // The list is rebuilt before the host activity is asked to show the product, which may be
        // null.
        refreshList();
        ((CatalogoActivity) getActivity()).showProduct(product);
    }

    /**
     * A count mismatch means products were added or removed, so the list is rebuilt through
     * reloadAndShow. An equal count only rebinds the visible rows. In MANAGE mode reloadAndShow may
     * navigate away instead of rebuilding.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            //if size of list view is changed - reload all
            if (PurchaseStates.getInstance().getProducts().size() != adapter.getCount()) {
                // A count mismatch is checked against the unfiltered PurchaseStates product list.
                reloadAndShow(null);
            } else {
                //else smoothly update list view adapter
                adapter.notifyDataSetChanged();
                listView.requestLayout();
            }
        }
    };

    @Override
    public void onDownloadEvent(final DownloadJob downloadJob, DownloadListener.DownloadState state) {
        // Tablets ignore progress events and react only to STATE events, while phones refresh on
        // every event.
        if (DeviceHelper.isTablet() && state != DownloadListener.DownloadState.STATE) return;

        refresh();
        activity.supportInvalidateOptionsMenu();
        if (actionMode != null) {
            actionMode.invalidate();
        }

        // Only STATE events carry a final job status to handle.
        if (state == DownloadListener.DownloadState.STATE) {
            // The product and the updated base come from the request extras under the keys
            // "product" and "base".
            Product2 product = (Product2) downloadJob.request.extras.get("product");
            String errorMessageToShow = null;

            switch (downloadJob.status) {
                // In-progress and canceled jobs return early, so no job is finished and no dialog
                // is shown.
                case CONNECTING:
                case DOWNLOADING:
                case PAUSED:
                case CANCELED:
                    // handle them as waiting or N/A action
                    return;
                case SUCCESSFULL:
                    DownloadBase updatedDownloadBase = (DownloadBase) downloadJob.request.extras.get("base");
                    // A finished DICT base launches its product only if the product is now
                    // DOWNLOADED and the launcher was waiting for it.
                    if (updatedDownloadBase.getType() == DownloadBase.Type.DICT) {
                        DownloadManager.DownloadState productState = DownloadManager.getInstance().getDownloadState(product, product.getDownload(false));
                        if (productState == DownloadManager.DownloadState.DOWNLOADED && ProductLauncher.isWaitingFor(product)) {
                            ProductLauncher.launch(activity, product, productState);
                        }
                    }
                    break;
                case NETWORK_UNAVAILABLE:
                case HTTP_DATA_ERROR:
                    errorMessageToShow = getString(R.string.cant_download_base_check_network);
                    break;
                case HTTP_CODE_500_INTERNAL_ERROR:
                case HTTP_CODE_503_UNAVAILABLE:
                case HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT:
                case HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER:
                case HTTP_CODE_all_UNHANDLED_OTHER:
                case HTTP_CANNOT_RESUME:
                case TOO_MANY_REDIRECTS:
                    errorMessageToShow = getString(R.string.cant_download_base_try_later);
                    break;
                case FILE_ERROR:
                    errorMessageToShow = getString(R.string.cant_download_base_fs_error);
                    break;
                case STORAGE_INSUFFICIENT_SPACE:
                    errorMessageToShow = getString(R.string.cant_download_base_ext_storage_insufficient_space);
                    break;
                case UNKNOWN_ERROR:
                    errorMessageToShow = getString(R.string.cant_download_base);
                    break;
                // Any status not listed above throws IllegalArgumentException.
                default:
                    throw new IllegalArgumentException();

            }

            // The finished job is reported and the pending launch is cleared only while the
            // fragment is attached.
            if (isAdded()) {
                DownloadManager.getInstance().onJobFinished(downloadJob.request);
                ProductLauncher.clear();
            }
            // An error dialog is shown only for failure statuses and only when the job asks to
            // notify.
            if (errorMessageToShow != null && downloadJob.shouldNotify()) {
                DownloadErrorDialog.showFor(getActivity(), product, errorMessageToShow);
            }
        }
    }

    public void setItemActionListener(ItemActionListener listener) {
        itemActionListener = listener;
    }

    /**
     * An error dialog that resets the failed product's download state when it is dismissed.
     */
    public static class DownloadErrorDialog extends CommonDialogCharSequence {
        /**
         * The product id is kept in the dialog's bundle by showFor, so the dismiss handler can reset
         * that product's download state.
         */
        public static DownloadErrorDialog showFor(FragmentActivity activity, Product2 p, String errorMsg) {
            DownloadErrorDialog dialog = new DownloadErrorDialog();
            dialog = (DownloadErrorDialog) dialog.show(activity,
                    new CommonDialogCharSequence.CharSequenceArgs()
                            .setText(errorMsg)
                            .setButtons(new CommonDialogFragment.DialogButton[]{CommonDialogFragment.DialogButton.OK})
                            .setTitle(activity.getString(R.string.shdd_error)),
                    DialogType.DOWNLOAD_DIALOG_ERROR_TAG, null);
            // The id is added to the arguments of the dialog instance returned by show, where
            // onDismiss reads it back.
            dialog.getArguments().putString("product_id", p.id);
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            String productId = getArguments().getString("product_id");
            // The product is found again by id, and its download state is reset with the true flag
            // when the dialog goes away.
            Product2 p = ProductCatalog.getInstance().findProduct(productId);
            DownloadManager.getInstance().resetState(p, true);
        }
    }

    public void scrollToProduct(Product2 product, boolean force) {
        // force scrolls to the top. Otherwise the product's position in the current, possibly
        // filtered, adapter is used, and getPosition gives -1 for a product that is not listed.
        listView.setSelection(force ? 0 : adapter.getPosition(product));
        lastSelectedProduct = product;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Product2 product = adapter.getItem(position);

        // Placeholder rows ignore taps.
        if (Product2.isPlaceholder(product)) {
            return;
        }

        // Each tap on a real product is tracked as a screen with the product id.
        trackScreen(product.id);

        // While the contextual bar is active a tap toggles the selection instead of opening the
        // product.
        if (actionMode != null) {
            toggleSelection(product);
        } else {
            itemActionListener.onItemOpen(product);
            lastSelectedProduct = product;
        }
    }

    /**
     * onItemOpen handles row taps. onItemAction handles the open buttons and gets the download
     * state, or null for composite products.
     */
    public interface ItemActionListener {
        void onItemOpen(Product2 product);

        void onItemAction(Product2 p, DownloadManager.DownloadState state);
    }

    private void toggleSelection(Product2 product) {
        if (selectedProducts.contains(product)) {
            selectedProducts.remove(product);
        } else {
            // Without multi-select, a new product replaces the current one. For example, with A
            // selected, long-pressing B leaves only {B}.
            if (!Branding.getInstance().allowsMultiSelect()) {
                selectedProducts.clear();
            }
            selectedProducts.add(product);
        }

        // An empty selection ends the action mode. Otherwise the count is shown as the title when
        // multi-select is allowed, and the buttons are re-prepared.
        if (selectedProducts.isEmpty()) {
            actionMode.finish();
        } else {
            if (Branding.getInstance().allowsMultiSelect()) {
                actionMode.setTitle("" + selectedProducts.size());
            }
            actionMode.invalidate();
        }
        refresh();
    }

    /**
     * Shared by the options menu and the contextual bar. Returns true for the ids handled here and
     * false for any other id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.howto:
                showHowTo(item);
                result = true;
                break;
            case R.id.delete:
            case R.id.delete_all:

                // delete_all uses the app-variant text, while delete picks single or multiple
                // wording from the selection size.
                String confirmMessage = getString(
                        id == R.id.delete_all ? TextPicker.get().pick(R.string.delete_bases_all_confirm,
                                R.string.delete_bases_all_confirm_standalone) :
                                selectedProducts.size() == 1 ?
                                        R.string.delete_bases_all_single_confirm :
                                        R.string.delete_bases_all_multiple_confirm
                );

                // Deletion runs only after the user confirms. Afterwards the action mode is closed
                // and the result is toasted, and the drawer is refreshed after a success.
                ConfirmDialog.confirm(activity, confirmMessage, new Runnable() {
                    @Override
                    public void run() {
                        boolean processed;
                        if (id == R.id.delete_all) {
                            processed = DownloadManager.getInstance().deleteAll();
                        } else {
                            processed = DownloadManager.getInstance().deleteProductBases(new LinkedList<Product2>(selectedProducts));
                        }

                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        Toast.makeText(activity, processed ? R.string.delete_bases_success : R.string.delete_bases_failure, Toast.LENGTH_SHORT).show();

                        if (processed) {
                            activity.getDrawerController().refresh();
                        }
                    }
                });

                result = true;
                // The options menu is invalidated as soon as the dialog is shown, before the user
                // confirms.
                activity.invalidateOptionsMenu();
                break;
            case R.id.restore_product:
                PurchaseHelper.restorePurchases(activity, false, null);
                result = true;
                break;
            case R.id.consume_purchases:

                // IN_APP products add their own id. FULLPACK products add the ids of all entries
                // in their pack, not the pack's id. Other types add nothing.
                final ArrayList<String> purchasesToConsume = new ArrayList<String>();
                for (Product2 p : selectedProducts) {
                    switch (PurchaseType.getPurchaseType(p)) {
                        case IN_APP:
                            purchasesToConsume.add(p.id);
                            break;
                        case FULLPACK:
                            // Consume all products included in this fullpack
                            for (PackEntry entry : ProductCatalog.getInstance().getPackIndex().getEntries(p)) {
                                purchasesToConsume.add(entry.product.id);
                            }
                            break;
                    }
                }

                PurchaseManager2.getInstance().consumePurchases(activity, purchasesToConsume);
                // finish() triggers onDestroyActionMode, which also clears the selection and
                // refreshes the rows.
                actionMode.finish();
                selectedProducts.clear();
                result = true;
                break;
            case R.id.manage:
                // single selection
                Product2 selectedProduct = selectedProducts.iterator().next();

                DownloadManager.showManageDialog(activity, selectedProduct,
                        new DownloadManager.ManageCallback() {
                            @Override
                            public Boolean onBasesSelected(Product2 product, Storages.Asset[] toRemove, DownloadBase what) {
                                boolean processed = DownloadManager.getInstance().deleteBases(product, what, Arrays.asList(toRemove));
                                Toast.makeText(activity, processed ? R.string.delete_bases_success : R.string.delete_bases_failure, Toast.LENGTH_SHORT).show();
                                if (processed) {
                                    activity.getDrawerController().refresh();
                                }
                                return true;
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // Closes the contextual bar when the manage dialog is dismissed.
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                            }
                        }
                );

                result = true;
                break;
            case R.id.home_screen_shortcut:
                // Composite products are skipped, so shortcuts are created only for the others.
                for (Product2 p : selectedProducts) {
                    if (!p.isComposite()) {
                        ProductFragment.addShortcut(activity, p);
                    }
                }
                actionMode.finish();
                selectedProducts.clear();
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Branding adjusts the items of the options menu for the current mode.
        Branding.getInstance().prepareCatalogMenu(mode, menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is built while the activity is missing or finishing, while the drawer is open,
        // or when branding hides the catalog menu.
        if (null == activity ||
                activity.isFinishing() ||
                activity.getDrawerController().isDrawerOpen() ||
                !Branding.getInstance().showsCatalogMenu())
            return;

        // A single-pack catalog whose pack is not purchased gets only the restore menu.
        if (ProductCatalog.getInstance().isSinglePack()) {
            Product2 pack = ProductCatalog.getInstance().getPacks().get(0);
            if (!pack.isPurchased()) {
                inflater.inflate(R.menu.restore, menu);
                return;
            }
        }

        if (mode == CatalogoFragment.Mode.MANAGE) {
            inflater.inflate(R.menu.manage, menu);
        }
    }

    private void trackScreen(String productId) {
        // mode must already be set here; onCreate calls this after initMode, and onItemClick calls
        // it later.
        if (mode.compareTo(CatalogoFragment.Mode.MANAGE) == 0) {
            ScreenTracker.track(ScreenTracker.Screen.MANAGE, productId);
        } else {
            ScreenTracker.track(ScreenTracker.Screen.CATALOG, productId);
        }
    }

}
