package com.valrino.PixLib;

import android.app.Activity;

/**
 * Store-related actions offered by the game's screens.
 * Implementations keep no Activity: each action is given the one to start from.
 */
public abstract class DialogHelper {

    public abstract boolean isAvailable();

    public abstract boolean canBrowse();

    /** Opens the publisher's list of apps. */
    public abstract void browse(Activity activity);

    public abstract boolean canShowRateDialog();

    /** Asks the user to rate the app; onDone (may be null) runs after the rate page is opened. */
    public abstract void showRateDialog(Activity activity, Runnable onDone);

    public abstract boolean canOpenRatePage();

    /** Opens the app's rating page; onDone (may be null) runs afterwards. */
    public abstract void openRatePage(Activity activity, Runnable onDone);

    public abstract boolean hasWowAction();

    /** The action after the player has solved every puzzle. */
    public abstract void doWowAction(Activity activity);

    public abstract boolean hasBuyAction();

    /** Opens the page where the full app can be got; onDone (may be null) runs afterwards. */
    public abstract void doBuyAction(Activity activity, Runnable onDone);
}
