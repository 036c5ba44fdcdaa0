/*
 * Static helpers build argument objects for the shared dialog classes and show flash card notices:
 * a product list when an import belongs to other products, an empty-deck prompt, and a warning
 * that the product base does not exist. FlashCardEmptyDialog replaces the title with Branding's
 * empty-deck text and turns its neutral button into navigation to the flash card screen.
 */
package com.torvibex.container.flashcard.ui;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment.DialogButton;
import com.torvibex.container.dialogs.CommonDialogProductList;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.drawer.NavigationHelper;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.product.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.Branding;

public class FlashCardDialogs {

	public static void showWrongProductDialog(FragmentActivity activity, Product2[] existingProducts) {
		CommonDialogProductList.ProductArgs args = new CommonDialogProductList.ProductArgs();
		args.setProducts(existingProducts)
				.setMessage(R.string.flashcard_wrong_product_import_body)
				.setTitleRes(R.string.flashcard_wrong_product_import_title)
				.setButtons(DialogButton.OK);
        new CommonDialogProductList().show(activity, args, DialogType.TAG_FLASHCARDS_DIALOG_WRONG_PRODUCT_IN_IMPORT, null);
	}

	public static void showImportEmptyDialog(ActionBarActivity activity) {
		CommonDialogCharSequence.CharSequenceArgs args = new CommonDialogCharSequence.CharSequenceArgs();
		args.setButtons(DialogButton.OK, DialogButton.neutral(R.string.flashcard_import));
        // No text or dialog tag is set here; the subclass supplies the title when it sets up the
        // dialog.
        new FlashCardEmptyDialog().show(activity, args, null);
	}

    public static void showCantStartDialog(ActionBarActivity activity) {
        CommonDialogCharSequence.CharSequenceArgs args = new CommonDialogCharSequence.CharSequenceArgs();
        args.setTextRes(R.string.flashcard_product_base_does_not_exist).setButtons(DialogButton.OK);
        // The product name is used as the title only while a current product exists; otherwise the
        // dialog shows no title.
        if (LaunchApplication.getCurrentProduct() != null) {
            args.setTitle(LaunchApplication.getCurrentProduct().getName());
        }
        new CommonDialogCharSequence().show(activity, args, DialogType.TAG_FLASHCARDS_DIALOG_CANT_START_WARNING, null);
    }

    public static class FlashCardEmptyDialog extends CommonDialogCharSequence {

        @Override
        protected void setupTitle(TextView title) {
            title.setVisibility(View.VISIBLE);
            title.setText(Branding.getInstance().getEmptyDialogText(getActivity()));
        }

        @Override
        protected void onButtonPressed(int which) {
            // Only the neutral button, labelled flashcard_import, navigates anywhere; other
            // buttons get no handling in this override.
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    NavigationHelper.navigate(null, getActivity(), NavigationTarget.FLASHCARD, true);
                    break;
            }
        }
    }

}
