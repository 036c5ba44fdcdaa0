/*
 * Builds the tags line from the product's flags and bases, joining the tag strings with a middle
 * dot and hiding the view when no tag applies.
 */
package com.torvibex.container.holders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.product.DownloadBase;
import com.torvibex.container.product.Product2;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags line of a product: free, with sound, in a pack.
 */
public class TagsHolder {
    private final TextView view;

    public TagsHolder(View view) {
        this.view = (TextView) view;
    }

    public void bind(Product2 product) {
        List<String> tags = new ArrayList<String>();
        if (product.free) {
            tags.add(view.getContext().getString(R.string.tag_free));
        }
        if (!product.getBases(false, DownloadBase.Type.SOUND).isEmpty()) {
            tags.add(view.getContext().getString(R.string.tag_sound));
        }
        if (product.isComposite()) {
            tags.add(view.getContext().getString(R.string.tag_pack));
        }
        // The order is fixed by the checks above. A free product with sound that is not a pack
        // reads: the tag_free string, " · ", then the tag_sound string.
        view.setText(TextUtils.join(" · ", tags));
        view.setVisibility(tags.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
