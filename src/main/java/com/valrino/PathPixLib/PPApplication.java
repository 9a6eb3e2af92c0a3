/*
 * Application class that publishes itself through a static getter on creation, then calls reset,
 * close, clear and release on four shared components.
 */
package com.valrino.PathPixLib;

import android.app.Application;

import com.valrino.PathPixLib.grid.TileCache;

public class PPApplication extends Application {
    private static PPApplication instance;

    public static PPApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppStorage.getInstance().reset();
        UserDataStore.close();
        PuzzleInfo.clear();
        TileCache.getInstance().release();
    }
}
