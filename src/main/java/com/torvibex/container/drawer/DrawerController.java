/*
 * Runs the left navigation drawer of a NavDrawerActivity. It wires the DrawerLayout, the
 * expandable list with its adapter, and the action bar toggle, and fills the list from catalog,
 * branding and purchase state. buildAllItems concatenates the build steps in a fixed order; each
 * step adds zero or more groups, and subclasses may override any step. register subscribes to
 * dictionary, purchase, product and sync events that all end in refreshDrawer, and unregister
 * removes those subscriptions. The host activity must implement DrawerHost, because selections are
 * reported by casting to it. PendingAction keeps one static pending navigation request.
 */
package com.torvibex.container.drawer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.NavDrawerActivity;
import com.torvibex.component.activation.model.Credentials;
import com.torvibex.container.ActivityStyler;
import com.torvibex.container.AdManager;
import com.torvibex.container.DictionaryManager;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.PurchaseManager2;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.StandaloneDrawerController;
import com.torvibex.container.ViewHelper;
import com.torvibex.container.config.DeviceConfig;
import com.torvibex.container.config.SyncManager;
import com.torvibex.container.product.GameType;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.product.PurchaseStates;
import com.torvibex.container.product.TrialDuration;
import com.torvibex.container.util.ActivityHelper;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.Branding;
import com.evrivo.core.DictionaryController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class DrawerController implements PurchaseManager.PurchaseListener, SyncManager.Listener, PurchaseManager2.ProductRefreshListener, DictionaryManager.DictionaryListener {

    /**
     * Shared empty result for build steps that add nothing; callers cannot modify it.
     */
    protected final List<DrawerItem> emptyItems = Collections.unmodifiableList(Collections.<DrawerItem>emptyList());
    public final ActionBarActivity activity;
    public final DrawerLayout drawerLayout;
    public final ExpandableListView listView;
    public final ActionBarDrawerToggle drawerToggle;
    /**
     * The item the host currently shows. The adapter reads it to pick selection colors, and it is
     * handed to the host on each refresh or reselect.
     */
    DrawerItem selectedItem;
    DrawerAdapter adapter;
    private SlideListener slideListener;
    private OpenStateListener openStateListener;
    private ItemClickListener itemClickListener;
    /**
     * Set when the drawer closed by running a queued action instead of reselecting.
     * refreshOnResume then reselects once and clears the flag.
     */
    private boolean restoreSelection;

    /**
     * The drawer starts locked closed, and refreshDrawer unlocks it. The adapter must exist before
     * the click listener, which receives it. Because the adapter comes from createAdapter,
     * subclass overrides of createAdapter or the build steps run inside this constructor, before a
     * subclass's own field initializers.
     */
    protected DrawerController(final NavDrawerActivity activity, View root) {
        this.activity = activity;

        drawerLayout = (DrawerLayout) root.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        listView = (ExpandableListView) root.findViewById(R.id.left_drawer);
        listView.setAdapter(adapter = createAdapter());
        itemClickListener = new ItemClickListener(this, listView, adapter);
        listView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        listView.setOnGroupClickListener(itemClickListener);
        listView.setOnGroupExpandListener(itemClickListener);
        listView.setOnGroupCollapseListener(itemClickListener);
        listView.setOnChildClickListener(itemClickListener);

        drawerToggle = createToggle(activity);
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Hides the logo, re-announces the current selection to the host, then rebuilds the options
     * menu.
     */
    private void reselectItem() {
        activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
        ((DrawerHost) activity).onItemSelected(selectedItem);
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * The open description comes from a string resource named by branding; the close description
     * id is 0.
     */
    private ActionBarDrawerToggle createToggle(final NavDrawerActivity activity) {
        return new ActionBarDrawerToggle(activity, drawerLayout, ResourceUtils.getStringId(activity,
                Branding.getInstance().getDrawerDescriptionName()), 0) {

            @Override
            public void onDrawerStateChanged(int state) {
                super.onDrawerStateChanged(state);
                if (slideListener != null) {
                    slideListener.onSlide(state);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                Branding.getInstance().onDrawerToggled(drawerView, activity);
                activity.supportInvalidateOptionsMenu();
                activity.onDrawerOpened(drawerView);
                // Rebinds the rows on every open, so they reflect the current items and selection.
                refresh();
                if (openStateListener != null) {
                    openStateListener.onOpenStateChanged(true);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // A Runnable left in the list view's tag is an action queued for after the close.
                // It runs once, the tag is cleared, and reselection is put off until
                // refreshOnResume. Without such a tag, the current item is reselected right away.
                Object runOnClose = listView.getTag();
                if (runOnClose instanceof Runnable) {
                    ((Runnable) runOnClose).run();
                    listView.setTag(null);
                    restoreSelection = true;
                } else {
                    reselectItem();
                }
                activity.onDrawerClosed(drawerView);
                // Listener and branding callbacks are skipped when the activity is finishing.
                if (!activity.isFinishing()) {
                    if (openStateListener != null) {
                        openStateListener.onOpenStateChanged(false);
                    }
                    Branding.getInstance().onDrawerToggled(drawerView, activity);
                }
            }
        };
    }

    /**
     * Standalone catalogs get the StandaloneDrawerController subclass; all others use this class.
     */
    public static DrawerController create(NavDrawerActivity activity, View root) {
        return ProductCatalog.getInstance().isStandalone() ? new StandaloneDrawerController(activity, root) : new DrawerController(activity, root);
    }

    /**
     * Applies the branding drawer font if there is one. The branding item height is applied only
     * when it is zero or more, so a negative value keeps the layout's own height.
     */
    public static void styleItemView(View view, TextView text, Context context) {
        ActivityHelper.FontInfo fontInfo = Branding.getInstance().getDrawerFont(false, false);
        if (fontInfo != null) {
            ViewHelper.Fonts.setTypeface(text, ActivityHelper.loadTypeface(context.getAssets(),
                    fontInfo.path));
        }
        int drawerItemHeight = Branding.getInstance().getDrawerItemHeight(context);
        if (drawerItemHeight >= 0) {
            view.setMinimumHeight(drawerItemHeight);
        }
    }

    /**
     * Only invalidates the adapter so the rows are rebound; it builds no new items.
     */
    public void refresh() {
        adapter.notifyDataSetInvalidated();
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(listView);
    }

    protected void onAttach(Context context) {
    }

    protected void setupActivity(ActionBarActivity activity) {
        ActivityStyler.apply(activity);
    }

    public void setOpenStateListener(OpenStateListener openStateListener) {
        this.openStateListener = openStateListener;
    }

    public void setSlideListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    /**
     * Branding may ask for its own refresh after a purchase, and that runs before refreshDrawer.
     */
    @Override
    public void onPurchaseChanged(Product2 product) {
        if (Branding.getInstance().refreshesOnPurchase()) {
            Branding.getInstance().refreshAfterPurchase();
        }
        refreshDrawer();
    }

    @Override
    public void onProductsChanged(HashSet<Product2> products, ArrayList<Product2> errored) {
        refreshDrawer();
    }

    @Override
    public void onProductListChanged(LinkedList<Product2> products) {
        refreshDrawer();
    }

    @Override
    public void onPurchasesChanged(LinkedList<Product2> added, LinkedList<Product2> removed) {
        refreshDrawer();
    }

    protected boolean updateLayout() {
        return DrawerUtils.updateLayout(this);
    }

    /**
     * Builds one MY_DICTIONARIES group. It gets a child per product found with an empty type
     * filter, then manage and restore children when the catalog allows them. The group is returned
     * even when it has no children.
     */
    protected Collection<? extends DrawerItem> buildMyDictionariesItems() {
        DrawerItem myDictionaries = new DrawerItem(NavigationTarget.MY_DICTIONARIES);
        LinkedList<Product2> products = ProductCatalog.findProducts(new PurchaseType[0]);
        if (!products.isEmpty()) {
            for (Product2 product : products) {
                myDictionaries.addChild(new DrawerItem(NavigationTarget.MY_DICTIONARIES_PRODUCT, product));
            }
        }
        if (ProductCatalog.canManageProducts()) {
            myDictionaries.addChild(new DrawerItem(NavigationTarget.MY_DICTIONARIES_MANAGE));
        }
        if (!ProductCatalog.isStoreDisabled()) {
            myDictionaries.addChild(new DrawerItem(NavigationTarget.MY_DICTIONARIES_RESTORE, null, PurchaseHelper.getRestoreInfo(activity)));
        }
        return Collections.singletonList(myDictionaries);
    }

    /**
     * Children are added in a fixed order. The software item is inserted last, so branding can
     * place it at index 0 or after every optional child. For example, with only news, report and
     * rate present, it lands at index 0 or 3.
     */
    protected Collection<? extends DrawerItem> buildInfoItems() {
        DrawerItem info = new DrawerItem(NavigationTarget.INFO);
        if (TrialDuration.getFlags().contains(TrialDuration.Flag.SHOW_POLICY_DRAWER)) {
            info.addChild(new DrawerItem(NavigationTarget.INFO_PRIVACY_POLICY));
        }
        if (Branding.getInstance().getEulaFiles().length > 0) {
            info.addChild(new DrawerItem(NavigationTarget.INFO_EULA));
        }
        if (!TextUtils.isEmpty(ProductCatalog.getInstance().getUrl(Branding.getInstance().getHelpUrlKey(), true))) {
            info.addChild(new DrawerItem(NavigationTarget.INFO_HELP));
        }
        if (ProductCatalog.getInstance().hasIrregularVerbs() && PurchaseHelper.supportsIrregularVerbs()) {
            info.addChild(new DrawerItem(NavigationTarget.IRREGULAR_VERBS));
        }
        info.addChild(new DrawerItem(NavigationTarget.INFO_NEWS))
                .addChild(new DrawerItem(NavigationTarget.INFO_REPORT_PROBLEM));
        //Add this apps to rate
        info.addChild(new DrawerItem(NavigationTarget.INFO_RATE_APP));
        if (!TextUtils.isEmpty(ProductCatalog.getInstance().getUrl(Branding.getInstance().getBrandWebUrlKey(), true))) {
            info.addChild(new DrawerItem(NavigationTarget.INFO_ADDITIONAL_BRAND_WEB));
        }
        info.insertChild(Branding.getInstance().isSoftwareInfoFirst() ? 0 : info.children.size(), new DrawerItem(NavigationTarget.INFO_SOFTWARE));
        return Collections.singletonList(info);
    }

    /**
     * Returns no group when the store is disabled. Otherwise it returns one FIND_DICTIONARY group
     * whose children, when branding shows filters, are every purchase state except
     * BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS.
     */
    protected Collection<? extends DrawerItem> buildFindItems() {
        final Collection<? extends DrawerItem> items;
        if (!ProductCatalog.isStoreDisabled()) {
            DrawerItem find = new DrawerItem(NavigationTarget.FIND_DICTIONARY);
            if (Branding.getInstance().showsPurchaseStateFilters()) {
                for (PurchaseStates.PurchaseState state : PurchaseStates.getInstance().getStates()) {
                    if (state != PurchaseStates.PurchaseState.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS) {
                        find.addChild(new DrawerItem(NavigationTarget.FIND_DICTIONARY_STATE, state));
                    }
                }
            }
            items = Collections.singletonList(find);
        } else {
            items = Collections.emptyList();
        }
        return items;
    }

    /**
     * Added only when branding does not hide it, a dictionary exists, and the current dictionary
     * has entries; the checks short-circuit in that order.
     */
    protected Collection<? extends DrawerItem> buildWissenswertesItems() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();
        if (!Branding.getInstance().hidesWissenswertes() && PurchaseHelper.hasDictionary() && !Branding.getInstance().getWissenswertes(LaunchApplication.getInstance().getCurrentDictionaryId()).isEmpty()) {
            items.add(new DrawerItem(NavigationTarget.WISSENSWERTES));
        }
        return items;
    }

    /**
     * Builds the drawer before subscribing. It then opens the drawer on start when branding asks
     * and no ad will show; willShowAd is consulted only when ads are enabled.
     */
    public void register() {
        refreshDrawer();
        DictionaryManager.getInstance().addListener(this);
        PurchaseManager2.getInstance().addListener(this);
        PurchaseManager.getInstance().addListener(this);
        SyncManager.getInstance().addListener(this);
        if (Branding.getInstance().opensDrawerOnStart(activity) && (!AdManager.isEnabled() || !AdManager.willShowAd(activity))) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Removes the four subscriptions made in register and drops the click listener reference.
     */
    public void unregister() {
        DictionaryManager.getInstance().removeListener(this);
        PurchaseManager2.getInstance().removeListener(this);
        PurchaseManager.getInstance().removeListener(this);
        SyncManager.getInstance().removeListener(this);
        itemClickListener = null;
    }

    /**
     * Rebinds the rows and performs the reselect that onDrawerClosed deferred, at most once per
     * deferral.
     */
    public void refreshOnResume() {
        adapter.notifyDataSetInvalidated();
        if (restoreSelection) {
            restoreSelection = false;
            reselectItem();
        }
    }

    public void refreshIfSpecial() {
        // refresh drawer if it shows history, favorites or flashcards
        if (adapter.containsType(NavigationTarget.HISTORY, NavigationTarget.FAVORITES, NavigationTarget.FLASHCARD)) {
            refreshDrawer();
        }
    }

    /**
     * Skipped while the activity is finishing, so no views or host callbacks are touched then.
     * Unlocking here lifts the closed lock set in the constructor. Setup and layout run before the
     * host is told the selection.
     */
    public void refreshDrawer() {
        if (!activity.isFinishing()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
            activity.getSupportActionBar().setHomeButtonEnabled(true);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            registerHelper();
            updateLayout();

            ((DrawerHost) activity).onItemSelected(selectedItem);
        }
    }

    /**
     * Called from the constructor, so buildAllItems runs once at construction with whatever state
     * is available then.
     */
    protected DrawerAdapter createAdapter() {
        return new DrawerAdapter(this, buildAllItems());
    }

    protected void registerHelper() {
        DrawerUtils.setUp(this);
    }

    /**
     * Throws IllegalStateException unless the catalog holds exactly one product; zero or two
     * products both throw.
     */
    protected Product2 getSingleProduct() {
        List products = ProductCatalog.getInstance().getProducts();
        if (1 != products.size()) {
            throw new IllegalStateException("Standalone must contains only one product");
        }
        return (Product2) products.get(0);
    }

    /**
     * The order of the steps is the drawer's top-to-bottom order: dictionaries, extra top,
     * favorites and notes, history, study, Wissenswertes, find, serial search, IVS, settings, info
     * and extra bottom.
     */
    protected ArrayList<DrawerItem> buildAllItems() {
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();

        items.addAll(buildMyDictionariesItems());
        items.addAll(buildExtraTopItems());
        items.addAll(buildFavoritesItems());
        items.addAll(buildHistoryItems());
        items.addAll(buildStudyItems());
        items.addAll(buildWissenswertesItems());
        items.addAll(buildFindItems());
        items.addAll(buildFindSerialItems());
        items.addAll(buildIvsItems());
        items.addAll(buildSettingsItems());
        items.addAll(buildInfoItems());
        items.addAll(buildExtraBottomItems());

        return items;
    }

    protected Collection<? extends DrawerItem> buildExtraTopItems() {
        return emptyItems;
    }

    protected Collection<? extends DrawerItem> buildExtraBottomItems() {
        return emptyItems;
    }

    protected Collection<? extends DrawerItem> buildSettingsItems() {
        return Collections.singletonList(new DrawerItem(NavigationTarget.SETTINGS));
    }

    /**
     * IVS_LOGIN carries a flag that is true when the stored credentials are not invalid.
     */
    protected Collection<? extends DrawerItem> buildIvsItems() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();
        // IVS
        if (ProductCatalog.getInstance().isIvsEnabled()) {
            boolean loggedIn = !Credentials.load(new DeviceConfig(activity)).isInvalid();
            items.add(new DrawerItem(NavigationTarget.IVS_LOGIN, loggedIn));
        }
        return items;
    }

    /**
     * Refreshes the drawer as a side effect of the query and always reports false.
     */
    @Override
    public boolean isBusy() {
        refreshDrawer();
        return false;
    }

    /**
     * Asked after a sign-out (IvsLogoutDialog): like isBusy, refreshes the drawer, so the account
     * item and the products are current; reports nothing pending.
     */
    @Override
    public boolean isPending() {
        refreshDrawer();
        return false;
    }

    protected Collection<? extends DrawerItem> buildFindSerialItems() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();
        // search serial
        if (ProductCatalog.getInstance().isSerialSearchEnabled()) {
            items.add(new DrawerItem(NavigationTarget.FIND_DICTIONARY_SERIAL));
        }
        return items;
    }

    @Override
    public void onLoggedOut() {
        refreshDrawer();
    }

    protected Collection<? extends DrawerItem> buildHistoryItems() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();
        if (PurchaseHelper.hasDictionary()) {
            items.add(new DrawerItem(NavigationTarget.HISTORY));
        }
        return items;
    }

    /**
     * Favorites need only a dictionary; notes also need branding's notes switch.
     */
    protected Collection<? extends DrawerItem> buildFavoritesItems() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();
        if (PurchaseHelper.hasDictionary()) {
            items.add(new DrawerItem(NavigationTarget.FAVORITES));
        }
        if (PurchaseHelper.hasDictionary() && Branding.getInstance().isNotesEnabled()) {
            items.add(new DrawerItem(NavigationTarget.NOTES));
        }
        return items;
    }

    /**
     * The STUDY group is added only when study is available, study content exists, and at least
     * one child was added, so an empty study group never appears. Game types other than the three
     * listed add nothing.
     */
    protected Collection<? extends DrawerItem> buildStudyItems() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();
        if (DictionaryController.Features.getInstance().isStudyAvailable() && LaunchApplication.getInstance().hasStudyContent()) {
            DrawerItem study = new DrawerItem(NavigationTarget.STUDY);
            if (Branding.getInstance().isFlashcardsEnabled()) {
                study.addChild(new DrawerItem(NavigationTarget.FLASHCARD));
            }
            for (GameType game : LaunchApplication.getGameManager().getGames(activity)) {
                switch (game) {
                    case HANGMAN:
                        study.addChild(new DrawerItem(NavigationTarget.HANGMAN));
                        break;
                    case SPELLING:
                        study.addChild(new DrawerItem(NavigationTarget.SPELLING_GAME));
                        break;
                    case PONS:
                        study.addChild(new DrawerItem(NavigationTarget.PONS_GAMES));
                        break;
                }
            }
            if (study.hasChildren()) {
                items.add(study);
            }
        }
        return items;
    }

    /**
     * Returns this so calls can be chained.
     */
    public DrawerController closeDrawer() {
        drawerLayout.closeDrawer(listView);
        return this;
    }

    public interface DrawerHost {
        void onItemSelected(DrawerItem selectedItem);

        NavigationTarget getCurrentItemType();
    }

    public interface SlideListener {
        void onSlide(int state);
    }

    public interface OpenStateListener {
        void onOpenStateChanged(boolean open);
    }

    /**
     * The pending request lives in a static field shared across the process. Only its action kind
     * is saved into a Bundle, as the ordinal.
     */
    public static enum PendingAction {
        SELECT_PRODUCT, OPEN_PRODUCT_DESCRIPTION, INITIATE_BUY_PRODUCT,
        NOTIFICATION_NEWS, OPEN_PATH, OPEN_CROSS_REF, SHOW_DIALOG, OPEN_MANAGE;

        private static final String KEY_BUNDLE_PENDING = "KEY_BUNDLE_PENDING";

        private static Pair<PendingAction, ?> pending;

        /**
         * Stores only the action's ordinal, not any payload. A null Bundle is replaced by a new
         * one, which is returned.
         */
        public static Bundle putPendingAction(Bundle outState, PendingAction action) {
            if (outState == null) {
                outState = new Bundle();
            }
            outState.putInt(KEY_BUNDLE_PENDING, action.ordinal());
            return outState;
        }

        /**
         * Hands out the pending pair once and clears it, so a second call returns null. The cast
         * is unchecked, so the caller must ask for the payload type that was stored.
         */
        public static <T> Pair<PendingAction, T> takePending() {
            Pair<PendingAction, T> t = null;
            if (pending != null) {
                t = (Pair<PendingAction, T>) pending;
                pending = null;
            }
            return t;
        }

        /**
         * Maps a stored ordinal back to its action. A missing key gives -1 and so null, and any
         * exception, such as one from a null Bundle, also yields null. Reordering the constants
         * changes the ordinals that saved Bundles refer to.
         */
        public static PendingAction readPendingAction(Bundle in) {
            try {
                int idx = in.getInt(KEY_BUNDLE_PENDING, -1);
                for (PendingAction action : PendingAction.values()) {
                    if (action.ordinal() == idx) {
                        return action;
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Replaces any earlier pending pair without notice.
         */
        public static <T> void setPending(Pair<PendingAction, ?> pair) {
            pending = pair;
        }

        public static <T> void setPendingAction(PendingAction action, T t) {
            setPending(new Pair<PendingAction, T>(action, t));
        }

        /**
         * Returns false when nothing is pending, and otherwise true if the pending action equals
         * any argument. It does not clear the pending pair.
         */
        public static boolean isPendingAnyOf(PendingAction... actions) {
            boolean isPending = false;
            if (pending != null) {
                for (PendingAction action : actions) {
                    if (action == pending.first) {
                        isPending = true;
                        break;
                    }
                }
            }
            return isPending;
        }
    }
}
