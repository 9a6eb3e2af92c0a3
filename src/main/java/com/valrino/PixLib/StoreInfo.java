package com.valrino.PixLib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store pages with ACTION_VIEW intents. Nothing is bought or unlocked.
 */
public class StoreInfo extends DialogHelper {

    private final String appPage;       // the app's page (rate, buy)
    private final String publisherPage; // the publisher's list of apps

    private StoreInfo(String appPage, String publisherPage) {
        this.appPage = appPage;
        this.publisherPage = publisherPage;
    }

    /**
     * @param storeName the store's name, e.g. "Google Play", whose market: pages are opened
     * @param storeId the app's id in the store; empty if none
     * @param browseId the publisher's name in the store; empty if none
     */
    public static StoreInfo create(String storeName, String storeId, String browseId) {
        return new StoreInfo(storeId.isEmpty() ? null : "market://details?id=" + Uri.encode(storeId),
                browseId.isEmpty() ? null : "market://search?q=pub:" + Uri.encode(browseId));
    }

    @Override
    public boolean isAvailable() {
        return appPage != null;
    }

    @Override
    public boolean canBrowse() {
        return publisherPage != null;
    }

    @Override
    public void browse(Activity activity) {
        open(activity, publisherPage, null);
    }

    @Override
    public boolean canShowRateDialog() {
        return appPage != null;
    }

    @Override
    public void showRateDialog(final Activity activity, final Runnable onDone) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle("Enjoying the game?");
        dialog.setMessage("Please take a moment to rate it.");
        dialog.setPositiveButton("Rate", (d, which) -> openRatePage(activity, onDone));
        dialog.setNegativeButton("Later", null);
        dialog.show();
    }

    @Override
    public boolean canOpenRatePage() {
        return appPage != null;
    }

    @Override
    public void openRatePage(Activity activity, Runnable onDone) {
        open(activity, appPage, onDone);
    }

    @Override
    public boolean hasWowAction() {
        return publisherPage != null;
    }

    @Override
    public void doWowAction(Activity activity) {
        open(activity, publisherPage, null);
    }

    @Override
    public boolean hasBuyAction() {
        return appPage != null;
    }

    @Override
    public void doBuyAction(Activity activity, Runnable onDone) {
        open(activity, appPage, onDone);
    }

    private static void open(Activity activity, String page, Runnable onDone) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
        } catch (ActivityNotFoundException e) {
            // no store app or browser on this device
        }
        if (onDone != null) {
            onDone.run();
        }
    }
}
