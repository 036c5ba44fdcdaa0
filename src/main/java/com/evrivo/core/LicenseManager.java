/*
 * Decides whether a product's dictionary may open. check first asks the download manager about the
 * product's download (demo or full, as isDemo chooses) and requires it to be in assets or
 * downloaded, then asks the trial manager, but only for the main product. isDemo is true unless
 * the product is bought or it is the main product with its trial running.
 */
package com.evrivo.core;

import com.torvibex.container.DownloadManager;
import com.torvibex.container.product.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.security.trial.TrialManager;

/**
 * Whether a product's dictionary may open, and how far: a product that is neither bought nor in
 * its running trial opens only its demo.
 */
public class LicenseManager {

    public enum LicenseResult {
        ERROR_NO,
        /** The product's dictionary base is not on the device. */
        ERROR_NO_DICTIONARY,
        /** The trial of this trial build is over and the product is not bought. */
        ERROR_TRIAL_OVER
    }

    /**
     * @param interactive an ended trial is told to the user (TrialManager's listeners)
     */
    public static LicenseResult check(Product2 product, boolean interactive) {
        // isDemo picks which download is looked at, so an unbought product without a running trial
        // is checked for its demo base, not the full one.
        DownloadManager.DownloadState state = DownloadManager.getInstance().getDownloadState(product, product.getDownload(isDemo(product)));
        if (state == null || !state.isAnyOf(DownloadManager.DownloadState.ASSETS, DownloadManager.DownloadState.DOWNLOADED)) {
            return LicenseResult.ERROR_NO_DICTIONARY;
        }
        // The base check comes first, so a missing base reports ERROR_NO_DICTIONARY even when the
        // trial is over; products other than the main one pass once their base is present.
        if (product.equals(LaunchApplication.getMainProduct()) && !TrialManager.getInstance().checkTrial(interactive)) {
            return LicenseResult.ERROR_TRIAL_OVER;
        }
        return LicenseResult.ERROR_NO;
    }

    /** Only the demo entries open. */
    public static boolean isDemo(Product2 product) {
        // E.g. an unbought main product with its trial running gives false (full entries); an
        // unbought other product gives true.
        return !product.isPurchased() && !(product.equals(LaunchApplication.getMainProduct()) && TrialManager.getInstance().isRunning());
    }
}
