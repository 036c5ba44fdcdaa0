/*
 * A vertical panel that lists, for each storage, the product's bases that have a file there. Each
 * row has a Delete button and, when there are two or more storages, a Move button to the next
 * storage in the list, with the last wrapping to the first. The work is left to the two callbacks.
 * The panel only rebuilds its rows afterwards: at once after a delete, and when the move callback
 * reports back. build is the one place rows are made and may run any number of times.
 */
package com.torvibex.container.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.AppTasks;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.Storages;
import com.torvibex.container.product.DownloadBase;
import com.torvibex.container.product.Product2;
import com.torvibex.container.util.HtmlUtils;

import java.util.LinkedList;

/**
 * The bases of a product in each storage, to delete or to move to the next storage, in place on a
 * screen.
 */
public class ManageBasesPanel extends LinearLayout {

    /**
     * Gets a one-element array holding the row's storage; the panel ignores the returned value and
     * rebuilds right after the call.
     */
    public interface DeleteCallback {
        Boolean onDelete(ManageBasesPanel panel, Product2 product, Storages.Asset[] toRemove, DownloadBase base);
    }

    /** @return null: the move is not possible; false: no room; true: the move runs and ends in the callback */
    public interface MoveCallback {
        /**
         * The callback passed in belongs to the panel; any value given to it rebuilds the rows, so
         * the base shows up in its new place.
         */
        Boolean onMove(ManageBasesPanel panel, Product2 product, Storages.Asset[] from, Storages.Asset destination,
                       DownloadBase base, AppTasks.Callback<Boolean, Void> callback);
    }

    private final Product2 product;
    /**
     * Order matters: each storage's move target is the one after it, and the last wraps to the
     * first.
     */
    private final LinkedList<Storages.Asset> storages;
    private final DeleteCallback deleteCallback;
    private final MoveCallback moveCallback;

    private ManageBasesPanel(Context context, Product2 product, LinkedList<Storages.Asset> storages,
                             DeleteCallback deleteCallback, MoveCallback moveCallback) {
        super(context);
        setOrientation(VERTICAL);
        this.product = product;
        this.storages = storages;
        this.deleteCallback = deleteCallback;
        this.moveCallback = moveCallback;
        build();
    }

    /**
     * The activity serves only as the context of the views.
     */
    public static View create(ActionBarActivity activity, Product2 product, LinkedList<Storages.Asset> storages,
                              DeleteCallback deleteCallback, MoveCallback moveCallback) {
        return new ManageBasesPanel(activity, product, storages, deleteCallback, moveCallback);
    }

    private void build() {
        // Old rows are cleared first, so a rebuild after a delete or move does not add them twice.
        removeAllViews();
        TextView title = new TextView(getContext());
        title.setText(getContext().getString(R.string.manage_panel_title, product.getName()));
        addView(title);
        for (int i = 0; i < storages.size(); i++) {
            final Storages.Asset storage = storages.get(i);
            // E.g. with three storages A, B and C the targets are B, C and A; with one storage
            // next is null and no Move button is made.
            final Storages.Asset next = storages.size() > 1 ? storages.get((i + 1) % storages.size()) : null;
            for (final DownloadBase base : product.getBases()) {
                // A base with no file in this storage gets no row, so a storage holding none of
                // the bases adds nothing under the title.
                if (!DownloadManager.getTargetFile(base, storage).isFile()) {
                    continue;
                }
                LinearLayout row = new LinearLayout(getContext());
                TextView label = new TextView(getContext());
                label.setText(getContext().getString(R.string.manage_base_item, base.getType().name(), HtmlUtils.formatSize(base.getSize())));
                // Zero width with weight 1 lets the label take the room left beside the buttons.
                row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                Button delete = new Button(getContext());
                delete.setText(R.string.manage_delete);
                delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteCallback.onDelete(ManageBasesPanel.this, product, new Storages.Asset[]{storage}, base);
                        // Rebuilds as soon as the callback returns, whatever it returned.
                        build();
                    }
                });
                row.addView(delete);
                if (next != null) {
                    Button move = new Button(getContext());
                    move.setText(R.string.manage_move);
                    move.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            moveCallback.onMove(ManageBasesPanel.this, product, new Storages.Asset[]{storage}, next, base,
                                    new AppTasks.Callback<Boolean, Void>() {
                                        @Override
                                        public Void call(Boolean moved) {
                                            // The moved flag is not checked: the rows are rebuilt
                                            // from the files on disk either way.
                                            build();
                                            return null;
                                        }
                                    });
                        }
                    });
                    row.addView(move);
                }
                addView(row);
            }
        }
    }
}
