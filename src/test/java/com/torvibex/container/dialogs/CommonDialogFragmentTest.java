/*
 * Exercises the CommonDialogFragment family (text, list, word-item list, product list and game
 * help) inside a minimal FragmentActivity that records button presses through ButtonListener. Each
 * test builds an args object and shows the dialog into the activity, either under a DialogType tag
 * or with a receiver. It then idles the main looper so the fragment transaction commits before any
 * views are read. List dialogs report chosen items as broadcasts, which ItemReceiver collects.
 * Button presses reach the host's onButtonClick and are stored as text.
 */
package com.torvibex.container.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.core.WordItem;
import com.torvibex.container.dialogs.CommonDialogCharSequence.CharSequenceArgs;
import com.torvibex.container.dialogs.CommonDialogCharSequenceList.ListArgs;
import com.torvibex.container.dialogs.CommonDialogFragment.DialogButton;
import com.torvibex.container.product.ProductCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's dialogs shown in an activity that listens to their buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonDialogFragmentTest {

    public static class HostActivity extends FragmentActivity implements CommonDialogFragment.ButtonListener {
        /**
         * Each entry joins the type name and button constant with a space; for example,
         * TAG_OFFER_DOWNLOAD with BUTTON_POSITIVE (-1) gives "TAG_OFFER_DOWNLOAD -1".
         */
        final List<String> clicks = new ArrayList<String>();

        @Override
        public void onButtonClick(DialogType type, int button, Bundle arguments) {
            clicks.add(type + " " + button);
        }
    }

    /** Keeps the item clicks a dialog broadcasts. */
    static class ItemReceiver extends BroadcastReceiver {
        final List<Intent> items = new ArrayList<Intent>();

        @Override
        public void onReceive(Context context, Intent intent) {
            // Filtering by listener type keeps a dialog's other broadcasts out of the size checks.
            if (CommonDialogCharSequenceList.ACTION_ITEM_CLICK.equals(CommonDialogFragment.getListenerType(intent))) {
                items.add(intent);
            }
        }
    }

    private HostActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private static void idle() {
        // Fragment shows commit asynchronously, so the looper must run before getDialog() has
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View shown(CommonDialogFragment dialog) {
        idle();
        // The title view serves as an anchor to reach the dialog's root, and every other id is
        // looked up from there; a layout without that id throws here.
        return dialog.getDialog().findViewById(R.id.common_dialog_title).getRootView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void textDialogShowsTitleTextAndButtonsAndTellsTheHostWhichWasPressed() {
        // The generic setTitle needs the explicit CharSequenceArgs type argument to keep chaining;
        // DialogButton.NO brings its own label "No".
        CommonDialogFragment dialog = new CommonDialogCharSequence().show(activity,
                new CharSequenceArgs().setText("Download the sounds now?").<CharSequenceArgs>setTitle("Sounds")
                        .setButtons(DialogButton.positive("Download"), DialogButton.NO),
                DialogType.TAG_OFFER_DOWNLOAD, null);
        View root = shown(dialog);

        assertEquals("Sounds", text(root, R.id.common_dialog_title));
        assertEquals("Download the sounds now?", text(root, R.id.common_dialog_message));
        assertEquals("Download", text(root, R.id.common_dialog_btn_positive));
        assertEquals("No", text(root, R.id.common_dialog_btn_negative));
        assertEquals(View.GONE, visibility(root, R.id.common_dialog_btn_neutral));

        shadowOf((View) root.findViewById(R.id.common_dialog_btn_positive)).checkedPerformClick();
        idle();
        // After the press the fragment is removed, so findDialog finds nothing under the tag.
        assertEquals(Arrays.asList("TAG_OFFER_DOWNLOAD " + DialogInterface.BUTTON_POSITIVE), activity.clicks);
        assertNull(CommonDialogFragment.findDialog(activity, DialogType.TAG_OFFER_DOWNLOAD));
    }

    @Test
    public void resourceTextsWithoutButtonsAndASecondDialogOfTheTypeReplacesTheFirst() {
        CharSequenceArgs args = new CharSequenceArgs().setTextRes(R.string.restore_more_purchases_instruction)
                .<CharSequenceArgs>setTitleRes(R.string.shdd_error).setCancelable(false);
        CommonDialogFragment first = new CommonDialogCharSequence().show(activity, args, DialogType.TAG_TRIAL_IS_OVER, null);
        View root = shown(first);
        assertEquals("Error", text(root, R.id.common_dialog_title));
        assertEquals("More info", text(root, R.id.common_dialog_message));
        // With no buttons set, the whole button row is hidden, and setCancelable(false) carries
        // over to the fragment.
        assertEquals(View.GONE, visibility(root, R.id.cmn_dlg_btns_lnr_lt));
        assertFalse(first.isCancelable());

        // Showing again under the same tag replaces the first: findDialog returns the new
        // fragment, and the old one is no longer added.
        CommonDialogFragment second = new CommonDialogCharSequence().show(activity,
                new CharSequenceArgs().setText("again"), DialogType.TAG_TRIAL_IS_OVER, null);
        idle();
        assertSame(second, CommonDialogFragment.findDialog(activity, DialogType.TAG_TRIAL_IS_OVER));
        assertFalse(first.isAdded());
        assertNotSame(first, second);
    }

    @Test
    public void listDialogShowsItsItemsAndMessagesAndBroadcastsTheChosenItem() {
        ItemReceiver receiver = new ItemReceiver();
        ListArgs args = new ListArgs().setItems(Arrays.<CharSequence>asList("Paris", "Rome"))
                .<ListArgs>setText("Where to?").setMessage("Two cities.");
        // This show takes a receiver instead of a type tag; item choices reach it as broadcasts.
        CommonDialogFragment dialog = new CommonDialogCharSequenceList().show(activity, args, receiver);
        View root = shown(dialog);

        // setText fills the first message view and setMessage fills the second.
        assertEquals("Where to?", text(root, R.id.common_dialog_message));
        assertEquals("Two cities.", text(root, R.id.common_dialog_message2));
        ListView list = (ListView) root.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Rome", list.getAdapter().getItem(1).toString());

        // Clicking position 1 fires the item listener; after idling, one broadcast carries index 1
        // and the item's text.
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals(1, receiver.items.size());
        assertEquals(1, receiver.items.get(0).getIntExtra(CommonDialogCharSequenceList.EXTRA_ITEM_INDEX, -1));
        assertEquals("Rome", receiver.items.get(0).getStringExtra(CommonDialogCharSequenceList.EXTRA_ITEM_VALUE));
    }

    @Test
    public void wordItemListShowsTheWordsAndItsTextAndGivesBackTheChosenItem() {
        WordItem house = new WordItem();
        house.setWord("house");
        WordItem tree = new WordItem();
        tree.setWord("shu");
        tree.setAltWord("tree");
        ItemReceiver receiver = new ItemReceiver();
        CommonDialogWordItemList.WordItemListBuilder args = new CommonDialogWordItemList.WordItemListBuilder();
        args.setItems(new WordItem[]{house, tree});
        args.<CharSequenceArgs>setText("Which word?").setTitle("Words");
        CommonDialogFragment dialog = new CommonDialogWordItemList().show(activity, args, receiver);
        View root = shown(dialog);

        assertEquals("Words", text(root, R.id.common_dialog_message));
        assertEquals("Words", text(root, R.id.common_dialog_message2));
        ListView list = (ListView) root.findViewById(R.id.list);
        // An item with an alternative word reads as word plus bracketed alternative: "shu" and
        // "tree" give "shu (tree)".
        assertEquals("shu (tree)", list.getAdapter().getItem(1).toString());

        list.performItemClick(null, 1, 1);
        idle();
        // The broadcast carries the WordItem itself as a serializable extra, not its display text.
        WordItem chosen = (WordItem) receiver.items.get(0).getSerializableExtra(CommonDialogCharSequenceList.EXTRA_ITEM_VALUE);
        assertEquals("shu", chosen.getWord());
    }

    @Test
    public void productListShowsTheProductsOfTheCatalog() {
        CommonDialogProductList.ProductArgs args = new CommonDialogProductList.ProductArgs();
        // Products keep the order passed in, so row 1 is the second product.
        args.setProducts(ProductCatalog.getInstance().findProduct("dict_en_fr"), ProductCatalog.getInstance().findProduct("dict_en_de"))
                .setButtons(DialogButton.OK);
        CommonDialogFragment dialog = new CommonDialogProductList().show(activity, args,
                DialogType.TAG_FLASHCARDS_DIALOG_WRONG_PRODUCT_IN_IMPORT, null);
        View root = shown(dialog);

        ListView list = (ListView) root.findViewById(R.id.list);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Torvibex\nEnglish-German Dictionary", text(row, R.id.name));
    }

    @Test
    public void gameHelpShowsTheGamesDescriptionWithItsIcons() {
        CommonDialogFragment dialog = new GameHelpDialog().show(activity,
                new GameHelpDialog.GameHelpBuilder().setIndex(1).setButtons(DialogButton.OK), null);
        View root = shown(dialog);

        // The help text is placed in the title view rather than the message view.
        CharSequence help = ((TextView) root.findViewById(R.id.common_dialog_title)).getText();
        assertTrue(help.toString().startsWith("Put the parts together"));
        // The help is a Spanned with inline images, and the test expects three ImageSpans across
        // its whole length.
        assertEquals(3, ((Spanned) help).getSpans(0, help.length(), ImageSpan.class).length);
    }
}
