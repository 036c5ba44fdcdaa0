/*
 * Shows a dialog that downloads one file over HTTP, shows its progress and hands the finished file
 * to an installer. The caller fills a DownloadArgs with URL, expected size, target file and
 * installer. The first call to createContentView builds a resumable DownloadTask from those args
 * and registers a listener bound to the inflated view. The listener updates the progress widgets,
 * calls the installer on success, and on errors dismisses the dialog and offers a retry through
 * DictionaryDownloader.download with the same args. Cancelling the dialog cancels the task.
 */
package com.torvibex.dictionary;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.component.http_downloader.DownloadJob;
import com.torvibex.component.http_downloader.DownloadListener;
import com.torvibex.component.http_downloader.DownloadTask;
import com.torvibex.component.http_downloader.HttpDownloader;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.ConfirmDialog;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.util.HtmlUtils;
import com.evrivo.branding.Branding;

import java.io.File;

public class DownloadUtilsDialog extends CommonDialogFragment {

    /**
     * Created on the first call to createContentView and kept for the fragment's lifetime, so
     * later calls do not start a second download.
     */
    private HttpDownloader downloader;
    /**
     * Kept so onCancel can cancel the same task that was queued.
     */
    private DownloadTask task;

    /**
     * Splits the target file into its parent directory and its name, as DownloadTask expects, and
     * stores the task in the field before returning it.
     */
    private DownloadTask buildDownloadTask() {
        task = new DownloadTask();
        task.url = getDownloadArgs().url;
        task.directory = getDownloadArgs().file.getParentFile();
        task.fileName = getDownloadArgs().file.getName();
        task.size = getDownloadArgs().fileSize;
        task.resumable = true;
        task.showNotification = false;
        return task;
    }

    /**
     * Casts the shared args field, so a fragment given any other Args type throws
     * ClassCastException here.
     */
    private DownloadArgs getDownloadArgs() {
        return (DownloadArgs) args;
    }

    private DownloadListener createProgressListener(final View view) {

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        final TextView statusLeft = (TextView) view.findViewById(R.id.status_left);
        final TextView statusRight = (TextView) view.findViewById(R.id.status_right);

        return new DownloadListener() {
            // The runnable reads getDownloadArgs() when it runs, so the retry uses the same URL,
            // size, file and installer as this download.
            private Runnable retryAction() {
                // The dialog is dismissed by the time the retry runs: the activity is taken now.
                final android.support.v4.app.FragmentActivity activity = getActivity();
                return new Runnable() {
                    @Override
                    public void run() {
                        DictionaryDownloader.download(
                                activity,
                                getDownloadArgs().url,
                                getDownloadArgs().fileSize,
                                getDownloadArgs().file,
                                getDownloadArgs().installer);
                    }
                };
            }

            @Override
            public void onStateChanged(DownloadJob job, DownloadListener.DownloadState state) {

                // Stays null for progress, pause, cancel and success, which suppresses the error
                // dialog below.
                String error = null;
                // Switches on job.status rather than the state parameter, so the job's own state
                // decides what the UI shows.
                switch (job.status) {
                    case CONNECTING:
                        statusLeft.setText(Branding.getInstance().getConnectingMessage(getActivity()));
                        progressBar.setIndeterminate(true);
                        statusRight.setVisibility(View.INVISIBLE);
                        break;
                    case DOWNLOADING:
                        if (DownloadJob.isSizeKnown(job)) {
                            // The division is done in double so it does not truncate to zero. For
                            // example, 2,500,000 of 10,000,000 bytes gives 0.25 * 100 = 25.
                            int progress = (int) ((double) job.downloadedBytes / (double) job.request.size * 100);
                            statusLeft.setText(getActivity().getString(
                                    R.string.download_size_of,
                                    HtmlUtils.formatSize(job.downloadedBytes),
                                    HtmlUtils.formatSize(job.request.size)));
                            statusRight.setText(progress + "%");
                            statusRight.setVisibility(View.VISIBLE);
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(progress);
                        } else {
                            statusLeft.setText(Branding.getInstance().getConnectingMessage(getActivity()));
                            progressBar.setIndeterminate(true);
                            statusRight.setVisibility(View.INVISIBLE);
                        }

                        break;
                    // Pause and cancel leave the widgets as they are and show no dialog.
                    case PAUSED:
                    case CANCELED:
                        break;
                    // The file is handed to the installer before dismiss() is called, so installation
                    // starts while this listener is still running.
                    case SUCCESSFULL:
                        getDownloadArgs().installer.install(getDownloadArgs().file);
                        dismiss();
                        break;
                    case NETWORK_UNAVAILABLE:
                    case HTTP_DATA_ERROR:
                        error = getActivity().getString(R.string.cant_download_base_check_network);
                        break;
                    // Server, redirect and resume failures all share the "try later" message.
                    case HTTP_CODE_500_INTERNAL_ERROR:
                    case HTTP_CODE_503_UNAVAILABLE:
                    case HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT:
                    case HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER:
                    case HTTP_CODE_all_UNHANDLED_OTHER:
                    case HTTP_CANNOT_RESUME:
                    case TOO_MANY_REDIRECTS:
                        error = getActivity().getString(R.string.cant_download_base_try_later);
                        break;
                    case FILE_ERROR:
                        error = getActivity().getString(R.string.cant_download_base_fs_error);
                        break;
                    case STORAGE_INSUFFICIENT_SPACE:
                        error = getActivity().getString(R.string.cant_download_base_ext_storage_insufficient_space);
                        break;
                    case UNKNOWN_ERROR:
                        error = getActivity().getString(R.string.cant_download_base);
                        break;
                    // Any status not listed above is rejected, so adding a new status requires a
                    // case here.
                    default:
                        throw new IllegalArgumentException();
                }

                // Every error state calls dismiss() first and then offers a retry dialog with a message
                // for that state.
                if (error != null) {
                    dismiss();

                    ConfirmDialog.show(
                            getActivity(),
                            true,
                            getActivity().getString(R.string.shdd_error),
                            error,
                            getActivity().getString(R.string.try_again),
                            DialogType.DOWNLOAD_UTILS_DIALOG_ERROR_TAG,
                            retryAction());
                }
            }
        };
    }

    @Override
    protected View createContentView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity's inflater and no parent view, so the passed inflater and
        // container are not used.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.mpenreader_download, null);

        // The listener captures this view's widgets, so only the view from the first call receives
        // progress updates.
        if (downloader == null) {
            downloader = new HttpDownloader(getActivity(), null);
            downloader.addTask(buildDownloadTask());
            downloader.addListener(createProgressListener(view));
        }

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the user cancels the dialog, for example with the back button, and stops the
        // queued task. Dismissals made by the listener itself do not pass through here.
        downloader.cancel(task);
        super.onCancel(dialog);
    }

    /**
     * Has setters only. The outer class reads the private fields directly through
     * getDownloadArgs().
     */
    public static class DownloadArgs extends CommonDialogFragment.Args {
        private String url;
        private long fileSize;
        private File file;
        /**
         * Receives the downloaded file on success. It is also passed again to
         * DictionaryDownloader.download on retry.
         */
        private DictionaryDownloader.DownloadInstaller installer;

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public void setInstaller(DictionaryDownloader.DownloadInstaller installer) {
            this.installer = installer;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
