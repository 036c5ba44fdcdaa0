/*
 * Ties one download button to one base of a product and redraws the button from the download
 * manager each time bind is called. createAll makes the row's holders, a single one for the sound
 * button, fed with the product's first sound base. bind hides the button unless the base is
 * missing. While a job runs it shows progress. Otherwise it offers download or retry, and a click
 * starts the download and then calls back to redraw.
 */
package com.torvibex.container.holders;

import android.view.View;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.component.http_downloader.DownloadJob;
import com.torvibex.component.http_downloader.DownloadStatus;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.ProductLauncher;
import com.torvibex.container.product.DownloadBase;
import com.torvibex.container.product.Product2;
import com.torvibex.container.util.HtmlUtils;
import com.evrivo.widget.DownloadButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The button of one base of a product: download it, see its progress, try again after a failure.
 * A base on the device has no button.
 */
public class DownloadButtonHolder {
    private final View root;
    private final DownloadButton button;
    private final DownloadBase base;

    public DownloadButtonHolder(View root, DownloadButton button, DownloadBase base) {
        this.root = root;
        this.button = button;
        this.base = base;
    }

    public DownloadBase getBase() {
        return base;
    }

    /** The holders of the product's other bases (its sound) in the row. */
    public static DownloadButtonHolder[] createAll(Product2 product, View row) {
        List<DownloadButtonHolder> holders = new ArrayList<DownloadButtonHolder>();
        List<DownloadBase> sounds = product.getBases(false, DownloadBase.Type.SOUND);
        DownloadButton sound = (DownloadButton) row.findViewById(R.id.sound);
        if (sound != null) {
            // A product with no sound base still gets a holder with a null base, so bind hides its
            // button. A row without the sound view gets no holder, and the array is empty.
            holders.add(new DownloadButtonHolder(row, sound, sounds.isEmpty() ? null : sounds.get(0)));
        }
        return holders.toArray(new DownloadButtonHolder[holders.size()]);
    }

    /**
     * Downloading a dictionary also asks for the product to be opened once it is there.
     * @param refresh redraws the screen after a click
     */
    public void bind(final ActionBarActivity activity, final Product2 product, final Runnable refresh) {
        final DownloadManager.DownloadState state = base == null ? null : DownloadManager.getInstance().getDownloadState(product, base);
        // The null check on state also covers a null base, since no state is looked up then.
        if (state == null || state != DownloadManager.DownloadState.MISSED) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        DownloadJob job = DownloadManager.getInstance().getJob(base);
        String type = root.getContext().getString(base.getType() == DownloadBase.Type.SOUND ? R.string.base_sound : R.string.base_dictionary);
        if (job != null && job.isRunning()) {
            button.setEnabled(false);
            // A percentage is shown only while the job is downloading and its size is known: 512
            // of 2048 bytes gives 512*100/2048 = 25. Any other running status shows the connecting
            // text.
            button.setText(job.status == DownloadStatus.DOWNLOADING && DownloadJob.isSizeKnown(job)
                    ? root.getContext().getString(R.string.base_downloading, type, (int) (job.downloadedBytes * 100 / job.request.size))
                    : root.getContext().getString(R.string.base_connecting, type));
            return;
        }
        button.setEnabled(true);
        // Retry shows when an earlier job ended in any status but SUCCESSFULL. With no job, or a
        // successful one, the button offers the download together with the base's size.
        button.setText(job != null && job.status != DownloadStatus.SUCCESSFULL
                ? root.getContext().getString(R.string.base_retry, type)
                : root.getContext().getString(R.string.base_download, type, HtmlUtils.formatSize(base.getSize())));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadManager.getInstance().download(product, base);
                if (base.getType() == DownloadBase.Type.DICT) {
                    // The launcher gets the state read when the button was bound, which is MISSED
                    // here.
                    ProductLauncher.launch(activity, product, state);
                }
                refresh.run();
            }
        });
    }
}
