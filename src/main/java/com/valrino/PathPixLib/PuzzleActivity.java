/*
 * Runs one puzzle screen for either grid geometry, choosing SquareGrid or HexGrid from
 * Geometry.getGeometry(). onCreate settles the puzzle number, finds or creates the grid fragment,
 * restores progress from a "PPS " save file, then builds the PuzzleView controller and wires the
 * buttons. Static weak references publish the activity, fragment and controller so listeners,
 * background tasks and other classes can reach them; releaseResources clears them once the
 * activity is finishing. Every pause saves progress through setPuzzleState, which writes the save
 * file plus a thumbnail or, once solved, the finished picture. Subclasses supply the widgets and
 * drawing settings through createViews.
 */
package com.valrino.PathPixLib;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrino.PathPixLib.grid.TileCache;
import com.valrino.logging.Log2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * defines the various puzzle activity class behaviors
 * It is common to all geometries.
 */
@SuppressWarnings("deprecation")
public abstract class PuzzleActivity extends BaseGameActivity {
    /** Should only be non-null when the puzzle activity is being shown */
    private static WeakReference<PuzzleActivity> activeInstance = new WeakReference<>(null);
    /**
     * Set in onCreate once the grid fragment is found or created; cleared by the constructor and
     * by releaseResources.
     */
    private static WeakReference<PuzzleFragment> gridFragment = new WeakReference<>(null);
    /**
     * Set in onCreate right after the controller is built, so getController returns null before
     * that point and after releaseResources.
     */
    private static WeakReference<PuzzleView> controllerView = new WeakReference<>(null);
    /**
     * Defaults to 1 when the launching intent carries no "puzznum" extra; onCreate clamps it to
     * the range 1..PuzzleInfo.count().
     */
    private int puzzleNumber = 1;
    /**
     * True only when onCreate ran without saved instance state, meaning a first launch rather than
     * a re-creation.
     */
    private boolean fresh;
    /**
     * Filled by the subclass's createViews during onCreate; everything that touches buttons or
     * insets depends on it being set.
     */
    public PuzzleActivity.ActivityViews views;
    /**
     * Shared by both side buttons and tells them apart by object identity, so it must be attached
     * to exactly the primaryButton and secondaryButton instances held in views.
     */
    private final View.OnClickListener buttonClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while interactive is false, which onResume sets when the
            // controller is in its START or THEEND mode.
            if(interactive) {
                PuzzleView clearView = PuzzleActivity.getController();
                if(clearView!=null) {
                    final ImageButton b = (ImageButton) v;
                    if(b==views.secondaryButton) {
                        clearView.onFlashToggle(PuzzleActivity.this);
                    } else if(b==views.primaryButton) {
                        clearView.onPlayViewToggle(PuzzleActivity.this);
                    }
                }
            }
        }
    };

    private final View.OnClickListener resetClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(interactive) {
                PuzzleView clearView = PuzzleActivity.getController();
                if (clearView != null) {
                    clearView.onRestartRequest(PuzzleActivity.this);
                }
            }
        }
    };

    /**
     * Claims the active-instance slot at construction and drops any fragment and controller left
     * from an earlier instance; onCreate refills both.
     */
    public PuzzleActivity() {
        activeInstance = new WeakReference<>(this);
        gridFragment.clear();
        controllerView.clear();
    }
    
    public static PuzzleFragment getFragment() {
        return gridFragment.get();
    }
    
    /**
     * Returns a reader over the bundled asset, or null when the asset is missing, cannot be
     * opened, has a tag other than "PPZ ", or has a version other than 1. The index is zero-padded
     * to three digits: 7 gives "puzzles/007.ppz", while 1234 gives "puzzles/1234.ppz". Locale.US
     * keeps the digits ASCII whatever the device locale is.
     */
    static DataFileReader loadBundledPuzzle(int puzzleIndex) {
        DataFileReader reader = new DataFileReader();

        AssetManager manager
                = PPApplication.getInstance().getApplicationContext().getAssets();
        String path = String.format(Locale.US, "puzzles/%03d.ppz", puzzleIndex);
        InputStream stream;
        try {
            stream = manager.open(path, AssetManager.ACCESS_BUFFER);
        } catch(IOException e) {
            // file not found
            return null;
        }
        // The tag and version are only read once open succeeds; a failed open resets the reader
        // and null is returned.
        if(reader.open(stream, false)) {
            if(!"PPZ ".equals(reader.getFormat())) {
                return null;
            }
            if(reader.getVersion()!=1) {
                reader.reset();
                return null;
            }
        }
        else {
            reader.reset();
            reader = null;
        }
        return reader;
    }

    protected static PuzzleView getController() {
        return controllerView.get();
    }
    /**
     * Opens this puzzle's save file and returns the reader only when the tag is "PPS " and the
     * version fits the header version. A nonzero header version requires version exactly 6, and a
     * zero header version requires 4 or 5. For example, header 2 with version 6 is accepted,
     * header 0 with version 5 is accepted, and header 0 with version 6 is rejected.
     */
    private DataFileReader loadSavedPuzzle(int puznum) {
        DataFileReader save = null;
        File savefile = PuzzleActivity.saveFile(puznum);
        DataFileReader reader = new DataFileReader();
        // allowLegacy from the settings is handed straight to open, which lets that setting decide
        // whether older file layouts may be read.
        if(reader.open(savefile,
                getConfig().getSettings().allowLegacy)) {
            if("PPS ".equals(reader.getFormat())) {
                int held = reader.getHeaderVersion();
                int vers = reader.getVersion();
                if(held!=0 && (vers < 6 || vers>6)) {
                    reader.reset();
                    reader = null;
                }
                else if(held==0 && (vers<4 || vers>5)) {
                    reader.reset();
                    reader = null;
                }
                if(reader!=null) {
                    save = reader;
                }
            }
        }
        else {
            reader.reset();
        }
        return save;
    }

    public static PuzzleActivity getActiveInstance() {
        return activeInstance.get();
    }

    /**
     * Called from onPause only when the activity is finishing. It releases the tile cache,
     * notifies the fragment and controller, then drops all three static references, so later
     * getFragment or getController calls return null.
     */
    private void releaseResources() {
        // handle subtasks
        TileCache.getInstance().release();
        PuzzleFragment grid = PuzzleActivity.getFragment();
        if(grid!=null) {
            grid.onGridReady();
        }
        PuzzleView cb = PuzzleActivity.getController();
        if(cb!=null) {
            cb.onIdle();
        }
        controllerView.clear();
        gridFragment.clear();
        activeInstance.clear();
    }
    /**
     * Runs on every pause. It does nothing when there is no controller or fragment, or when the
     * puzzle is already SOLVED. A won game whose status is still SAVED only re-saves the player
     * state. Any other game is stored as SOLVED or SAVED according to grid.isFinished().
     */
    private void saveProgress() {
        UserDataStore.PlayerState pp
                = UserDataStore.getPlayerState(puzzleNumber);
        PuzzleView cb = getController();
        if(cb!=null) {
            PuzzleFragment grid = PuzzleActivity.getFragment();
            if (grid != null
                    && pp.getStatus() != UserDataStore.PuzzleStatus.SOLVED) {
                // update player state, but only if not solved
                if (cb.didWin()) {
                    if (pp.getStatus() == UserDataStore.PuzzleStatus.SAVED) {
                        // this should be our win screen
                        pp.save();
                    }
                } else {
                    // Rendering runs synchronously when finishing because onPause calls
                    // releaseResources right afterwards; a background SaveImageTask would find the
                    // fragment reference cleared and write nothing.
                    setPuzzleState(grid.isFinished() ?
                                    UserDataStore.PuzzleStatus.SOLVED
                                    : UserDataStore.PuzzleStatus.SAVED,
                                !isFinishing());
                }
            }
        }
    }
    /**
     * Writes grid states followed by controller state into one "PPS " file, stopping at the first
     * failed step. The writer is reset whatever happens. onCreate depends on this order, since it
     * looks for the controller's data at the offset grid.getStatesLength().
     */
    private boolean saveGameState() {
        boolean ok = false;
        PuzzleFragment grid = PuzzleActivity.getFragment();
        PuzzleView cb = PuzzleActivity.getController();
        if(grid!=null && cb!=null) {
            ok = true;
            BinaryFileWriter writer
                    = new BinaryFileWriter("PPS ", 2, 6);
            if(writer.isFailed()) {
                ok = false;
            }
            if(ok) {
                if(!grid.writeStates(writer)) {
                    ok = false;
                }
            }
            if(ok) {
                if(!cb.writeState(this, writer)) {
                    ok = false;
                }
            }
            if(ok) {
                ok = writer.saveToFile(saveFile(puzzleNumber));
            }
            writer.reset();
            // A partly written file is removed so that the next onCreate cannot load it.
            if(!ok) {
                // make sure we discard the damaged save
                saveFile(puzzleNumber).delete();
            }
        }
        return ok;
    }
    void showInfoDialog(HelpDialogManager.DialogType id) {
        dialogs.showDialog(this, id, helpDialogListener);
    }
    protected boolean onDialogAction(HelpDialogManager.DialogType id, int which) {
        return false;
    }

    /**
     * A static nested class, so the task holds no reference to the activity. It looks the fragment
     * up only when it runs, and if the reference has been cleared by then it writes nothing. It
     * keeps its own copy of the insets.
     */
    private static final class SaveImageTask
            extends AsyncTask<Void, Void, Void> {
        final File file;
        final Cell.CellState imageType;
        final Insets insets;

        SaveImageTask(File file, Cell.CellState type, Insets insets) {
            this.file = file;
            imageType = type;
            this.insets = insets.copy();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            PuzzleFragment grid = PuzzleActivity.getFragment();
            if(grid!=null) {
                grid.saveImage(file, imageType, insets);
            }
            return null;
        }
    }
    
    /**
     * Moves this puzzle to the given status and returns whether everything succeeded. NEW deletes
     * the save and resets the player state. SAVED and SOLVED both return false without changes
     * when the puzzle is already SOLVED, so a solved puzzle never drops back to saved. Any other
     * status returns false.
     */
    boolean setPuzzleState(UserDataStore.PuzzleStatus status, boolean asyncsave) {
        boolean success = true;
        UserDataStore.PlayerState pp
                = UserDataStore.getPlayerState(puzzleNumber);
        switch(status) {
        case NEW:
            // reset to initial state
            PuzzleActivity.deleteSave(puzzleNumber);
            pp.reset();
            break;
        case SAVED: {
            if(pp.getStatus()==UserDataStore.PuzzleStatus.SOLVED) {
                success = false;
                break;
            }
            // save progress
            pp.setStatus(status);
            pp.save();
            success = saveGameState();
            // The thumbnail is rendered only when the game state was written successfully.
            if (success) {   // render puzzle to bitmap
                // With asyncsave the method returns true as soon as the task is queued, so its
                // result says nothing about the thumbnail; THREAD_POOL_EXECUTOR lets this task run
                // alongside other AsyncTasks.
                if(asyncsave) {
                    SaveImageTask task
                            = new SaveImageTask(PuzzleActivity.thumbFile(puzzleNumber),
                            Cell.CellState.THUMB, views.thumbInsets);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                }
                PuzzleFragment grid = PuzzleActivity.getFragment();
                // On the synchronous path the result depends on the image write, and a missing
                // fragment counts as failure.
                success = grid!=null && grid.saveImage(
                        PuzzleActivity.thumbFile(puzzleNumber), Cell.CellState.THUMB,
                        views.thumbInsets);
            }
            break;
        }
        case SOLVED: {
            if(pp.getStatus()==UserDataStore.PuzzleStatus.SOLVED) {
                success = false;
                break;
            }
            // mark puzzle as complete
            pp.setStatus(status);
            pp.save();
            // delete saved game
            PuzzleActivity.deleteSave(puzzleNumber);
            // render puzzle to bitmap
            PuzzleFragment grid = PuzzleActivity.getFragment();
            success = grid!=null
                    && grid.saveImage(
                    PuzzleActivity.currentPicFile(puzzleNumber), Cell.CellState.PICTURE,
                    views.solvedInsets);
            break;
        }
        default:
            success = false;
            break;
        }
        return success;
    }
    public boolean isFresh() {
        return fresh;
    }
    public int getPuzzleNumber() {
        return puzzleNumber;
    }

    /**
     * Maps a button to its state: null for a null button, NOBUTTON for any button that is not
     * VISIBLE (including GONE), and otherwise ON or OFF from its activated flag.
     */
    private PuzzleActivity.ButtonState buttonState(ImageButton button) {
        PuzzleActivity.ButtonState state = null;
        if(button!=null) {
            if (button.getVisibility() == View.VISIBLE) {
                state = button.isActivated() ?
                        PuzzleActivity.ButtonState.ON
                        : PuzzleActivity.ButtonState.OFF;
            } else {
                state = PuzzleActivity.ButtonState.NOBUTTON;
            }
        }
        return state;
    }
    /**
     * True only when the secondary button is visible.
     */
    boolean hasLeftButton() {
        ImageButton button = views.secondaryButton;
        PuzzleActivity.ButtonState state = buttonState(button);
        return state!=null && state!= PuzzleActivity.ButtonState.NOBUTTON;
    }
    /**
     * A no-op when the state is unchanged. A hidden button is made visible before being switched
     * ON or OFF. Switching to NOBUTTON only hides the button and keeps its activated flag, so a
     * later ON or OFF sets that flag again.
     */
    private void setButtonState(ImageButton button,
                        PuzzleActivity.ButtonState state) {
        PuzzleActivity.ButtonState old = buttonState(button);
        if(old!=state) {
            if(old==PuzzleActivity.ButtonState.NOBUTTON) {
                button.setVisibility(View.VISIBLE);
            }
            switch(state) {
            case NOBUTTON:
                button.setVisibility(View.INVISIBLE);
                break;
            case ON:
                button.setActivated(true);
                break;
            case OFF:
                button.setActivated(false);
                break;
            }
        }
    }
    void setLeftButtonState(PuzzleActivity.ButtonState state) {
        ImageButton button = views.secondaryButton;
        setButtonState(button, state);
    }
    boolean hasRightButton() {
        ImageButton button = views.primaryButton;
        PuzzleActivity.ButtonState state = buttonState(button);
        return state!=null && state!=PuzzleActivity.ButtonState.NOBUTTON;
    }
    void setRightButtonState(PuzzleActivity.ButtonState state) {
        ImageButton button = views.primaryButton;
        setButtonState(button, state);
    }

    public void onPuzzleStart() {
        // override this method to take action on puzzle start
    }

    public void onPuzzleEnd() {
        // override this method to take action on puzzle end
    }
    public CharSequence getPuzzleTitle() {
        return PuzzleInfo.getPuzzle(puzzleNumber).title;
    }

    /**
     * Returns the result to the caller as a boolean "didWin" extra with RESULT_OK; it is false
     * when there is no controller. Both the back button and the system back key end the screen
     * through here.
     */
    public void finishWithResult() {
        Bundle bin = new Bundle();
        boolean winner = false;
        PuzzleView pb = PuzzleActivity.getController();
        if(pb!=null && pb.didWin()) {
            winner = true;
        }
        bin.putBoolean("didWin", winner);
        Intent result = new Intent();
        result.putExtras(bin);
        setResult(RESULT_OK, result);
        finish();
    }

    //---------------------------------------------------------------------------------------------

    private final View.OnClickListener backClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * When interactive, counts each use of the current dialog type whatever button was pressed,
     * and opens the Help screen only for the positive button.
     */
    private final DialogInterface.OnClickListener helpDialogListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(interactive) {
                HelpDialogManager.DialogType id = dialogs.getType();
                UserDataStore.incrementCount(id);
                if(which==DialogInterface.BUTTON_POSITIVE) {
                    startScreen(BaseGameActivity.Screen.Help);
                }
            }
        }
    };

    /**
     * Confirming the restart dialog resets the game through whichever controller is current when
     * the click happens, not the one present when the dialog opened.
     */
    void showRestartDialog() {
        dialogs.showDialog(this, HelpDialogManager.DialogType.RESTART,
                new DialogInterface.OnClickListener() {
                    @Override
        public void onClick(DialogInterface dialog, int which) {
        PuzzleView pv = PuzzleActivity.getController();
        if(pv!=null) {
            pv.resetGame();
        }
    }
   }
  );
 }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // do we have a saved instance?
        if(savedInstanceState == null) {
            // No -- first time running
            fresh = true;
            Bundle extras = getIntent().getExtras();
            if(extras!=null) {
                puzzleNumber = extras.getInt("puzznum");
            }
        }
        else {
            // restart from instance state
            puzzleNumber = savedInstanceState.getInt("puzznum");
        }

        // validate puzzle number
        if(puzzleNumber<1) {
            // Out-of-range numbers are clamped: 0 becomes 1, and with 120 puzzles a request for
            // 150 becomes 120.
            puzzleNumber = 1;
        }
        int puzcount = PuzzleInfo.count();
        if(puzzleNumber>puzcount) {
            puzzleNumber = puzcount;
        }

        PuzzleInfo puzzleInfo = PuzzleInfo.getPuzzle(puzzleNumber);
        UserDataStore.PlayerState pp
                = UserDataStore.getPlayerState(puzzleNumber);

        FragmentManager fm = getFragmentManager();
        final String GRID_TAG = "Grid";
        // The fragment is looked up by the "Grid" tag first, so a fragment the FragmentManager
        // still holds is reused instead of being rebuilt.
        PuzzleFragment grid
            = (PuzzleFragment) fm.findFragmentByTag(GRID_TAG);
        if(grid==null) {
            // create, attach and initialize the puzzle fragment
            switch(Geometry.getGeometry()) {
            case RECT:
                grid = new SquareGrid();
                break;

            case HEX:
                grid = new HexGrid();
                break;

            default:
                grid = new SquareGrid();
                // An unknown geometry still gets a square grid so that the rest of onCreate has an
                // object to work with.
                Log2.fatal("illegal geometry: "+Geometry.getGeometry());
                break;
            }
            fm.beginTransaction().add(grid, GRID_TAG).commit();
        }
        gridFragment = new WeakReference<>(grid);
        // A negative puzzle number means the fragment has no puzzle yet, so the puzzle is set only
        // once per fragment.
        if(grid.getPuzzleNumber()<0) {
            grid.setPuzzle(puzzleInfo, getMemoryClass());
        }


        // The views must exist before the save-state steps below, because setPuzzleState reads
        // views.thumbInsets.
        views = createViews();

        // check game state
        DataFileReader save = null;
        if(pp.getStatus()==UserDataStore.PuzzleStatus.SAVED) {
            save = loadSavedPuzzle(puzzleNumber);
            if(save!=null) { // check obj
                // The byte right after the grid states must be an uppercase ASCII letter, because
                // the controller's data begins there; any other value makes the save unusable, so
                // it is deleted and the player state reset.
                int c = save.byteAt(grid.getStatesLength());
                if (c < 'A' || c > 'Z') {
                    save = null;
                }
                if (save == null) {
                    PuzzleActivity.deleteSave(puzzleNumber);
                    pp.reset();
                }
            }
        }
        boolean lineload = true;
        // A grid that is not yet ready is initialised and loaded from the save. A ready grid kept
        // its states in memory, so the reader just skips past them to the controller's data.
        if(!grid.isReady()) {
            // completely new object -- initialize
            Cell.loadSettings(this);
            grid.initGrid(this);
            lineload = grid.loadFrom(save);
            // A reader closed by loadFrom means the grid rejected the save, so the save is
            // discarded and the controller starts without one.
            if(save!=null && save.isClosed()) {
                // the saved game could not be used, so delete it
                PuzzleActivity.deleteSave(puzzleNumber);
                pp.reset();
                save = null;
            }
            UserDataStore.PuzzleStatus status = pp.getStatus();
            // recheck completion status
            if (status == UserDataStore.PuzzleStatus.SOLVED || grid.updateFinished()) {
                // calculate the score
                grid.finishPuzzle();
                grid.applyCompletion(true);
                status = UserDataStore.PuzzleStatus.SOLVED;
                setPuzzleState(status, true);
            }
        }
        else if(save!=null) {
            lineload = true;
            save.skipBytes(grid.getStatesLength());
        }

        PuzzleView controller
                = new PuzzleView(this, savedInstanceState, save, grid);
        controllerView = new WeakReference<>(controller);
        if(save!=null) {
            // The controller has read what it needs by this point, so the reader is reset once
            // construction is done.
            save.reset();
        }
        if(pp.getStatus()==UserDataStore.PuzzleStatus.SAVED) {
            // A save that the grid could not load, or that has no thumbnail file, is written again
            // in the background so the file and thumbnail match the current game.
            if(!lineload || !PuzzleActivity.thumbFile(puzzleNumber).exists()) {
                setPuzzleState(UserDataStore.PuzzleStatus.SAVED, true);
            }
        }

        // add controller view to container
        RectF bounds = grid.getGridBounds(new RectF());
        // The controller view is sized to the grid bounds, truncated to whole pixels.
        views.boardContainer.addView(controller,
                (int) bounds.width(), (int) bounds.height());

        // show the puzzle number
        TextView puzzleNumberText = views.puzzleNumberText;
        puzzleNumberText.setText("#"+puzzleNumber);

        // initialize control button listeners
        views.backButton.setOnClickListener(backClickListener);
        views.helpButton.setOnClickListener(onHelpClick);
        views.optionsButton.setOnClickListener(onOptionsClick);
        views.primaryButton.setOnClickListener(buttonClickListener);
        views.secondaryButton.setOnClickListener(buttonClickListener);
        views.resetButton.setOnClickListener(resetClickListener);

        // Both side buttons start hidden; they become visible only when later code sets them ON or
        // OFF.
        setLeftButtonState(PuzzleActivity.ButtonState.NOBUTTON);
        setRightButtonState(PuzzleActivity.ButtonState.NOBUTTON);

        // Dialogs are reopened only for an unfinished puzzle being re-created. Info dialogs always
        // come back, while the restart dialog comes back only when "configchange" is true. valueOf
        // throws for a name that matches no DialogType.
        if(!grid.isFinished() && savedInstanceState!=null) {
            String dName = savedInstanceState.getString("dlgtype");
            if(dName!=null) {
                HelpDialogManager.DialogType dType = HelpDialogManager.DialogType.valueOf(dName);
                boolean reconfig = savedInstanceState.getBoolean("configchange");
                if (dType.isInfo()) {
                    showInfoDialog(dType);
                } else {
                    switch (dType) {
                        case RESTART:
                            if (reconfig) {
                                showRestartDialog();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Progress is saved before releaseResources runs, because saveProgress needs the fragment
        // and controller references that releaseResources clears.
        TileCache.getInstance().pauseViews();
        // save puzzle progress
        saveProgress();
        PuzzleView pb = PuzzleActivity.getController();
        if(pb!=null) {
            pb.setPlayingWinSounds(false);
            pb.finishFlash(null);
            // The game is ended and resources released only when the activity is finishing; an
            // ordinary pause keeps them for onResume.
            if(isFinishing()) {
                pb.endGame();
            }
        }
        if(isFinishing()) {
            releaseResources();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        PuzzleFragment grid = PuzzleActivity.getFragment();
        PuzzleView pb = PuzzleActivity.getController();
        if(grid!=null && pb!=null) {
            TileCache.getInstance().flushPool();
            UserDataStore.RingType currentDefaultRingtone
                    = UserDataStore.getRingtone();
            // A change in the stored ringtone setting since the last resume updates the cell fade
            // mode and resets the tiles so they are redrawn with it.
            if(currentDefaultRingtone!=Cell.getFadeMode()) {
                Cell.setFadeMode(currentDefaultRingtone);
                TileCache.getInstance().resetTiles();
            }

            PuzzleView.Mode gameMode = pb.getCurMode();
            // Only a game between START and THEEND is resumed; otherwise interactive is cleared,
            // which disables the button and dialog listeners.
            if(gameMode!=PuzzleView.Mode.START && gameMode!=PuzzleView.Mode.THEEND) {
                pb.onGameResume(this, grid);
            } else {
                interactive = false;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // custom code to save current state
        outState.putInt("puzznum", puzzleNumber);
        PuzzleView pb = PuzzleActivity.getController();
        if(pb!=null) {
            // The controller adds its own entries to the bundle alongside "puzznum".
            pb.saveState(outState);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(isGameResumed()) {
        }
        if(isConfigChanging()) {
        }
        if(PuzzleActivity.getFragment()==null) {
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        TileCache cache = TileCache.getInstance();
        // The tile pool is cleared whatever the trim level is.
        cache.clearPool();
    }

    static enum ButtonState {
        NOBUTTON,
        ON,
        OFF
    }

    /**
     * Holds four borders plus their horizontal total. The constructor raises a negative left or
     * right to 0 but keeps top and bottom as given: Insets(-3, 2, 5, -1) gives left 0, right 5,
     * horizontal 5, top 2 and bottom -1.
     */
    public static final class Insets {
        /** left border */
        final int left;
        /** top border*/
        final int top;
        /** right border */
        final int right;
        /** bottom border*/
        final int bottom;
        /** total horizontal padding */
        final int horizontal;

        public Insets() {
            this(0, 0, 0, 0);
        }
        public Insets(int left, int top, int right, int bottom) {
            left = Math.max(left, 0);
            right = Math.max(right, 0);
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            horizontal = this.left+this.right;
        }
        public PuzzleActivity.Insets copy() {
            return new PuzzleActivity.Insets(left, top, right, bottom);
        }
    }
    /**
     * Holds the widgets, colours and insets that a subclass fills in createViews. onCreate
     * attaches listeners to the back, help, options, primary, secondary and reset buttons and uses
     * boardContainer and puzzleNumberText, so those need to be set.
     */
    public static class ActivityViews {
        public View contentView;
        public ImageButton helpButton;
        public TextView statusText;
        public ImageButton optionsButton;
        public ImageButton backButton;
        public RelativeLayout bottomBar;
        public ImageButton primaryButton;
        public ImageButton secondaryButton;
        public ImageButton resetButton;
        public FrameLayout boardContainer;
        public TextView puzzleNumberText;
        public final float scaleX = 0.6f;
        /**
         * Both scales are fixed at 0.6, so scaling stays uniform.
         */
        public final float scaleY = scaleX;
        public int completeBorderColor;
        public int bevelColor;
        public int cellColor;
        public int highlightColor;
        public int completeColor;
        public int quoteColor;
        public int borderColor;
        public int backgroundColor;
        public int playColor;
        public PuzzleActivity.Insets frameInsets;
        public PuzzleActivity.Insets pictureInsets;
        public PuzzleActivity.Insets thumbInsets;
        public PuzzleActivity.Insets solvedInsets;
    }

    /**
     * Called once from onCreate, after the grid fragment is set up and before the controller view
     * is added to boardContainer.
     */
    protected abstract PuzzleActivity.ActivityViews createViews();

}
