/*
 * Reads display metrics and smallest width once, at construction, and answers unit conversions and
 * size questions from those stored values, so a later rotation needs a new instance.
 */
package com.valrino.PixLib;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Snapshot of the display size and density when an activity is created.
 */
public class ScreenInfo {

    private final float density;
    private final int width;
    private final int height;
    private final int smallestWidthDp;

    public ScreenInfo(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        density = dm.density;
        width = dm.widthPixels;
        height = dm.heightPixels;
        smallestWidthDp = activity.getResources().getConfiguration().smallestScreenWidthDp;
    }

    public int dpToPx(float dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which becomes 5.
        return Math.round(dp * density);
    }

    public float dipToPixels(float dp) {
        return dp * density;
    }

    public float pxToDp(float px) {
        return px / density;
    }

    public float getDensity() {
        return density;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getShortSide() {
        return Math.min(width, height);
    }

    public int getLongSide() {
        return Math.max(width, height);
    }

    /**
     * @return long side / short side
     */
    public float aspectRatio() {
        // The same in either rotation: 1080×1920 gives about 1.78.
        return (float) getLongSide() / getShortSide();
    }

    public boolean isLandscape() {
        return width > height;
    }

    public boolean isTablet() {
        // Uses the configuration's smallest width in dp, not the pixel fields.
        return smallestWidthDp >= 600;
    }
}
