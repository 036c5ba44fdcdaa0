/*
 * Product list dialog where OK and cancelling both open dictionary management for the first listed
 * product, and an optional neutral button opens the restore-purchases help screen. Its builder
 * starts with an OK button and lets callers choose only whether to add the neutral one.
 */
package com.torvibex.container.dialogs;

import android.content.DialogInterface;
import android.content.Intent;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.drawer.NavigationHelper;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.restorepurchasesfaq.RestorePurchasesFAQActivity;

public class PurchasedProductsDialog extends CommonDialogProductList {

	private void openDictionaryManager() {
		// Navigation happens only when the host is an ActionBarActivity; otherwise nothing is
		// done. Only the first item is used, so an empty list would throw.
		if (getActivity() instanceof ActionBarActivity) {
			NavigationHelper.navigate(null, getActivity(), NavigationTarget.MY_DICTIONARIES_MANAGE,
					ProductCatalog.getInstance().findProduct(getArgs().getItems().get(0)));
		}
	}

	@Override
	protected void onButtonPressed(int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				openDictionaryManager();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				Intent faqIntent = new Intent(getContext(), RestorePurchasesFAQActivity.class).putExtra("gmob", true);
				// Started from the activity, so the result with request code 1122 reaches the
				// activity, not this fragment.
				getActivity().startActivityForResult(faqIntent, 1122);
				break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		super.onCancel(dialogInterface);
		openDictionaryManager();
	}

	public static class PurchasedProductsBuilder extends ProductArgs {
		public PurchasedProductsBuilder() {
			super.setButtons(DialogButton.OK);
		}

		@Override
		public <T extends Args> T setButtons(DialogButton... buttons) {
			// Throwing here forces button changes through showMoreInfoButton; the constructor and
			// that method call super directly to bypass it.
			throw new UnsupportedOperationException("use showMoreInfoButton otherwise");
		}

		@SuppressWarnings("unchecked")
		public <T extends PurchasedProductsBuilder> T showMoreInfoButton(boolean set) {
			if (set)
				super.setButtons(DialogButton.OK, DialogButton.neutral(R.string.restore_more_purchases_instruction));
			else
				super.setButtons(DialogButton.OK);
			return (T) this;
		}
	}
}
