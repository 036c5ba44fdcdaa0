/*
 * Drives the account dialogs of IvsDialogs inside a live WordsActivity under Robolectric and
 * checks what each shows and how it reports closing. Each listener appends a label plus the
 * canceled flag to the shared closed list, so the final list check covers both the order of
 * closings and how each closed. The last test saves credentials and a serial into preferences,
 * reloads PurchaseType and refreshes the drawer, then opens the logout dialog through navigation.
 */
package com.torvibex.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.app.Dialog;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.component.activation.model.ActivatedSerial;
import com.torvibex.component.activation.model.Credentials;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.NavigationHelper;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.WordsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IvsDialogsTest {
    private WordsActivity activity;
    /**
     * JUnit makes a new test object per method, so each test starts with an empty list.
     */
    private final List<String> closed = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(WordsActivity.class).setup().get();
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(android.app.Dialog dialog, int id) {
        // checkedPerformClick fails if the view is hidden or disabled, so a missing button breaks
        // the test instead of being clicked silently; idling then runs posted callbacks such as
        // the listener call.
        shadowOf((View) dialog.findViewById(id)).checkedPerformClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void resultDialogShowsTitleAndMessageWithItsDetailAndTellsHowItClosed() {
        IvsDialogs.IvsResultDialog dialog = new IvsDialogs.IvsResultDialog(activity, "Server error", "E42", "Account")
                .setListener((d, canceled) -> closed.add("result " + canceled));
        dialog.show();

        assertEquals("Account", text(dialog, R.id.title));
        // The detail is appended in brackets: "Server error" with "E42" gives "Server error
        // [E42]".
        assertEquals("Server error [E42]", text(dialog, R.id.message));
        click(dialog, R.id.ok);
        assertFalse(dialog.isShowing());

        IvsDialogs.IvsResultDialog plain = new IvsDialogs.IvsResultDialog(activity, "Signed in")
                .setListener((d, canceled) -> closed.add("plain " + canceled));
        plain.show();
        // Without a title argument the title view is hidden rather than left empty.
        assertEquals(View.GONE, plain.findViewById(R.id.title).getVisibility());
        // cancel() instead of ok, so this listener receives canceled as true.
        plain.cancel();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("result false", "plain true"), closed);
    }

    @Test
    public void unavailableDialogsNameTheProductsThatLostTheirActivation() {
        Product2 main = ProductCatalog.getInstance().findProduct("dict_en_de");
        Product2 other = ProductCatalog.getInstance().findProduct("dict_en_fr");

        IvsDialogs.IvsUnavailableSingleDialog single = new IvsDialogs.IvsUnavailableSingleDialog(activity, main)
                .setListener((d, canceled) -> closed.add("single " + canceled));
        single.show();
        assertTrue(text(single, R.id.message).startsWith("Torvibex English-German Dictionary"));
        click(single, R.id.ok);

        IvsDialogs.IvsUnavailableMultipleDialog multiple = new IvsDialogs.IvsUnavailableMultipleDialog(activity,
                new LinkedList<>(Arrays.asList(main, other)))
                .setListener((d, canceled) -> closed.add("multiple " + canceled));
        multiple.show();
        ListView list = (ListView) multiple.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Torvibex\nEnglish-French Dictionary", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The rows just display the products; position 0 reports as disabled.
        assertFalse(list.getAdapter().isEnabled(0));
        click(multiple, R.id.ok);

        assertEquals(Arrays.asList("single false", "multiple false"), closed);
    }

    @Test
    public void loginDialogAsksForThePasswordAndCancelCloses() {
        IvsDialogs.IvsLoginDialog dialog = new IvsDialogs.IvsLoginDialog(activity);
        dialog.show();
        assertTrue(text(dialog, R.id.message).contains(activity.getString(R.string.app_name)));

        ((TextView) dialog.findViewById(R.id.login)).setText("anna");
        // Only the login is filled in. Pressing ok shows the password error and keeps the dialog
        // open, which the cancel click below needs, since checkedPerformClick requires a visible
        // button.
        click(dialog, R.id.ok);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.password_error).getVisibility());

        click(dialog, R.id.cancel);
        assertFalse(dialog.isShowing());
    }

    /** The drawer's account item, as its list shows it. */
    private DrawerItem accountItem() {
        // Scans only top-level groups and returns the first IVS_LOGIN item, or null. It is looked
        // up again on every call because refreshing the drawer replaces the items.
        ExpandableListAdapter adapter = activity.getDrawerController().listView.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (((DrawerItem) adapter.getGroup(g)).type == NavigationTarget.IVS_LOGIN) {
                return (DrawerItem) adapter.getGroup(g);
            }
        }
        return null;
    }

    @Test
    public void theSignedInAccountItemAsksToSignOutAndYesSignsOutAndQueuesTheRelease() throws Exception {
        DeviceConfig config = new DeviceConfig(activity);
        Credentials.createEncrypted(config, "ann$a", "secret").save(config);
        // the account's serial, as signing in saves it; the records' change listener reloads them
        // (see PurchaseTypeTest)
        PurchaseType.reloadPreferences();
        Product2 french = ProductCatalog.getInstance().findProduct("dict_en_fr");
        // The JSON holds one activated serial with empty product and platform lists; its first
        // parsed entry is stored for the French dictionary, and the reload makes isPurchased true.
        PurchaseType.saveIvsSerial(french, ActivatedSerial.parse("{\"activatedCustomerSerialCodes\":[{\"id\":\"S-1\",\"products\":[],\"platforms\":[]}]}").get(0));
        PurchaseType.reloadPreferences();
        assertTrue(french.isPurchased());
        activity.getDrawerController().refreshDrawer();
        // For this item, arg is the signed-in flag: TRUE gives the title Sign out and opens the
        // logout dialog.
        assertEquals(Boolean.TRUE, accountItem().arg);
        assertEquals("Sign out", accountItem().title.toString());

        // as a click on the item does
        NavigationHelper.navigate(null, activity, NavigationTarget.IVS_LOGIN, accountItem().arg);
        // navigate returns no dialog, so the test takes the latest one Robolectric saw shown.
        Dialog no = ShadowDialog.getLatestDialog();
        assertTrue(no instanceof IvsDialogs.IvsLogoutDialog);
        assertTrue(text(no, R.id.message).contains("ann$a"));
        click(no, R.id.no);
        assertFalse(no.isShowing());
        assertFalse(Credentials.load(config).isInvalid());

        NavigationHelper.navigate(null, activity, NavigationTarget.IVS_LOGIN, accountItem().arg);
        Dialog yes = ShadowDialog.getLatestDialog();
        // Yes invalidates the stored credentials, drops the purchase, and stores the login under
        // PENDING_DELETE_REQUEST_USER_KEY in the IVS preferences.
        click(yes, R.id.yes);

        assertFalse(yes.isShowing());
        assertTrue(Credentials.load(config).isInvalid());
        // Purchase state is read from preferences, so it must be reloaded before isPurchased is
        // checked.
        PurchaseType.reloadPreferences();
        assertFalse(french.isPurchased());
        assertEquals("ann$a", activity.getSharedPreferences("IVS", Context.MODE_PRIVATE)
                .getString("PENDING_DELETE_REQUEST_USER_KEY", null));
        // the drawer offers to sign in again
        assertEquals(Boolean.FALSE, accountItem().arg);
        assertEquals("Sign in", accountItem().title.toString());
    }
}
