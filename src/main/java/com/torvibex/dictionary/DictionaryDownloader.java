/*
 * Starts the download of a dictionary component. It packs the URL, expected size, target file and
 * installer into DownloadUtilsDialog arguments and shows that dialog over the activity. From then
 * on the dialog carries the job, including handing the written file to the installer.
 */
package com.torvibex.dictionary;

import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.io.Serializable;

/**
 * Downloads a file the dictionary needs besides its bases (a component) while a DownloadUtilsDialog
 * shows the progress; a failed download is offered again.
 */
public class DictionaryDownloader {

    /** Puts the downloaded file to use. It travels in the dialog's arguments, so it is Serializable. */
    public interface DownloadInstaller extends Serializable {
        /**
         * Called with the written file. The installer is serialized along with the dialog
         * arguments, so any state it captures must be Serializable too.
         */
        void install(File file);
    }

    /**
     * @param size the file's size in bytes, 0 if unknown
     * @param file where the file is written
     */
    public static void download(FragmentActivity activity, String url, long size, File file, DownloadInstaller installer) {
        DownloadUtilsDialog.DownloadArgs args = new DownloadUtilsDialog.DownloadArgs();
        args.setUrl(url);
        args.setFileSize(size);
        args.setFile(file);
        args.setInstaller(installer);
        new DownloadUtilsDialog().show(activity, args, null);
    }
}
