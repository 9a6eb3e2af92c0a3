/*
 * Shared base for the game's screens. On creation it loads puzzle info, opens the user data store,
 * migrates old saves, registers the screen classes if needed and loads sounds; between resume and
 * pause it marks itself interactive. Screens start each other with startActivityForResult, and a
 * child that returns RESULT_FIRST_USER makes every parent in the chain finish as well, with the
 * task root also clearing the static shared state. Static fields (picture version, resume flag,
 * screen class map, id counter) are shared by all instances, and static helpers map a puzzle
 * number to its save, picture and thumbnail files.
 */
package com.valrino.PathPixLib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrino.logging.Log2;
import com.valrino.logging.LogLevel;

import java.io.File;
import java.util.EnumMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

public abstract class BaseGameActivity extends Activity {

    /**
     * Set true in onResume, and false in onPause and when returning to the menu; the click
     * listeners ignore taps while it is false.
     */
    public boolean interactive = false;

    // screen metrics
    protected com.valrino.PixLib.ScreenInfo display;

    /**
     * Called from the constructor, so a subclass must be able to answer before its own field
     * initialisers have run.
     */
    public abstract GameCallbacks getConfig();

    public enum SoundEffect {
        COMPLETEDPATH,
        ERASEDPATH,
        GONG,
        GAMELOADED,
        WIN_TINKLE,
        WIN_ZOOM;

        private int resId;

        /**
         * Copies each effect's resource id from the map; every effect needs an entry, since the
         * value is unboxed into an int.
         */
        private static void setResIds(EnumMap<BaseGameActivity.SoundEffect,Integer> resIds) {
            for (BaseGameActivity.SoundEffect sfx : values())
                sfx.resId = resIds.get(sfx);
        }
    }

    private static int instanceCounter = 1;
    private final int instanceId = instanceCounter++;
    private static Level logLevel = LogLevel.ERROR;

    /**
     * Picture file names for the current version are built from this through currentPicFile.
     */
    static int currentVersion = -1;   // -1 until set from the game state
    private static final AtomicLong idCounter = new AtomicLong(1);

    /**
     * Returns 1, 2, 3 and so on in call order; the atomic counter keeps ids unique across threads.
     */
    public static long nextId() {
        return idCounter.getAndIncrement();
    }

    /**
     * Static, so it reflects the last resume or pause of any game activity rather than of one
     * instance.
     */
    private static boolean resumed = false;  // are we actively in the game?

    // Different screens of the game.
    public enum Screen {
        TOC, Help, Select, Play, Options;
        /**
         * Request codes run from 101 for TOC to 105 for Options, one per screen.
         */
        public final int requestCode = ordinal() + 101;

        /**
         * Null until initClasses runs; onCreate checks this and asks the config to register the
         * classes, and clearState resets it so a later launch registers them again.
         */
        private static EnumMap<Screen,Class<?>> screenClasses = null;

        public static void initClasses(EnumMap<Screen,Class<?>> classes) {
            // Copies the map, so later changes to the caller's map don't affect lookups.
            screenClasses = new EnumMap<>(classes);
        }

        static boolean isUninitialized() {
            return screenClasses == null;
        }

        public static void reset() {
            screenClasses = null;
        }

        public Class<?> getActivityClass() {
            return screenClasses.get(this);
        }
    }

    /**
     * Launched for a result so that onActivityResult can see RESULT_FIRST_USER from the child and
     * unwind back to the menu.
     */
    void startScreen(Screen screen) {
        Intent intent = new Intent(BaseGameActivity.this, screen.getActivityClass());
        startActivityForResult(intent, screen.requestCode);
    }

    public BaseGameActivity() {
        super();
        // Applies the static log level before the rest of setup runs.
        Log2.setLevel(logLevel);

        // Geometry, picture version and the help manager are static, so each new activity
        // re-applies them from its config.
        GameCallbacks callbacks = getConfig();
        currentVersion = callbacks.getSettings().picVersion;
        Geometry.setGeometry(callbacks.getSettings().geometry);
        HelpDialogManager.init(callbacks);
    }

    private void loadSounds() {
        if (com.valrino.PixLib.SoundPlayer.getInstance().isEnabled()) {
            // set the sounds of all sound effects
            SoundEffect.setResIds(getConfig().getSoundMap());

            // Orders resource ids by ordinal, so index n belongs to the effect with ordinal n,
            // e.g. GONG at index 2; the volume comes from the data store, which onCreate opens
            // first.
            int[] ids = new int[SoundEffect.values().length];
            for (SoundEffect sfx : SoundEffect.values())
                ids[sfx.ordinal()] = sfx.resId;
            com.valrino.PixLib.SoundPlayer.getInstance().load(getApplicationContext(),
                    ids, UserDataStore.getVolumeFactor());
        }
    }

    /**
     * Releases the state shared by all screens; called only from the task root, so the store and
     * sounds stay open while other screens are alive.
     */
    private static void clearState() {
        Screen.reset();

        UserDataStore.close();
        PuzzleInfo.clear();
        com.valrino.PixLib.SoundPlayer.getInstance().release();

        AppStorage.getInstance().reset();
    }

    private void returnToMenu() {
        // RESULT_FIRST_USER tells the parent, through its onActivityResult, to return to the menu
        // too, so the screens finish one after another down to the root.
        setResult(RESULT_FIRST_USER);
        interactive = false;
        if (isTaskRoot())
            clearState();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other result, such as the cancel from a back press, leaves this screen open.
        switch (resultCode) {
            case RESULT_FIRST_USER:
                returnToMenu();
                break;
        }
    }

    public int getColorCompat(int id) {
        final Resources resources = getResources();
        // From API 23 the theme-aware overload is used with no theme; older releases only have the
        // one-argument form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? resources.getColor(id, null)
                : resources.getColor(id);
    }

    public Drawable getDrawableCompat(int id) {
        // Below API 21 only the one-argument form exists; newer releases use the theme-aware
        // overload with no theme.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? getResources().getDrawable(id)
                : getResources().getDrawable(id, null);
    }

    private static void markResumed() {
        resumed = true;
    }

    private static void markPaused() {
        resumed = false;
    }

    private void migrateLegacy() {
    }

    private void migrateSaves() {
        // Steps run in ascending version order, each only for saves older than its version, e.g. a
        // saved version of 1030 skips the preference conversion but still runs initHowTo.
        int latestVersion = getConfig().getSettings().appVersion;
        int savedVersion = UserDataStore.getSavedVersion();

        if (savedVersion < latestVersion) {
            // Before 1022 progress lived in the PPPrefs preferences and loose files; defaults of 1
            // and 3 apply when a key is absent.
            if (savedVersion < 1022) {
                // convert save state from Android preferences and files into UserDataStore

                // Android preferences:
                SharedPreferences oldPrefs = this.getApplicationContext()
                        .getSharedPreferences("PPPrefs", Context.MODE_PRIVATE);
                UserDataStore.setLastSeen(oldPrefs.getInt("lastseen", 1));
                UserDataStore.setVolumeFactor(oldPrefs.getInt("volfactor", 3));

                // Files:
                for (int n = 1; n <= PuzzleInfo.count(); n++) {
                    UserDataStore.PlayerState state = UserDataStore.getPlayerState(n);
                    File f0;

                    // a version-0 pic file means the puzzle was solved
                    f0 = BaseGameActivity.picFile(n, 0);
                    // A solved picture takes precedence over a save file, so a puzzle with both is
                    // marked SOLVED.
                    if (f0.exists()) {
                        state.setStatus(UserDataStore.PuzzleStatus.SOLVED);
                        state.setHasBeen(true);

                    } else {
                        f0 = BaseGameActivity.saveFile(n);
                        if (f0.exists()) {   // in-progress
                            state.setStatus(UserDataStore.PuzzleStatus.SAVED);
                            state.setHasBeen(false);
                        } else {
                            state.setStatus(UserDataStore.PuzzleStatus.NEW);
                            state.setHasBeen(false);
                        }
                    }
                }

                // That done, update persistent state to the DB
                UserDataStore.saveAllStates();
            }

            if (savedVersion < 1040)
                UserDataStore.initHowTo();

            migrateLegacy();

            // note migration completed
            UserDataStore.setSavedVersion(latestVersion);
        }

    }

    /**
     * Owned by this activity; dismissed on destroy, and on stop unless full help is showing.
     */
    final HelpDialogManager dialogs = new HelpDialogManager();

    @Override
    protected void onCreate(Bundle savedState) {
        // Init persistent state before GUI creation
        PuzzleInfo.load();
        // The store must be open before migrateSaves and loadSounds read from it.
        UserDataStore.ensureOpen();
        migrateSaves();
        // Screen classes are registered once per process, or again after clearState, before any
        // screen can be started.
        if (Screen.isUninitialized())
            getConfig().initScreens();

        super.onCreate(savedState);

        // Created after super.onCreate but before subclass setup, which relies on it for isTablet
        // and setShadow.
        display = new com.valrino.PixLib.ScreenInfo(this);
        loadSounds();

        // hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialogs.dismissDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        interactive = true;
        markResumed();
    }

    boolean isConfigChanging() {
        // Non-zero while the activity is being torn down for a configuration change such as
        // rotation.
        return getChangingConfigurations() != 0;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so no click is handled while the screen is leaving.
        interactive = false;

        com.valrino.PixLib.SoundPlayer.getInstance().pause();

        super.onPause();
        markPaused();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public int getMemoryClass() {
        ActivityManager am = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
        return am.getMemoryClass();
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // remember an open help dialog
        if (dialogs.isShowing()) {
            // Written only while a dialog is showing; the dialog type is stored by its enum name.
            savedInstanceState.putString("dlgtype", dialogs.getType().name());
            savedInstanceState.putBoolean("configchange", isConfigChanging());
        }
    }

    @Override
    protected void onStop() {
        // Full help is kept across a stop; any other help dialog is dismissed.
        if (!dialogs.isFullHelpShowing())
            dialogs.dismissDialog();
        super.onStop();
    }

    static File saveFile(int n) {
        return new File(AppStorage.getSubDirectory("saves"), String.valueOf(n));
    }

    /**
     * Version 0 or less uses the bare number, e.g. puzzle 7 gives "7"; a positive version adds a
     * suffix, e.g. version 3 gives "7.v3". Locale.US keeps the digits ASCII under any device
     * locale.
     */
    static File picFile(int n,
                        int version) {
        String fn = (version <= 0)
                ? String.valueOf(n)                          // the 0 version lacks an id
                : String.format(Locale.US, "%d.v%d", n, version);

        return new File(AppStorage.getSubDirectory("pics"), fn);
    }

    static File thumbFile(int n) {
        return new File(AppStorage.getSubDirectory("thumbs"), String.valueOf(n));
    }

    static File currentPicFile(int n) {
        return picFile(n, currentVersion);
    }

    static boolean isGameResumed() { return resumed; }

    public void setShadow(TextView txt, float radius, float dx, float dy, int color) {
        txt.setShadowLayer(display.dpToPx(radius), display.dpToPx(dx),
                display.dpToPx(dy), color);
    }

    /**
     * With a positive currentVersion the current picture is a "7.v3"-style name, so the
     * unversioned picture is deleted separately; delete on an absent file just returns false.
     */
    static void deleteSave(int n) {
        saveFile(n).delete();
        thumbFile(n).delete();
        currentPicFile(n).delete();
        if (currentVersion > 0)
            picFile(n, 0).delete();
    }

    final View.OnClickListener onRateClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Taps count only while interactive, and the helper decides whether the rate dialog
            // may be shown.
            if (interactive) {
                com.valrino.PixLib.DialogHelper helper =
                        getConfig().createDialogHelper(BaseGameActivity.this);
                if (helper.canShowRateDialog())
                    helper.showRateDialog(BaseGameActivity.this, null);
            }
        }
    };

    final View.OnClickListener onBrowseClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Taps count only while interactive, and the helper decides whether browsing is
            // possible.
            if (interactive) {
                com.valrino.PixLib.DialogHelper helper =
                        getConfig().createDialogHelper(BaseGameActivity.this);
                if (helper.canBrowse())
                    helper.browse(BaseGameActivity.this);
            }
        }
    };

    final View.OnClickListener onHelpClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (interactive)
                startScreen(Screen.Help);
        }
    };

    final View.OnClickListener onOptionsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (interactive)
                startScreen(Screen.Options);
        }
    };

    final View.OnClickListener onCloseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Not gated by interactive, and finishes with the default result, so parent screens
            // stay open.
            BaseGameActivity.this.finish();
        }
    };

}
