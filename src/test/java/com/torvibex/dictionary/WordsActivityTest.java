/*
 * Robolectric tests of the launcher screen and its navigation drawer. `launch` resolves the
 * manifest's single launcher and starts it with the home screen's intent. `titles` flattens the
 * drawer's groups and children into one list of strings. `settle` advances the main looper and
 * draws the window in turns, because the drawer's slide only moves as the window is drawn. One
 * test checks the action bar and the drawer's items; the other checks that a product item starts
 * its word list only after the drawer has closed.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.ExpandableListView;

import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class WordsActivityTest {

    /** Starts the activity the manifest names as launcher, as the home screen does. */
    private WordsActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher must be declared; with more, the one to start would be ambiguous.
        assertEquals(1, launchers.size());
        // The intent keeps the launcher's action and category and gains the resolved class, as the
        // home screen's would.
        Intent intent = new Intent(main).setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        ActivityController<WordsActivity> controller = Robolectric.buildActivity(WordsActivity.class, intent).setup();
        // Runs the tasks that setup posted before any checks are made.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Lets the drawer's slide run to its end: it moves as the window is drawn. */
    private static void settle(WordsActivity activity) {
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        // 40 steps of 50 ms move the clock 2 s in all, with a draw after each step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    private static List<String> titles(DrawerController drawer) {
        List<String> titles = new ArrayList<>();
        ExpandableListView list = drawer.listView;
        // Group titles are listed as they are and child titles with "- "; children are read from
        // the items, so a collapsed group still lists them.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            DrawerItem group = (DrawerItem) list.getExpandableListAdapter().getGroup(g);
            titles.add(group.title.toString());
            for (DrawerItem child : group.children) {
                titles.add("- " + child.title);
            }
        }
        return titles;
    }

    @Test
    public void theLauncherShowsTheMainProductAndItsToggleOpensTheDrawerWithTheBrandsItems() {
        WordsActivity activity = launch();
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(LaunchApplication.getMainProduct().getName(), actionBar.getTitle().toString());
        // The home button shows as up and the drawer indicator is on, so home works as the drawer
        // toggle.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(activity.getDrawerController().drawerToggle.isDrawerIndicatorEnabled());
        assertFalse(activity.getDrawerController().isDrawerOpen());
        // Selects home as a tap on the toggle would.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(activity);
        DrawerController drawer = activity.getDrawerController();
        assertTrue(drawer.isDrawerOpen());
        List<String> expected = new ArrayList<>(Arrays.asList("My dictionaries"));
        // Each product the catalog finds becomes a child of "My dictionaries", in catalog order.
        for (Product2 owned : ProductCatalog.findProducts()) {
            expected.add("- " + owned.getName());
        }
        // the main product's dictionary ships with the app
        expected.addAll(Arrays.asList("- Restore purchases", "Favorites", "Notes", "History", "Study", "- Flashcards", "- Games", "Find dictionary"));
        // The login title comes from a string resource, so it is read from there rather than
        // written out.
        expected.addAll(Arrays.asList(activity.getString(com.berlitz.eglish.phrasebooks.R.string.ivs_drawer_login), "Settings", "Info", "- Help", "- Report a problem", "- Rate this app", "- Our website"));
        assertEquals(expected, titles(drawer));
    }

    @Test
    public void aProductItemOpensItsWordListOnceTheDrawerIsClosed() {
        WordsActivity activity = launch();
        DrawerController drawer = activity.getDrawerController();
        // Opens the drawer directly on its list, without the toggle.
        drawer.drawerLayout.openDrawer(drawer.listView);
        settle(activity);
        ExpandableListView list = drawer.listView;
        list.expandGroup(0);
        // Expanding group 0 gives its children flat positions: child (0, 0) sits at flat position
        // 1, just after the group header at 0.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(null, position, 0);
        // The tap only closes the drawer at first; nothing starts while it is still open.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        settle(activity);

        assertFalse(drawer.isDrawerOpen());
        // The word list starts once the slide has ended.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordsActivity.class.getName(), started.getComponent().getClassName());
        WordsActivity wordList = Robolectric.buildActivity(WordsActivity.class, started).setup().get();
        // The new list shows the first catalog product, the child that was tapped.
        assertEquals(ProductCatalog.findProducts().getFirst().getName(), wordList.getSupportActionBar().getTitle().toString());
    }
}
