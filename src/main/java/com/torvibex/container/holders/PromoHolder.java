/*
 * Finds the promotion block's title and subtitle views and starts the block hidden with an empty
 * subtitle. The title keeps whatever text its layout gives it.
 */
package com.torvibex.container.holders;

import android.view.View;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;

/**
 * The promotion block of a product (layout mpromo): hidden and empty until a promotion is bound.
 */
public class PromoHolder {
    public final View root;
    public final TextView title;
    public final TextView subtitle;

    public PromoHolder(View root) {
        this.root = root;
        title = (TextView) root.findViewById(R.id.promo_title);
        subtitle = (TextView) root.findViewById(R.id.promo_subtitle);
        root.setVisibility(View.GONE);
        subtitle.setText("");
    }
}
