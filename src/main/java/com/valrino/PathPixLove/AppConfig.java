/*
 * Supplies the game-wide configuration the shared library asks for through GameCallbacks: puzzle
 * settings, store details, the activity class for each screen and the sound for each effect. A
 * single instance comes from a lazy holder class. The settings and store objects are static fields
 * built on first use: getInstance creates the settings from application resources the first time
 * it runs, and createDialogHelper builds the store object on its first call. LEVELS lists the
 * puzzle sections that the selection and contents screens turn into titles.
 */
package com.valrino.PathPixLove;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.valrino.PathPixLib.BaseGameActivity;
import com.valrino.PathPixLib.BaseGameActivity.Screen;
import com.valrino.PathPixLib.BaseGameActivity.SoundEffect;
import com.valrino.PathPixLib.GameCallbacks;
import com.valrino.PathPixLib.Geometry;
import com.valrino.PathPixLib.PPApplication;
import com.valrino.PixLib.ColorUtil;
import com.valrino.PixLib.StoreInfo;

import java.util.EnumMap;

public class AppConfig implements GameCallbacks {

    private static class SingletonHolder
    {
        private static final AppConfig INSTANCE = new AppConfig();
    }

    private static final int LIGHT_BLUE     = Color.argb(0xFF, 0xCC, 0xCC, 0xFF);
    private static final int LIGHT_RED      = Color.argb(0xFF, 0xFF, 0xCC, 0xCC);

    /**
     * Static, so created once per process by the first getInstance call and shared by every
     * screen.
     */
    private static PuzzleProgress settings     = null;
    private static StoreInfo              store = null;

    /**
     * One puzzle section. Its format strings take the first and last puzzle numbers, and
     * lastPuzzle is the section's final puzzle, with -1 standing for the total puzzle count.
     */
    public static class Level
    {
        final String titleFormat;
        final String solvedFormat;
        final String sectionFormat;
        /**
         * Not final so that a -1 can be replaced with the real count at run time by the screens
         * that read it.
         */
        int          lastPuzzle;

        Level(String titleFormat, String solvedFormat, String sectionFormat,
               int lastPuzzle)
        {
            this.titleFormat   = titleFormat;
            this.solvedFormat  = solvedFormat;
            this.sectionFormat = sectionFormat;
            this.lastPuzzle    = lastPuzzle;
        }
    }

    /**
     * Sections run consecutively, 1-30, 31-60, 61-80, then 81 to the last puzzle; each section
     * starts one after the previous lastPuzzle.
     */
    static final Level[] LEVELS = new Level[] {
            new Level("PathPix Love #%d-%d",
                       "#%d-%d SOLVED",
                       "Section 1: #%d-%d",
                       30),
            new Level("PathPix Love #%d-%d",
                       "#%d-%d SOLVED",
                       "Section 2: #%d-%d",
                       60),
            new Level("PathPix Love #%d-%d",
                       "#%d-%d SOLVED",
                       "Section 3: #%d-%d",
                       80),
            new Level("PathPix Love #%d-%d",
                       "#%d-%d SOLVED",
                       "Section 4: #%d-%d",
                       -1)
    };

    private static void initSettings(Context context)
    {
        AppConfig.settings = new PuzzleProgress();
        AppConfig.settings.style       = ColorUtil.fromFloats(0.0f, 0.0f, 0.0f, 0.7f);

        AppConfig.settings.picVersion  = 1;
        AppConfig.settings.geometry    = Geometry.RECT;
        AppConfig.settings.allowLegacy = true;
        AppConfig.settings.excluded    = new int[]{LIGHT_BLUE};
        AppConfig.settings.toolbarHeight =
        context.getResources().getDimensionPixelSize(R.dimen.tbHeight);
        // parseInt throws NumberFormatException if the version-code string is not a plain integer.
        AppConfig.settings.appVersion =
        Integer.parseInt(context.getResources().getString(R.string.app_versionCode));
    }

    private AppConfig()
    {
    }

    /**
     * Settings are built before the instance is returned, so getSettings on the returned instance
     * has them.
     */
    static AppConfig getInstance()
    {
        if (settings == null)
        {
            Context context = PPApplication.getInstance().getApplicationContext();
            initSettings(context);
        }
        return SingletonHolder.INSTANCE;
    }

    @Override
    public PuzzleProgress getSettings()
    {
        return settings;
    }

    @Override
    public StoreInfo createDialogHelper(Activity activity)
    {
        // Built once from the first activity passed in and reused on every later call, whatever
        // activity is given.
        if (store == null)
        {
            store = StoreInfo.create(activity.getString(R.string.storeName),
                                            activity.getString(R.string.storeID),
                                            activity.getString(R.string.browseID));
        }
        return store;
    }

    @Override
    public void save()
    {
    }

    @Override
    public void initScreens()
    {
        // Maps each screen to the activity class it opens; Screen.initClasses receives the whole
        // map.
        EnumMap<Screen, Class<?>> map = new EnumMap<Screen, Class<?>>(Screen.class);
        map.put(BaseGameActivity.Screen.Help,    Help.class);
        map.put(BaseGameActivity.Screen.Play,    Play.class);
        map.put(BaseGameActivity.Screen.Select,  Select.class);
        map.put(BaseGameActivity.Screen.TOC,     TOC.class);
        map.put(BaseGameActivity.Screen.Options, Options.class);
        Screen.initClasses(map);
    }

    @Override
    public EnumMap<SoundEffect, Integer> getSoundMap()
    {
        // A new map is built on each call, tying each effect to a raw sound resource.
        EnumMap<BaseGameActivity.SoundEffect, Integer> soundMap = new EnumMap<SoundEffect,Integer>(SoundEffect.class);
        soundMap.put(BaseGameActivity.SoundEffect.COMPLETEDPATH, R.raw.completedpath);
        soundMap.put(BaseGameActivity.SoundEffect.ERASEDPATH,    R.raw.erasedpath);
        soundMap.put(BaseGameActivity.SoundEffect.GONG,          R.raw.gong);
        soundMap.put(BaseGameActivity.SoundEffect.GAMELOADED,    R.raw.gameloaded);
        soundMap.put(BaseGameActivity.SoundEffect.WIN_TINKLE,    R.raw.win_tinkle);
        soundMap.put(BaseGameActivity.SoundEffect.WIN_ZOOM,      R.raw.win_zoom);
        return soundMap;
    }

}
