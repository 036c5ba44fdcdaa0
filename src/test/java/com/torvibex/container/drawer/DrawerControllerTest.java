/*
 * Tests how DrawerController turns built drawer items into its adapter's groups and children.
 * controller() makes a controller over the activity's drawer layout whose buildAllItems returns
 * the test's built list, so each test supplies the raw items and the assertions see what filtering
 * and refreshing leave. types() flattens the adapter into one list for comparison. The study test
 * uses the activity's own controller and the brand's real configuration instead.
 */
package com.torvibex.container.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.core.DictionaryController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerControllerTest {
    private WordsActivity activity;
    /** What the test controller's builders return. */
    private final ArrayList<DrawerItem> built = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(WordsActivity.class).setup().get();
        // Lets work the activity posted during setup finish before a test controller is built.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DrawerController controller() {
        return new DrawerController(activity, activity.findViewById(R.id.drawer_layout)) {
            @Override
            protected ArrayList<DrawerItem> buildAllItems() {
                // A fresh copy on every build: changes the controller makes to it don't reach
                // built, and items added to built later appear on the next rebuild.
                return new ArrayList<>(built);
            }
        };
    }

    private static List<NavigationTarget> types(DrawerAdapter adapter) {
        List<NavigationTarget> types = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each group's children follow it directly; for example, INFO with child INFO_HELP
            // gives INFO, INFO_HELP.
            types.add(adapter.getGroupItem(g).type);
            for (DrawerItem child : adapter.getGroupItem(g).children) {
                types.add(child.type);
            }
        }
        return types;
    }

    @Test
    public void theBrandingHidesItemsAndTheGroupsTheyEmpty() {
        built.add(new DrawerItem(NavigationTarget.MY_DICTIONARIES));
        built.add(new DrawerItem(NavigationTarget.SETTINGS));
        built.add(new DrawerItem(NavigationTarget.STUDY).addChild(new DrawerItem(NavigationTarget.IRREGULAR_VERBS)));
        built.add(new DrawerItem(NavigationTarget.INFO).addChild(new DrawerItem(NavigationTarget.INFO_NEWS))
                .addChild(new DrawerItem(NavigationTarget.INFO_HELP)));

        DrawerController controller = controller();
        controller.refreshDrawer();
        // SETTINGS survives, while IRREGULAR_VERBS and INFO_NEWS are hidden. STUDY drops too,
        // because hiding its only child leaves it empty; INFO keeps INFO_HELP and stays.
        assertEquals(Arrays.asList(NavigationTarget.MY_DICTIONARIES, NavigationTarget.SETTINGS, NavigationTarget.INFO, NavigationTarget.INFO_HELP),
                types(controller.adapter));
    }

    @Test
    public void theStudyGroupNeedsAChild() {
        // Both preconditions are checked first, so a failure points at configuration rather than
        // at the drawer.
        assertTrue(DictionaryController.Features.getInstance().isStudyAvailable());
        assertTrue(LaunchApplication.getInstance().hasStudyContent());
        // this brand offers the flashcards and the translation test (branding_games: PONS)
        DrawerItem study = activity.getDrawerController().buildStudyItems().iterator().next();
        assertEquals(NavigationTarget.FLASHCARD, study.children.get(0).type);
        // Only the first and last children are asserted, so items between them may change freely.
        assertEquals(NavigationTarget.PONS_GAMES, study.children.get(study.children.size() - 1).type);
    }

    @Test
    public void refreshingRebuildsTheItems() {
        built.add(new DrawerItem(NavigationTarget.MY_DICTIONARIES));
        DrawerController controller = controller();
        controller.register();
        built.add(new DrawerItem(NavigationTarget.INFO).addChild(new DrawerItem(NavigationTarget.INFO_RATE_APP)));

        // Called directly, as a product change would trigger it; the rebuild picks up the INFO
        // group added after register().
        controller.onProductListChanged(null);

        assertEquals(Arrays.asList(NavigationTarget.MY_DICTIONARIES, NavigationTarget.INFO, NavigationTarget.INFO_RATE_APP),
                types(controller.adapter));
        // Identity, not equality: the selection must be the adapter's own first group object.
        assertTrue(controller.selectedItem == controller.adapter.getGroupItem(0));
        controller.unregister();
    }
}
