/*
 * Drives the app through Robolectric screen by screen, the way a user would. Each screen's
 * ActivityController is kept in insertion order so teardown can close them all. A loopback HTTP
 * server serves dictionary bases from the test resources, and its URL goes into the system
 * property "bases.url" before the app starts. While secondHalf is set, each file is sent in two
 * halves with a wait in between, so the test can catch the progress text at 50 %. Helpers open
 * drawer items, follow a started intent into a new controller, read list rows and answer the
 * store's purchase screen; await polls the main looper while background work finishes. forget then
 * deletes downloads, consumes purchases and clears prices and launcher state, so each test starts
 * from nothing.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.core.WordItem;
import com.sun.net.httpserver.HttpServer;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.product.PurchaseCache;
import com.torvibex.container.restorepurchasesfaq.RestorePurchasesFAQActivity;
import com.torvibex.container.restorepurchasesfaq.RestorePurchasesFAQAnswerActivity;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.HistoryActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordListTest;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.vending.InAppBilling;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * "My dictionaries" as a user goes through it from the app's start: the catalog, a product's
 * screen, buying, downloading a base from a server on this machine, deleting it, restoring
 * purchases and the restore FAQ.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogoActivityTest {
    /**
     * The product id of the English-French dictionary, used with the store, the catalog and the
     * download manager.
     */
    private static final String FRENCH = "dict_en_fr";
    /**
     * The product id of the pack that unlocks every dictionary.
     */
    private static final String PACK = "pack_all";
    /** The bases the server serves: the test's own folder. */
    private static final File BASES = new File(CatalogoActivityTest.class.getResource("/bases/en_fr.dict").getFile()).getParentFile();

    private HttpServer server;
    /** While set, the server sends half of a file and waits for the test before the rest. */
    private volatile CountDownLatch secondHalf;
    /**
     * The first screen, started in startTheApp and kept open beneath the others.
     */
    private WordsActivity launcher;
    /** The screens' controllers: a screen the user leaves is paused and stopped. */
    private final Map<Activity, ActivityController<?>> screens = new LinkedHashMap<>();
    /**
     * Screens already paused and stopped because the user moved on. Teardown only destroys these,
     * so it never stops them twice.
     */
    private final Set<Activity> left = new HashSet<>();

    @Before
    public void startTheApp() throws Exception {
        // Consumes purchases left over from earlier tests before the cached purchase types are
        // reloaded and the cache is invalidated, so none of them counts here.
        useUpPurchases();
        PurchaseType.reloadPreferences();
        PurchaseCache.getInstance().invalidate();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/bases/", exchange -> {
            // The part of the path after "/bases/" names a file in BASES.
            File file = new File(BASES, exchange.getRequestURI().getPath().substring("/bases/".length()));
            if (!file.isFile()) {
                // -1 means a reply with no body, so a missing file yields a bare 404.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first half is written and flushed before the wait, so the client can count
                // it and show its progress.
                out.write(data, 0, data.length / 2);
                out.flush();
                // The latch is read once into a local variable; with no latch set, the second half
                // follows at once.
                CountDownLatch latch = secondHalf;
                if (latch != null) {
                    // Waits at most 10 s. If the test never counts down, the rest is sent anyway.
                    latch.await(10, TimeUnit.SECONDS);
                }
                out.write(data, data.length / 2, data.length - data.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Set before the app is launched, so code that reads this property sees this server.
        System.setProperty("bases.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/bases");

        ActivityController<WordsActivity> start = WordListTest.launch();
        launcher = start.get();
        screens.put(launcher, start);
        // Runs what the first start queued, so any intents it started are in the shadow's queue.
        idle();
        // Drains the intents the launcher started by itself, so started() later sees only the ones
        // the test causes.
        while (shadowOf(launcher).getNextStartedActivity() != null) {
            // what the first start opened on its own
        }
    }

    /**
     * Closes the screens (their listeners of the app's managers go), deletes what the test
     * downloaded and bought and the store's prices, so the next test starts anew.
     */
    @After
    public void forget() throws Exception {
        // Screens in the left set are already stopped, so they are only destroyed; the others are
        // paused and stopped first.
        for (Map.Entry<Activity, ActivityController<?>> screen : screens.entrySet()) {
            if (!left.contains(screen.getKey())) {
                screen.getValue().pause().stop();
            }
            screen.getValue().destroy();
        }
        server.stop(0);
        System.clearProperty("bases.url");
        // Deletes every downloaded file, then resets each catalog product's download state.
        DownloadManager.getInstance().deleteAll();
        for (Product2 product : ProductCatalog.getInstance().getProducts()) {
            DownloadManager.getInstance().resetState(product, true);
        }
        useUpPurchases();
        // A null price removes the French price that a test may have set.
        InAppBillingService.getInstance().setPrice(FRENCH, null, null);
        // Clears the app's static launch state, so the next test's launcher starts without a
        // current product.
        ProductLauncher.clear();
        LaunchApplication.setCurrentProduct(null);
    }

    /** The billing stand-in forgets what was bought (here or by an earlier test). */
    private static void useUpPurchases() throws Exception {
        // The list of purchases; each entry's purchaseToken is consumed, so nothing stays bought.
        for (String data : InAppBillingService.getInstance().getPurchases(null).getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            InAppBillingService.getInstance().consumePurchase(null, new org.json.JSONObject(data).getString("purchaseToken"));
        }
    }

    private static void idle() {
        // Runs everything queued on the main looper up to now, without moving the clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 1000 rounds of 10 ms, about 10 s, idling the main looper each round so callbacks
     * posted from background threads run. A timeout fails at the final assert.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the drawer's slide run to its end: it moves as the window is drawn. */
    private static void settle(Activity activity) {
        // A 360 by 640 surface to draw on. 40 rounds of 50 ms advance the clock by 2 s in all, and
        // each draw lets the drawer's slide take its next step.
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    /** Taps the drawer's item (a group, or a child of it) and lets the drawer close. */
    private static void fromDrawer(MainNavDrawerActivity activity, String group, String child) {
        // The drawer is opened and allowed to finish sliding before its list is clicked.
        DrawerController drawer = activity.getDrawerController();
        drawer.drawerLayout.openDrawer(drawer.listView);
        settle(activity);
        ExpandableListView list = drawer.listView;
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            DrawerItem item = (DrawerItem) list.getExpandableListAdapter().getGroup(g);
            // Groups are matched by their exact title; a title that matches nothing clicks
            // nothing, and the following started() then fails.
            if (!group.equals(item.title.toString())) {
                continue;
            }
            if (child == null) {
                // performItemClick takes a flat list position, so the packed group position is
                // converted first.
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), 0);
            } else {
                // Children are clickable only while their group is expanded.
                list.expandGroup(g);
                for (int c = 0; c < item.children.size(); c++) {
                    // a child's title may have a second line (e.g. when purchases were last restored)
                    if (child.equals(item.children.get(c).title.toString().split("\n")[0])) {
                        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    }
                }
            }
        }
        // Lets the drawer close and the click's work run before the caller checks what started.
        settle(activity);
    }

    private <T extends Activity> T started(Activity from, Class<T> screen) {
        // Takes the next intent the screen started, removing it from the queue, and checks it
        // opens the expected class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen being left is paused and stopped, as when a new screen covers it, and marked
        // as left for teardown.
        screens.get(from).pause().stop();
        left.add(from);
        // setup runs create, start and resume, so the new screen is shown when returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    private static ListView catalogList(CatalogoActivity catalog) {
        return (ListView) catalog.findViewById(android.R.id.list);
    }

    private static List<String> productsShown(CatalogoActivity catalog) {
        List<String> names = new ArrayList<>();
        ListView list = catalogList(catalog);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Catalog rows hold Product2 items; the test compares their display names.
            names.add(((Product2) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The product's row as the list shows it, scrolled into sight. */
    private static View row(CatalogoActivity catalog, String productId) {
        ListView list = catalogList(catalog);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Product2) list.getAdapter().getItem(i)).id.equals(productId)) {
                // Scrolling to the row and then letting 50 ms pass gets it laid out. Its child
                // index is then its position minus the first visible position.
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError(productId + " not listed");
    }

    /** Taps the view as a finger does: it must be shown and enabled. */
    private static void tap(View view) {
        // checkedPerformClick throws when the view is hidden or disabled, so a tap on a control
        // the user could not reach fails the test.
        shadowOf(view).checkedPerformClick();
        idle();
    }

    /** Back: the screen closes and the one below it shows again. */
    private void back(Activity from, Activity to) {
        // The closing screen leaves the map for good; the screen below is no longer marked left
        // and is restarted and resumed.
        screens.remove(from).pause().stop().destroy();
        left.remove(to);
        screens.get(to).restart().resume();
        idle();
    }

    /** The titles the drawer lists: its groups and their children. */
    private static List<String> drawerItems(MainNavDrawerActivity activity) {
        ExpandableListAdapter list = activity.getDrawerController().listView.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < list.getGroupCount(); g++) {
            titles.add(((DrawerItem) list.getGroup(g)).title.toString());
            for (DrawerItem child : ((DrawerItem) list.getGroup(g)).children) {
                // Child titles are cut at their first line, as in fromDrawer.
                titles.add(child.title.toString().split("\n")[0]);
            }
        }
        return titles;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The store's purchase screen answers; its answer goes back to the screen that asked. */
    private static void answerPurchase(Activity buyer) {
        ShadowActivity.IntentForResult request = shadowOf(buyer).getNextStartedActivityForResult();
        // 666 is the request code the buyer uses to start the store's purchase screen.
        assertEquals(666, request.requestCode);
        // Also drops the next entry from the plain started-activity queue, so a later started()
        // does not find the purchase request.
        shadowOf(buyer).getNextStartedActivity();
        // Only created: the store screen finishes in onCreate, as the next assert checks, having
        // set its result.
        InAppBilling.PurchaseActivity store = Robolectric.buildActivity(InAppBilling.PurchaseActivity.class, request.intent).create().get();
        assertTrue(store.isFinishing());
        // Delivers the store's result code and intent to the buyer as the answer to that request.
        shadowOf(buyer).receiveResult(request.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        idle();
    }

    private static List<String> words(WordsActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.words_list);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows hold WordItem entries; only their words are compared.
            words.add(((WordItem) list.getAdapter().getItem(i)).getWord());
        }
        return words;
    }

    @Test
    public void theCatalogOpensAProductThatStaysUnboughtThenItsDownloadOpensItsDemoAndManageModeDeletesIt() throws Exception {
        // the store has a price for the French dictionary; its promotion takes 30 % off
        InAppBillingService.getInstance().setPrice(FRENCH, 4.99, "EUR");
        fromDrawer(launcher, "Find dictionary", null);
        CatalogoActivity catalog = started(launcher, CatalogoActivity.class);
        // The catalog lists its four products in this order, with French at index 1.
        assertEquals(Arrays.asList("English-German Dictionary", "English-French Dictionary", "English-Spanish Phrasebook",
                "All Dictionaries"), productsShown(catalog));
        // Polled until the French row shows the discounted price.
        await(() -> text(row(catalog, FRENCH), R.id.launch_status).equals("3.49 EUR €4.99"));

        // Index 1 is the French row, as the list order above shows.
        int position = 1;
        catalogList(catalog).performItemClick(row(catalog, FRENCH), position, position);
        ProductActivity screen = started(catalog, ProductActivity.class);
        assertEquals("English-French Dictionary", text(screen.getWindow().getDecorView(), R.id.name));
        assertEquals("Everyday English words with their French translations.", text(screen.getWindow().getDecorView(), R.id.description));
        assertEquals("3.49 EUR €4.99", text(screen.getWindow().getDecorView(), R.id.launch_status));

        // the billing stand-in answers unpaid: the product stays unbought
        Button buy = (Button) screen.findViewById(R.id.launch_action);
        assertEquals("Buy", buy.getText().toString());
        tap(buy);
        answerPurchase(screen);
        // An unpaid answer leaves the purchase type UNKNOWN, and the Buy button stays visible for
        // another try.
        assertEquals(PurchaseType.UNKNOWN, PurchaseType.getPurchaseType(ProductCatalog.getInstance().findProduct(FRENCH)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.launch_action).getVisibility());
        assertEquals("Buy", text(screen.getWindow().getDecorView(), R.id.launch_action));

        // the dictionary comes from the server with its progress, then opens as its licence allows
        secondHalf = new CountDownLatch(1);
        // The dictionary row states the size of the base file, 344 bytes.
        TextView download = (TextView) screen.findViewById(R.id.dictionary);
        assertEquals("Download dictionary (344 B)", download.getText().toString());
        tap(download);
        // The server holds back the second half, so the text stays at 50 % until the latch is
        // counted down.
        await(() -> "Downloading dictionary: 50 %".equals(((TextView) screen.findViewById(R.id.dictionary)).getText().toString()));
        secondHalf.countDown();
        // The finished download opens the dictionary by starting a screen.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // the launcher, the task's root, takes the intent (clear top, single top): the screens above it close
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(WordsActivity.class.getName(), open.getComponent().getClassName());
        // The intent's flags bring the launcher to the front, so the product screen and the
        // catalog close here by hand.
        screens.remove(screen).pause().stop().destroy();
        // The catalog was already paused and stopped when the product screen opened, so it is only
        // destroyed.
        screens.remove(catalog).destroy();
        // The launcher gets the intent through newIntent, without being created again.
        screens.get(launcher).restart().newIntent(open).resume();
        left.remove(launcher);
        idle();
        WordsActivity words = launcher;
        assertEquals("English-French Dictionary", words.getSupportActionBar().getTitle().toString());
        // The words come from the downloaded en_fr base.
        assertEquals(Arrays.asList("book", "house", "sea"), words(words));

        // installing grants the normal permission the manifest declares
        for (String declared : words.getPackageManager().getPackageInfo(words.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            // Only the permission whose name ends with INSTALL_SHORTCUT is granted, as installing
            // would grant it.
            if (declared.endsWith(".INSTALL_SHORTCUT")) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(declared);
            }
        }
        // My dictionaries: manage mode lists the downloaded dictionary and deletes its base
        fromDrawer(words, "My dictionaries", "Manage dictionaries");
        CatalogoActivity manage = started(words, CatalogoActivity.class);
        assertTrue(productsShown(manage).contains("English-French Dictionary"));
        View french = row(manage, FRENCH);
        // a long press selects it; the action mode's shortcut item puts it on the home screen
        int at = productsShown(manage).indexOf("English-French Dictionary");
        // The long press is sent straight to the list's listener, at the French row's index.
        catalogList(manage).getOnItemLongClickListener().onItemLongClick(catalogList(manage), french, at, at);
        ViewGroup bar = (ViewGroup) manage.findViewById(R.id.action_context_bar);
        Menu actions = null;
        // Looks through the action bar's children for the ActionMenuView; if several match, the
        // last one's menu is used.
        for (int i = 0; i < bar.getChildCount(); i++) {
            actions = bar.getChildAt(i) instanceof ActionMenuView ? ((ActionMenuView) bar.getChildAt(i)).getMenu() : actions;
        }
        assertTrue(actions.findItem(R.id.home_screen_shortcut).isVisible() && actions.findItem(R.id.home_screen_shortcut).isEnabled());
        actions.performIdentifierAction(R.id.home_screen_shortcut, 0);
        // The shortcut goes out as a broadcast; its name and its launch intent are checked next.
        Intent shortcut = shadowOf(manage).getBroadcastIntents().get(0);
        assertEquals("English-French Dictionary", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(FRENCH, launch.getStringExtra("product"));
        // Opening the shortcut's intent starts a launcher already on the French product. It joins
        // screens so teardown destroys it.
        ActivityController<WordsActivity> home = Robolectric.buildActivity(WordsActivity.class, launch).setup();
        screens.put(home.get(), home);
        assertEquals("English-French Dictionary", home.get().getSupportActionBar().getTitle().toString());
        // The row's edit action asks which files to delete. Its first choice is checked, then
        // confirmed with the positive button.
        tap(row(manage, FRENCH).findViewById(R.id.action_edit));
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, 0, 0);
        tap(choose.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("The files were deleted.", ShadowToast.getTextOfLatestToast());
        Product2 product = ProductCatalog.getInstance().findProduct(FRENCH);
        // Once deleted, the base counts as MISSED and its file is gone from the first storage.
        assertEquals(DownloadManager.DownloadState.MISSED, DownloadManager.getInstance().getDownloadState(product, product.getDownload(false)));
        assertFalse(DownloadManager.getTargetFile(product.getDownload(false), Storages.getAll(null).getFirst()).exists());

        // its menu: how-to, delete all, restore purchases
        Menu menu = shadowOf(manage).getOptionsMenu();
        assertEquals(Arrays.asList("How to", "Delete all", "Restore purchases"), Arrays.asList(menu.getItem(0).getTitle().toString(),
                menu.getItem(1).getTitle().toString(), menu.getItem(2).getTitle().toString()));
        // The menu item is sent as an options-panel selection, which opens the how-to dialog.
        assertTrue(manage.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.howto)));
        idle();
        View howTo = CommonDialogFragment.findDialog(manage, DialogType.HOW_TO_MENU_TAG).getDialog().getWindow().getDecorView();
        assertEquals("Tap Manage beside a dictionary to choose which of its files to delete.\n\nDeleted files can be downloaded again at any time.",
                text(howTo, R.id.common_dialog_message));
    }

    @Test
    public void aFileMissingOnTheServerShowsTheDownloadErrorAndADownloadedOneIsManagedFromTheDrawerAtOnce() throws Exception {
        fromDrawer(launcher, "Find dictionary", null);
        CatalogoActivity catalog = started(launcher, CatalogoActivity.class);

        // The server has no sound file for dict_en_de, so its download gets a 404 and ends in the
        // error dialog.
        TextView sound = (TextView) row(catalog, "dict_en_de").findViewById(R.id.sound);
        assertTrue(sound.getText().toString().startsWith("Download sound"));
        tap(sound);
        await(() -> CommonDialogFragment.findDialog(catalog, DialogType.DOWNLOAD_DIALOG_ERROR_TAG) != null);
        CommonDialogFragment error = CommonDialogFragment.findDialog(catalog, DialogType.DOWNLOAD_DIALOG_ERROR_TAG);
        View root = error.getDialog().findViewById(R.id.common_dialog_title).getRootView();
        assertEquals("Error", text(root, R.id.common_dialog_title));
        assertEquals("The file could not be downloaded. Please try again later.", text(root, R.id.common_dialog_message));

        // the row offers the download again
        tap(root.findViewById(R.id.common_dialog_btn_positive));
        assertTrue(text(row(catalog, "dict_en_de"), R.id.sound).startsWith("Download sound"));

        // a dictionary downloaded from its row: the drawer offers to manage it at once
        assertFalse(drawerItems(catalog).contains("Manage dictionaries"));
        tap(row(catalog, FRENCH).findViewById(R.id.dictionary));
        await(() -> shadowOf(catalog).peekNextStartedActivity() != null);
        assertTrue(drawerItems(catalog).contains("Manage dictionaries"));
    }

    @Test
    public void aPhrasebookNotOnTheDeviceOpensItsScreenFromTheDrawerToBeDownloadedAndTheLauncherStaysWhole() throws Exception {
        // The launcher's own words are kept, to check they are unchanged after the phrasebook
        // opens and closes.
        List<String> own = words(launcher);
        fromDrawer(launcher, "My dictionaries", "English-Spanish Phrasebook");
        ProductActivity screen = started(launcher, ProductActivity.class);
        assertEquals("English-Spanish Phrasebook", text(screen.getWindow().getDecorView(), R.id.name));
        // The phrasebook is downloaded from its screen, which then opens it.
        tap(screen.findViewById(R.id.dictionary));
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        WordsActivity phrases = started(screen, WordsActivity.class);
        assertEquals("English-Spanish Phrasebook", phrases.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("good morning", "thank you", "where is the station?"), words(phrases));

        // back on the launcher: its own words, and History and Favorites open
        back(phrases, screen);
        back(screen, launcher);
        assertEquals(own, words(launcher));
        fromDrawer(launcher, "History", null);
        HistoryActivity history = started(launcher, HistoryActivity.class);
        // Each screen opened from the drawer must still be running, not finishing at once.
        assertFalse(history.isFinishing());
        fromDrawer(history, "Favorites", null);
        assertFalse(started(history, FavoritesActivity.class).isFinishing());
    }

    @Test
    public void thePacksScreenOpensFromItsRowAndBuyingThePackUnlocksItsDictionaries() throws Exception {
        fromDrawer(launcher, "Find dictionary", null);
        CatalogoActivity catalog = started(launcher, CatalogoActivity.class);
        tap(row(catalog, PACK).findViewById(R.id.launch_action));
        ProductActivity screen = started(catalog, ProductActivity.class);
        assertEquals("All Dictionaries", text(screen.getWindow().getDecorView(), R.id.name));

        // The store answers the pack's next purchase as paid.
        InAppBillingService.getInstance().setPaid(PACK);
        tap(screen.findViewById(R.id.launch_action));
        answerPurchase(screen);
        // Reloaded by hand, as in the test below, so the new purchase is read.
        PurchaseType.reloadPreferences();
        assertEquals(PurchaseType.IN_APP, PurchaseType.getPurchaseType(ProductCatalog.getInstance().findProduct(PACK)));
        // Buying the pack makes each of its dictionaries count as FULLPACK.
        assertEquals(PurchaseType.FULLPACK, PurchaseType.getPurchaseType(ProductCatalog.getInstance().findProduct(FRENCH)));
    }

    @Test
    public void aPaidPurchaseUnlocksTheProductAndRestoringItLeadsToTheFaqsAnswer() throws Exception {
        // nothing bought yet: nothing to restore
        fromDrawer(launcher, "My dictionaries", "Restore purchases");
        // Restoring with nothing bought ends in this message, polled because the check answers
        // later.
        await(() -> ShadowDialog.getLatestDialog() != null && "No purchases were found to restore.".equals(
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.common_dialog_message)));
        // Dismissed so the dialog does not cover the drawer used next.
        ShadowDialog.getLatestDialog().dismiss();

        fromDrawer(launcher, "Find dictionary", null);
        CatalogoActivity catalog = started(launcher, CatalogoActivity.class);
        // The store answers the French purchase as paid.
        InAppBillingService.getInstance().setPaid(FRENCH);
        tap(row(catalog, FRENCH).findViewById(R.id.launch_action));
        answerPurchase(catalog);
        // in the app the purchase records' change listener drops the cached types; here it belongs
        // to the first test's Application (see PurchaseTypeTest)
        PurchaseType.reloadPreferences();
        Product2 french = ProductCatalog.getInstance().findProduct(FRENCH);
        assertEquals(PurchaseType.IN_APP, PurchaseType.getPurchaseType(french));
        // After a paid purchase a second catalog opens, and it lists the bought dictionary.
        CatalogoActivity mine = started(catalog, CatalogoActivity.class);
        assertTrue(productsShown(mine).contains("English-French Dictionary"));

        // the user leaves the app and comes back: the catalog's own check of the store starts
        // again, and Restore is tapped before the store answers
        screens.get(mine).pause().stop().restart().resume();
        // The restore item is selected right away, before the store answers the catalog's check
        // started by resume.
        mine.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, shadowOf(mine).getOptionsMenu().findItem(R.id.restore_product));
        await(() -> CommonDialogFragment.findDialog(mine, DialogType.PURCHASED_PRODUCTS_TAG) != null);
        CommonDialogFragment restored = CommonDialogFragment.findDialog(mine, DialogType.PURCHASED_PRODUCTS_TAG);
        View root = restored.getDialog().findViewById(R.id.common_dialog_title).getRootView();
        assertEquals("Your purchases have been restored:", text(root, R.id.common_dialog_title));
        ListView products = (ListView) root.findViewById(R.id.list);
        // The first restored row shows two lines, with the product's name on the second.
        assertEquals("Torvibex\nEnglish-French Dictionary", text(products.getAdapter().getView(0, null, products), R.id.name));

        tap(root.findViewById(R.id.common_dialog_btn_neutral));
        // The dialog's neutral button opens the FAQ with request code 1122.
        ShadowActivity.IntentForResult faq = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(1122, faq.requestCode);
        RestorePurchasesFAQActivity questions = Robolectric.buildActivity(RestorePurchasesFAQActivity.class, faq.intent).setup().get();
        // one question: its answer opens at once
        assertTrue(questions.isFinishing());
        ShadowActivity.IntentForResult answer = shadowOf(questions).getNextStartedActivityForResult();
        // With a single question, the FAQ screen finishes and starts its answer with request code
        // 3210.
        assertEquals(3210, answer.requestCode);
        RestorePurchasesFAQAnswerActivity shown = Robolectric.buildActivity(RestorePurchasesFAQAnswerActivity.class, answer.intent).setup().get();
        View page = shown.getWindow().getDecorView();
        assertEquals("I bought a dictionary in the app. How do I get it back?", text(page, R.id.question));
        assertTrue(text(page, R.id.answer).startsWith("Sign in on this device with the store account you bought with"));

        // Find dictionary still offers what is not bought, once the store has answered its check
        fromDrawer(mine, "Find dictionary", null);
        CatalogoActivity find = started(mine, CatalogoActivity.class);
        // Waits until the store's pending check is done, after which the pack is still offered.
        await(() -> !PurchaseManager2.getInstance().hasPendingPurchase());
        assertTrue(productsShown(find).contains("All Dictionaries"));
    }
}
