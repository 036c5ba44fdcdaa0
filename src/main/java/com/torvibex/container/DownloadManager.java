/*
 * For each DownloadBase, tracks whether its file ships in the assets, lies in a storage or is
 * missing. The answer is cached until update reads it again and tells UpdateNotifier about a
 * change. Downloads go through one HttpDownloader created on first use. Each task carries its
 * product and base as extras, so job events can update the state, be broadcast locally and reach
 * the listeners. A job stays in the map after it ends, until onJobFinished or resetState drops it.
 * Deleting, moving and the manage dialog all use the file at getTargetFile in each storage.
 */
package com.torvibex.container;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.component.http_downloader.DownloadFiles;
import com.torvibex.component.http_downloader.DownloadJob;
import com.torvibex.component.http_downloader.DownloadListener;
import com.torvibex.component.http_downloader.DownloadStatus;
import com.torvibex.component.http_downloader.DownloadTask;
import com.torvibex.component.http_downloader.HttpDownloader;
import com.torvibex.container.product.DownloadBase;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.util.HtmlUtils;
import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Knows where the bases of the products are: shipped in the app's assets, downloaded to a storage,
 * or not on the device. Downloads the bases from the server (see DownloadBase.getUrl), deletes and
 * moves them.
 */
public class DownloadManager {

    public enum DownloadState {
        ASSETS,
        DOWNLOADED,
        MISSED;

        /**
         * True when this state equals one of the arguments; with no arguments it is false.
         */
        public boolean isAnyOf(DownloadState... states) {
            for (DownloadState state : states) {
                if (state == this) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Where a base's data comes from. */
    public enum Source {ASSETS, SERVER}

    /** Hears the events of the downloads of bases, on the main thread. */
    public interface Listener {
        void onDownloadEvent(DownloadJob job, DownloadListener.DownloadState state);

        /** Bases were deleted; their states are read anew. */
        default void onBasesUpdated(boolean changed) {
        }

        /** The ended downloads of a product were forgotten (resetState). */
        default void onDownloadsCleared() {
        }
    }

    /** Called with the storages a chosen base is to be deleted from; the result is not used. */
    public interface ManageCallback {
        Boolean onBasesSelected(Product2 product, Storages.Asset[] toRemove, DownloadBase what);
    }

    /** What a base on the device asks for. */
    public static class BaseStatus {
        public enum Action {NONE, UPDATE}

        public final Action action;

        BaseStatus(Action action) {
            this.action = action;
        }
    }

    private static DownloadManager instance;
    /**
     * Cached state per base, filled on first use by getDownloadState. The key is the base alone,
     * so the product argument only matters when the state is first read.
     */
    private final Map<DownloadBase, DownloadState> states = new HashMap<DownloadBase, DownloadState>();
    /**
     * The latest job per base. It is kept after the job ends until onJobFinished or resetState
     * removes it.
     */
    private final Map<DownloadBase, DownloadJob> jobs = new HashMap<DownloadBase, DownloadJob>();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    private HttpDownloader downloader;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public synchronized DownloadState getDownloadState(Product2 product, DownloadBase base) {
        // A null base gives null rather than a state; callers such as DictionaryManager.open treat
        // that as nothing on the device.
        if (base == null) {
            return null;
        }
        DownloadState state = states.get(base);
        if (state == null) {
            // Read once and then cached; later changes to the files show only after update or
            // resetState.
            state = readState(product, base);
            states.put(base, state);
        }
        return state;
    }

    /** Reads the state of a base anew (after a purchase, download or deletion). */
    public synchronized void update(Product2 product, DownloadBase base) {
        if (base != null) {
            DownloadState state = readState(product, base);
            // put returns the old state, and enum states compare by identity. On a base's first
            // read the old value is null, so update always notifies then; after that, it notifies
            // only when the state really changes, for example from MISSED to DOWNLOADED.
            if (states.put(base, state) != state) {
                UpdateNotifier.getInstance().notifyStatusChanged(product.id);
            }
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Downloads the base to the first storage, unless it is being downloaded already.
     */
    public synchronized void download(Product2 product, DownloadBase base) {
        DownloadJob job = jobs.get(base);
        // A running job is left alone, so asking again does not queue a second download; an ended
        // job is replaced by a new one.
        if (job != null && job.isRunning()) {
            return;
        }
        // The downloader and its listener are created once, so each job event reaches onJobEvent
        // exactly once.
        if (downloader == null) {
            downloader = new HttpDownloader(LaunchApplication.getInstance(), null);
            downloader.addListener(new DownloadListener() {
                @Override
                public void onStateChanged(DownloadJob job, DownloadState state) {
                    onJobEvent(job, state);
                }
            });
        }
        // The base always goes to the first storage that is mounted at this moment.
        Storages.Asset storage = Storages.getAll(Environment.MEDIA_MOUNTED).getFirst();
        DownloadTask task = new DownloadTask();
        task.url = base.getUrl();
        task.directory = new File(storage.path);
        // The path inside the storage comes from the base and the storage, the same path that
        // readState and getTargetFile look at.
        task.fileName = base.getAssetPath(storage);
        task.size = base.getSize();
        task.resumable = true;
        // The product and base travel in the task's extras so onJobEvent and onJobFinished can
        // tell which base a job belongs to.
        task.extras.put("product", product);
        task.extras.put("base", base);
        jobs.put(base, downloader.addTask(task));
    }

    /** @return the last download of the base while its end is not dealt with, null if none. */
    public synchronized DownloadJob getJob(DownloadBase base) {
        return jobs.get(base);
    }

    private void onJobEvent(DownloadJob job, DownloadListener.DownloadState state) {
        // Only a state event with a successful status rereads the base's state. Other events go
        // straight to the broadcast and the listeners.
        if (state == DownloadListener.DownloadState.STATE && job.status == DownloadStatus.SUCCESSFULL) {
            update((Product2) job.request.extras.get("product"), (DownloadBase) job.request.extras.get("base"));
        }
        Context context = LaunchApplication.getInstance();
        // Every event is broadcast locally for the share listeners, and is also passed to the
        // direct listeners below.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(com.torvibex.container.download.DownloadListener.ACTION_DOWNLOAD_BROADCAST)
                        .putExtras(new com.torvibex.container.download.DownloadState(job, state).getBundle()));
        for (Listener listener : listeners) {
            listener.onDownloadEvent(job, state);
        }
    }

    /** The end of the download has been dealt with (told to the user). */
    public synchronized void onJobFinished(DownloadTask request) {
        DownloadBase base = (DownloadBase) request.extras.get("base");
        // The entry is removed only while it still belongs to this request, so a newer download of
        // the same base started in the meantime stays.
        if (jobs.get(base) != null && jobs.get(base).request == request) {
            jobs.remove(base);
        }
    }

    /**
     * Forgets the ended downloads of the product's bases and reads their states anew.
     * @param all every base of the product; else its dictionary only
     */
    public synchronized void resetState(Product2 product, boolean all) {
        // With all false, only getDownload(false), the non-demo dictionary base, is reset.
        for (DownloadBase base : all ? product.getBases() : Collections.singletonList(product.getDownload(false))) {
            DownloadJob job = jobs.get(base);
            // Running downloads are kept so they still report; only ended ones are forgotten.
            if (job != null && !job.isRunning()) {
                jobs.remove(base);
            }
            update(product, base);
        }
        for (Listener listener : listeners) {
            listener.onDownloadsCleared();
        }
    }

    /** A downloaded base whose file differs in size from the catalog's is out of date. */
    public BaseStatus getBaseStatus(DownloadBase base) {
        for (Storages.Asset storage : Storages.getAll(null)) {
            File file = getTargetFile(base, storage);
            // A catalog size of 0 or less turns the check off. Example: a 10 MB file against a
            // catalog size of 12 MB asks for UPDATE; a catalog size of 0 never does.
            if (file.isFile() && base.getSize() > 0 && file.length() != base.getSize()) {
                return new BaseStatus(BaseStatus.Action.UPDATE);
            }
        }
        return new BaseStatus(BaseStatus.Action.NONE);
    }

    /** Some of the bases lie in a storage, to be deleted or moved. */
    public boolean hasManageableBases(List<DownloadBase> bases) {
        // Same test as hasDeletableBases: at least one base is in the DOWNLOADED state.
        return hasDeletableBases(bases);
    }

    public boolean hasDeletableBases(List<DownloadBase> bases) {
        for (DownloadBase base : bases) {
            // null is passed as the product; the cache key is the base alone, so a state that is
            // already cached is reused.
            if (getDownloadState(null, base) == DownloadState.DOWNLOADED) {
                return true;
            }
        }
        return false;
    }

    /** Every one of the bases ships with the app. */
    public static boolean isBundled(List<DownloadBase> bases) {
        for (DownloadBase base : bases) {
            if (getInstance().getDownloadState(null, base) != DownloadState.ASSETS) {
                return false;
            }
        }
        // An empty list does not count as bundled, even though no base failed the test.
        return !bases.isEmpty();
    }

    public static File getTargetFile(DownloadBase base, Storages.Asset storage) {
        return new File(storage.path, base.getAssetPath(storage));
    }

    /** The base lies in one of the storages, to be moved from there. */
    public static boolean canMoveBases(Storages.Asset[] from, DownloadBase base) {
        for (Storages.Asset storage : from) {
            if (getTargetFile(base, storage).isFile()) {
                return true;
            }
        }
        return false;
    }

    /** @return some file of the base was deleted */
    public boolean deleteBases(Product2 product, DownloadBase base, List<Storages.Asset> storages) {
        boolean deleted = false;
        for (Storages.Asset storage : storages) {
            // |= goes on deleting from the other storages after a failure. File.delete returns
            // false when there was no file, so a true result means at least one file was removed.
            deleted |= getTargetFile(base, storage).delete();
        }
        // The state is read again once, after all storages have been tried, so UpdateNotifier
        // hears about at most one change.
        update(product, base);
        for (Listener listener : listeners) {
            listener.onBasesUpdated(deleted);
        }
        return deleted;
    }

    public boolean deleteProductBases(List<Product2> products) {
        boolean deleted = false;
        for (Product2 product : products) {
            for (DownloadBase base : product.getBases()) {
                // Every storage is passed, so many target files will not exist; deleting those
                // just returns false and leaves the result unchanged.
                deleted |= deleteBases(product, base, Storages.getAll(null));
            }
        }
        return deleted;
    }

    public boolean deleteAll() {
        return deleteProductBases(ProductCatalog.getInstance().getProducts());
    }

    /**
     * Lets the user choose which of the product's downloaded bases to delete.
     * @param onClosed run when the dialog is gone
     */
    public static void showManageDialog(ActionBarActivity activity, final Product2 product, final ManageCallback callback,
                                        final Runnable onClosed) {
        // Only DOWNLOADED bases are offered; bundled and missing bases cannot be deleted here.
        final List<DownloadBase> bases = new ArrayList<DownloadBase>();
        List<String> names = new ArrayList<String>();
        for (DownloadBase base : product.getBases()) {
            if (getInstance().getDownloadState(product, base) == DownloadState.DOWNLOADED) {
                bases.add(base);
                names.add(activity.getString(R.string.manage_base_item, base.getType().name(), HtmlUtils.formatSize(base.getSize())));
            }
        }
        // chosen starts all false and lines up by index with bases and names, so the index of the
        // click picks the base.
        final boolean[] chosen = new boolean[bases.size()];
        new AlertDialog.Builder(activity)
                .setTitle(product.getName())
                .setMultiChoiceItems(names.toArray(new String[names.size()]), chosen, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        chosen[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.manage_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < chosen.length; i++) {
                            if (chosen[i]) {
                                List<Storages.Asset> where = new ArrayList<Storages.Asset>();
                                // Only storages that hold the base's file are passed, so the
                                // callback gets exactly the places to delete from; the list may be
                                // empty if the file has vanished since.
                                for (Storages.Asset storage : Storages.getAll(null)) {
                                    if (getTargetFile(bases.get(i), storage).isFile()) {
                                        where.add(storage);
                                    }
                                }
                                callback.onBasesSelected(product, where.toArray(new Storages.Asset[where.size()]), bases.get(i));
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismissal, whether after delete, cancel or back, so the
                        // caller gets one call when the dialog closes.
                        onClosed.run();
                    }
                })
                .show();
    }

    public Source getSource(Product2 product, DownloadBase base) {
        Context context = LaunchApplication.getInstance();
        try {
            // Opening and closing the asset shows that it is packaged; any IOException, a missing
            // asset among them, means the base has to come from the server.
            context.getAssets().open(base.getAssetFolder() + File.separator + base.getAssetName()).close();
            return Source.ASSETS;
        } catch (IOException e) {
            return Source.SERVER;
        }
    }

    private DownloadState readState(Product2 product, DownloadBase base) {
        // Assets are checked first, so a base found both in the assets and in a storage counts as
        // ASSETS.
        if (getSource(product, base) == Source.ASSETS) {
            return DownloadState.ASSETS;
        }
        for (Storages.Asset storage : Storages.getAll(null)) {
            // DownloadFiles.exists makes the call, and the first storage that has the file gives
            // DOWNLOADED.
            if (DownloadFiles.exists(new File(storage.path), base.getAssetPath(storage))) {
                return DownloadState.DOWNLOADED;
            }
        }
        return DownloadState.MISSED;
    }

    /**
     * Maps each share listener to its receiver, so removeShareListener can unregister that same
     * receiver.
     */
    private final Map<com.torvibex.container.download.DownloadListener, BroadcastReceiver> shareListeners =
            new HashMap<com.torvibex.container.download.DownloadListener, BroadcastReceiver>();

    /** The listener hears the downloads' events as they are broadcast in the app (ACTION_DOWNLOAD_BROADCAST). */
    public void addShareListener(final com.torvibex.container.download.DownloadListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The Bundle that onJobEvent put in the broadcast is turned back into a
                // DownloadState for the listener.
                listener.onStateReceived(new com.torvibex.container.download.DownloadState(intent.getExtras()));
            }
        };
        shareListeners.put(listener, receiver);
        LocalBroadcastManager.getInstance(LaunchApplication.getInstance()).registerReceiver(receiver,
                new IntentFilter(com.torvibex.container.download.DownloadListener.ACTION_DOWNLOAD_BROADCAST));
    }

    public void removeShareListener(com.torvibex.container.download.DownloadListener listener) {
        BroadcastReceiver receiver = shareListeners.remove(listener);
        if (receiver != null) {
            LocalBroadcastManager.getInstance(LaunchApplication.getInstance()).unregisterReceiver(receiver);
        }
    }
}
