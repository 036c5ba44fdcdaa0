/*
 * Wraps the launch area of a product view. The constructor finds the action button, the restore
 * button, the status line and the dictionary and sound download views, hides them all and wires
 * the restore button to the purchase helper. The bind methods then show what fits. bindDownloads
 * redraws each base's button, bindPurchase turns the action button into a buy button with an
 * optional price, and bindOpen turns it into an open button once the main base is on the device.
 * bindPurchase and bindOpen both set the same button, so whichever is called last decides its text
 * and its click.
 */
package com.torvibex.container.holders;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.ProductLauncher;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.product.Product2;
import com.torvibex.container.util.HtmlUtils;
import com.evrivo.branding.Branding;

/**
 * The actions of a product (the launch block of a catalog row and of the product screen): its
 * bases' download buttons, buy or open, restore purchases, and a status line. All start hidden.
 */
public class LaunchBlock {
    public final View root;
    public final Actions openAction;
    public final TextView statusText;

    /** The block's buttons. */
    public static class Actions {
        public final Button button;
        public final Button restoreButton;

        Actions(View root) {
            // Both ids must exist in the block's layout, because the constructor calls methods on
            // these views at once.
            button = (Button) root.findViewById(R.id.launch_action);
            restoreButton = (Button) root.findViewById(R.id.launch_restore);
        }

        public void setVisibility(View view, int visibility) {
            view.setVisibility(visibility);
        }
    }

    public LaunchBlock(View root) {
        this.root = root;
        openAction = new Actions(root);
        statusText = (TextView) root.findViewById(R.id.launch_status);
        openAction.button.setVisibility(View.GONE);
        openAction.restoreButton.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        // These views are only hidden here; showing them is left to whatever binds them.
        for (int id : new int[]{R.id.dictionary, R.id.sound}) {
            root.findViewById(id).setVisibility(View.GONE);
        }
        openAction.restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's context is cast to Activity, so the block must sit in an activity's
                // views.
                PurchaseHelper.restorePurchases((Activity) v.getContext(), false, null);
            }
        });
    }

    public void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * @param main the holder of the product's dictionary
     * @param others the holders of its other bases
     */
    public void bindDownloads(DownloadButtonHolder main, DownloadButtonHolder[] others, ActionBarActivity activity,
                              Product2 product, Runnable refresh) {
        // The dictionary holder is bound first, then the others in array order. Each one hides or
        // shows its own button independently.
        main.bind(activity, product, refresh);
        for (DownloadButtonHolder holder : others) {
            holder.bind(activity, product, refresh);
        }
    }

    /**
     * The buy button: buys the product in the store. The status line shows the store's price,
     * once it is known, after the product's promotion.
     */
    public void bindPurchase(final ActionBarActivity activity, final Product2 product) {
        openAction.button.setText(R.string.catalog_buy);
        openAction.button.setVisibility(View.VISIBLE);
        openAction.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseManager.getInstance().startPurchase(activity, product);
            }
        });
        PurchaseType.PriceInfo price = PurchaseType.getPriceInfo(product);
        // A price of zero or less leaves the status line as it was, which is hidden after
        // construction.
        if (price.amount > 0) {
            statusText.setText(HtmlUtils.formatPrice(price, 11));
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /** The open button, once the holder's base is on the device. */
    public void bindOpen(final Product2 product, DownloadButtonHolder main) {
        final DownloadManager.DownloadState state = DownloadManager.getInstance().getDownloadState(product, main.getBase());
        // Any other state, or none, leaves the action button as the earlier binds left it.
        if (state == null || !state.isAnyOf(DownloadManager.DownloadState.ASSETS, DownloadManager.DownloadState.DOWNLOADED)) {
            return;
        }
        openAction.button.setText(Branding.getInstance().getOpenButtonText(product));
        openAction.button.setVisibility(View.VISIBLE);
        openAction.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state captured when binding, ASSETS or DOWNLOADED, is passed to the
                // launcher.
                ProductLauncher.launch((Activity) v.getContext(), product, state);
            }
        });
    }
}
