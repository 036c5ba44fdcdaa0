/*
 * Tracks a trial build's trial period in the "trial" shared preferences. start records the first
 * session's time once, and every other query derives the end from that time plus the main
 * product's trial days. Whether the trial is over also depends on the main product's purchase
 * state. checkTrial can notify registered listeners so a screen shows the trial-over dialog. The
 * one-shot notice flags live only in memory.
 */
package com.torvibex.security.trial;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvibex.container.product.Product2;
import com.torvibex.container.product.TrialDuration;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The trial of a trial build: it starts with the first session, lasts the main product's trial
 * days, and once it is over the main product must be bought to go on.
 */
public class TrialManager {
    public interface TrialListener {
        void showTrialOverDialog();
    }

    private static final String START_KEY = "start";
    private static TrialManager instance;

    private final List<TrialListener> listeners = new ArrayList<>();
    private boolean bonusPending;
    private boolean endDateShown;

    public static TrialManager getInstance() {
        if (instance == null) {
            instance = new TrialManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return LaunchApplication.getInstance().getSharedPreferences("trial", Context.MODE_PRIVATE);
    }

    public void addListener(TrialListener listener) {
        // Adding the same listener twice keeps one entry, so it is told only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TrialListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts the trial period, once per install, on the first session of a trial build.
     */
    public void start() {
        // The stored start is never overwritten, so later sessions keep the first start time;
        // non-trial builds store nothing.
        if (LaunchApplication.isTrialBuild() && !prefs().contains(START_KEY)) {
            prefs().edit().putLong(START_KEY, System.currentTimeMillis()).apply();
            // The flag is held in memory only, so the bonus notice is offered only in the process
            // that started the trial.
            bonusPending = true;
        }
    }

    /**
     * True once, right after the trial started: the user is told how many days he has.
     */
    public boolean hasTrialBonus() {
        boolean result = bonusPending;
        bonusPending = false;
        return result;
    }

    /**
     * True once a process while the trial runs: the user is reminded when it ends.
     */
    public boolean hasTrialEndDate() {
        boolean result = !endDateShown && isRunning();
        // Once the method has returned true, endDateShown stays set and later calls in this
        // process return false.
        endDateShown = endDateShown || result;
        return result;
    }

    /**
     * Null before the trial started.
     */
    public Calendar getTrialEndDate() {
        if (!prefs().contains(START_KEY)) {
            return null;
        }
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(prefs().getLong(START_KEY, 0));
        // The trial length comes as text and is parsed, so a value that is not a whole number
        // throws NumberFormatException. Example: with 14 days, the end is 14 days after the stored
        // start time.
        end.add(Calendar.DAY_OF_YEAR, Integer.parseInt(TrialDuration.getDays(LaunchApplication.getMainProduct())));
        return end;
    }

    public boolean isRunning() {
        Calendar end = getTrialEndDate();
        return LaunchApplication.isTrialBuild() && end != null && Calendar.getInstance().before(end);
    }

    /**
     * Over when a trial build's trial has ended and the main product is not bought.
     */
    public boolean isTrialOver() {
        Product2 product = LaunchApplication.getMainProduct();
        // Before the trial starts the end date is null, so the trial is never over then; a missing
        // main product counts as not bought.
        return LaunchApplication.isTrialBuild() && getTrialEndDate() != null && !isRunning()
                && (product == null || !product.isPurchased());
    }

    /**
     * False when the trial is over; interactive then lets the listeners tell the user.
     */
    public boolean checkTrial(boolean interactive) {
        boolean valid = !isTrialOver();
        if (!valid && interactive) {
            // The loop runs over a copy, so a listener that removes itself while showing the
            // dialog does not disturb it.
            for (TrialListener listener : new ArrayList<>(listeners)) {
                listener.showTrialOverDialog();
            }
        }
        return valid;
    }

    public boolean isValid() {
        return checkTrial(false);
    }

    /** The whole days until the trial ends; -1 before it started. */
    public int getDaysLeft() {
        Calendar end = getTrialEndDate();
        // Integer division truncates: 36 hours left gives 1, and less than a day gives 0.
        return end == null ? -1 : (int) ((end.getTimeInMillis() - System.currentTimeMillis()) / (24L * 60 * 60 * 1000));
    }
}
