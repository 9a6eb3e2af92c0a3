/*
 * Plays puzzles through the Play activity with real drawing. Grid cells are mapped to window
 * pixels, touches are sent to the decor view, and the board is redrawn while the main looper is
 * advanced in steps so that animations move on. The tests cover a full solve and the list update,
 * zoom, pan and erase, the path rules called on the fragment directly, pixel to cell mapping,
 * saving, restoring and a damaged save, DataFileReader headers, the restart dialog, the flashlight
 * and the help tips. The fields hold the activity under test and are replaced on each call to
 * open().
 */
package com.valrino.PathPixLib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.media.SoundPool;
import android.widget.ListView;
import android.widget.TextView;

import com.valrino.PathPixLove.Help;
import com.valrino.PathPixLove.Play;
import com.valrino.PathPixLove.R;
import com.valrino.PathPixLove.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest
{
    /**
     * Set by open() and used by pump, touch, drag and board, so open() must run first in each
     * test.
     */
    ActivityController<Play> control;
    Play play;
    View root;
    Bitmap bitmap;

    void open(Intent start)
    {
        control = Robolectric.buildActivity(Play.class, start).setup();
        play = control.get();
        root = play.getWindow().getDecorView();
        // The bitmap is the size of the decor view, so each pump step draws the whole window.
        bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Ten steps, one second of looper time, let the opening settle before a test reads the
        // mode.
        pump(10);
    }

    void pump(int n)
    {
        for (int k = 0; k < n; k++)
        {
            // Each step draws the window, sleeps 20 ms of real time and moves the looper clock 100
            // ms, so pump(10) covers one second of posted work.
            root.draw(new Canvas(bitmap));
            // The interrupt is rethrown unchecked so that callers need not declare it.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    PuzzleView board() { return (PuzzleView) ((ViewGroup) play.findViewById(R.id.PVHolder)).getChildAt(0); }

    /** window position of the centre of cell (r, c) */
    float[] at(int r, int c)
    {
        // The cell's bounds are in the board's own pixels; the view's matrix then applies its
        // scale and translation, and the view's offset in its parent plus the parent's window
        // position lead to window coordinates.
        PuzzleFragment grid = PuzzleActivity.getFragment();
        Rect cell = grid.boundsOf(grid.cellAt(r, c), new Rect());
        float[] p = { cell.exactCenterX(), cell.exactCenterY() };
        View v = board();
        v.getMatrix().mapPoints(p);
        int[] loc = new int[2];
        ((View) v.getParent()).getLocationInWindow(loc);
        p[0] += v.getLeft() + loc[0];
        p[1] += v.getTop() + loc[1];
        return p;
    }

    void touch(int action, float[] p, long down)
    {
        // Every event of one gesture shares its down time, while each event's time is the current
        // uptime.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
        root.dispatchTouchEvent(e);
        // The event is recycled after dispatch because nothing keeps it.
        e.recycle();
        // 20 ms of looper time after each event runs the work it posted before the next event
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** presses the first cell and drags through the others: {r0, c0, r1, c1, ...} */
    void drag(int... cells)
    {
        // One down time for the whole drag, so the moves and the lift belong to the same gesture.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, at(cells[0], cells[1]), down);
        for (int i = 2; i < cells.length; i += 2)
            touch(MotionEvent.ACTION_MOVE, at(cells[i], cells[i + 1]), down);
        // With a single cell pair the down and the up fall on the same spot and act as a tap.
        touch(MotionEvent.ACTION_UP, at(cells[cells.length - 2], cells[cells.length - 1]), down);
        pump(3);
    }

    @Test
    public void solvingAPuzzleWithTouchesMarksItSolvedInTheList() throws Exception
    {
        // populateItems below creates the row views so they can be clicked and read.
        ActivityController<Select> list = Robolectric.buildActivity(Select.class, new Intent().putExtra("puzznum", 1)).setup();
        ListView rows = PuzzleListTest.list(list.get());
        shadowOf(rows).populateItems();
        // Row 1 is puzzle 1; the Intent Select starts is captured and opened here, and the assert
        // checks its puzznum.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent start = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(1, start.getIntExtra("puzznum", 0));
        // Select is paused and stopped as it would be behind Play.
        list.pause().stop();

        open(start);
        assertEquals("#1", ((TextView) play.findViewById(R.id.playTitle)).getText().toString());
        assertEquals(PuzzleView.Mode.VIEW, board().getCurMode());
        drag(2, 2);  // the first tap zooms into play mode
        pump(10);
        assertEquals(PuzzleView.Mode.PLAY, board().getCurMode());
        // Each drag starts at a path end and runs through neighbouring cells; these four fill all
        // paths but one, and completing a path plays completedpath.
        drag(3, 0, 4, 0, 4, 1);
        drag(3, 4, 4, 4, 4, 3);
        drag(0, 1, 1, 1, 1, 0, 2, 0, 2, 1, 3, 1);
        drag(0, 3, 1, 3, 1, 4, 2, 4, 2, 3, 3, 3);
        SoundPool sounds = SoundTest.pool();
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.completedpath));
        // The last path finishes the puzzle.
        drag(1, 2, 2, 2, 3, 2, 4, 2);
        // Sixty steps, six seconds of looper time, let the win sequence run to ENDWINSEQ.
        pump(60);
        assertEquals(PuzzleView.Mode.ENDWINSEQ, board().getCurMode());
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.win_tinkle));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.gong));
        assertTrue(PuzzleListTest.texts(root).contains("Little Heart"));
        assertEquals(UserDataStore.PuzzleStatus.SOLVED, UserDataStore.getPlayerState(1).getStatus());
        // A solved puzzle keeps a picture file and has no save file.
        assertTrue(PuzzleActivity.currentPicFile(1).exists());
        assertFalse(PuzzleActivity.saveFile(1).exists());

        // A touch during the win sequence ends Play with didWin in its result.
        touch(MotionEvent.ACTION_DOWN, at(2, 2), SystemClock.uptimeMillis());
        assertTrue(play.isFinishing());
        Intent result = shadowOf(play).getResultIntent();
        assertTrue(result.getBooleanExtra("didWin", false));
        // The result is passed to Select by hand, then Select restarts so that row 1 is rebuilt
        // with the puzzle's title.
        shadowOf(list.get()).receiveResult(start, shadowOf(play).getResultCode(), result);
        list.restart().resume();
        rows = PuzzleListTest.list(list.get());
        shadowOf(rows).populateItems();
        assertTrue(PuzzleListTest.texts(rows.getChildAt(1)).contains("Little Heart"));
    }

    @Test
    public void buttonZoomsInAndOutAndGesturesPanAndErase() throws Exception
    {
        open(new Intent().putExtra("puzznum", 73));
        View button = play.findViewById(R.id.pvButton);
        button.performClick();
        pump(10);
        assertEquals(PuzzleView.Mode.PLAY, board().getCurMode());

        float x = board().getTranslationX();
        // Starting on an empty cell pans instead of drawing; dragging from column 4 to column 1
        // moves the board left, so translationX drops.
        drag(1, 4, 1, 3, 1, 2, 1, 1);  // (1, 4) is an empty cell
        assertTrue(board().getTranslationX() < x);

        drag(0, 3, 1, 3);
        // The path is kept so that its length can be read after the taps below.
        PuzzlePath path = PuzzleActivity.getFragment().cellAt(0, 3).getGroup();
        assertEquals(2, path.getLength());
        float[] p = at(1, 3);
        // Two taps on (1, 3) with 100 ms of looper time between them take the path back to one
        // cell and play erasedpath.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p, down);
        touch(MotionEvent.ACTION_UP, p, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p, down);
        touch(MotionEvent.ACTION_UP, p, down);
        pump(3);
        assertEquals(1, path.getLength());
        SoundPool sounds = SoundTest.pool();
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.erasedpath));

        // The same button zooms back out to view mode.
        button.performClick();
        pump(10);
        assertEquals(PuzzleView.Mode.VIEW, board().getCurMode());
    }

    @Test
    public void pathRulesGrowShrinkRefuseAndComplete()
    {
        // These moves call tryMove on the fragment directly, with no touches.
        open(new Intent().putExtra("puzznum", 73));
        PuzzleFragment grid = PuzzleActivity.getFragment();
        PuzzlePath three = grid.cellAt(0, 3).getGroup();
        assertEquals(PuzzleFragment.MoveResult.DIDGROW, grid.tryMove(three, grid.cellAt(1, 3)));
        // A refused move leaves the path as it was: the length stays at 2.
        assertEquals(PuzzleFragment.MoveResult.COLORMISMATCH, grid.tryMove(three, grid.cellAt(2, 3)));
        assertEquals(2, three.getLength());

        open(new Intent().putExtra("puzznum", 1));
        grid = PuzzleActivity.getFragment();
        PuzzlePath six = grid.cellAt(0, 1).getGroup();
        // In puzzle 1 one grow and three refusals leave this path at 2 cells; (3, 3) is not next
        // to (1, 1), hence BADDIR.
        assertEquals(PuzzleFragment.MoveResult.CANNOTJOINTOCOMPLETE, grid.tryMove(six, grid.cellAt(0, 0)));
        assertEquals(PuzzleFragment.MoveResult.DIDGROW, grid.tryMove(six, grid.cellAt(1, 1)));
        assertEquals(PuzzleFragment.MoveResult.LENGTHMISMATCH, grid.tryMove(six, grid.cellAt(1, 2)));
        assertEquals(PuzzleFragment.MoveResult.BADDIR, grid.tryMove(six, grid.cellAt(3, 3)));
        assertEquals(2, six.getLength());

        three = grid.cellAt(3, 0).getGroup();
        grid.cellAt(3, 0).sideFlags = 0x02; // a wall above (3, 0)
        assertEquals(PuzzleFragment.MoveResult.BLOCKED, grid.tryMove(three, grid.cellAt(2, 0)));
        // With the side flags cleared the same move to (2, 0) grows.
        grid.cellAt(3, 0).sideFlags = 0;
        grid.tryMove(three, grid.cellAt(2, 0));
        // With (3, 0) and (2, 0) in the path, one more cell upward is refused, and moving back
        // onto (3, 0) shrinks it to that single cell.
        assertEquals(PuzzleFragment.MoveResult.PATHTOOLONG, grid.tryMove(three, grid.cellAt(1, 0)));
        assertEquals(PuzzleFragment.MoveResult.DIDSHRINK, grid.tryMove(three, grid.cellAt(3, 0)));
        assertEquals(1, three.getLength());
        assertEquals(PuzzleFragment.MoveResult.DIDGROW, grid.tryMove(three, grid.cellAt(4, 0)));
        assertEquals(PuzzleFragment.MoveResult.DIDGROW, grid.tryMove(three, grid.cellAt(4, 1)));
        // The path is complete at (3, 0), (4, 0), (4, 1), but the grid has other paths left, so it
        // is not finished.
        assertTrue(three.isComplete());
        assertFalse(grid.isFinished());
        // The bitmap is 8 × 12 but the cell rectangle is 8 × 8, so row 7 is inside the cell and
        // row 9 is below it.
        Bitmap thumb = Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888);
        grid.cellAt(3, 0).drawOverlay(new Canvas(thumb), new Rect(0, 0, 8, 8), Cell.CellState.THUMB);
        assertTrue(thumb.getPixel(4, 7) != 0);
        assertEquals(0, thumb.getPixel(4, 9)); // the connector down stays inside the cell

        // Reversing swaps head and tail; the middle cell stays at index 1.
        three.reverse();
        assertTrue(three.isHead(grid.cellAt(4, 1)) && three.isTail(grid.cellAt(3, 0)));
        assertEquals(grid.cellAt(4, 0), three.cellList().get(1));
        // Trimming keeps one cell, and each cell dropped from the path loses its group.
        three.trimToSingle(grid);
        assertEquals(1, three.getLength());
        assertEquals(null, grid.cellAt(4, 0).getGroup());
    }

    @Test
    public void pixelsMapToTheCellUnderThemAndTheFrameToNone()
    {
        open(new Intent().putExtra("puzznum", 73));
        PuzzleFragment grid = PuzzleActivity.getFragment();
        // A cell's bounds include their left and top edges but not their right and bottom ones, so
        // (r.right, r.bottom) falls in the diagonal neighbour (4, 3).
        Rect r = grid.boundsOf(grid.cellAt(3, 2), new Rect());
        assertEquals(grid.cellAt(3, 2), grid.cellAtPoint(new PointF(r.left, r.top)));
        assertEquals(grid.cellAt(3, 2), grid.cellAtPoint(new PointF(r.right - 0.5f, r.bottom - 0.5f)));
        assertEquals(grid.cellAt(4, 3), grid.cellAtPoint(new PointF(r.right, r.bottom)));
        assertEquals(null, grid.cellAtPoint(new PointF(1, 1)));
        RectF all = grid.getGridBounds(new RectF());
        // The grid bounds reach past the last cell, so a point just inside their bottom-right
        // corner maps to no cell either, like (1, 1) in the frame.
        assertEquals(null, grid.cellAtPoint(new PointF(all.right - 1, all.bottom - 1)));
    }

    /** opens puzzle 1, zooms in and draws (3, 0) -> (2, 0), then goes back */
    void leaveAPathPartDrawn()
    {
        open(new Intent().putExtra("puzznum", 1));
        // A tap zooms in, one step is drawn, then back is pressed and the activity is run down to
        // destroy before the tests read the save.
        drag(2, 2);
        pump(10);
        drag(3, 0, 2, 0);
        play.onBackPressed();
        control.pause().stop().destroy();
    }

    @Test
    public void leavingAPuzzlePartDoneSavesItAndReopeningRestoresIt() throws IOException
    {
        leaveAPathPartDrawn();
        assertEquals(UserDataStore.PuzzleStatus.SAVED, UserDataStore.getPlayerState(1).getStatus());
        byte[] save = Files.readAllBytes(PuzzleActivity.saveFile(1).toPath());
        // The bytes are read as ISO-8859-1 so each byte is one char: the tag "PPS ", header
        // version 2 and version 6, as the header reader test expects.
        assertEquals("PPS \2\6", new String(save, 0, 6, StandardCharsets.ISO_8859_1));
        // The mode tag follows the 10 header bytes and 2 × 25 bytes for the 5 × 5 grid: it starts
        // at 10 + 50 = 60.
        assertEquals("PLAY\0", new String(save, 10 + 2 * 25, 5, StandardCharsets.ISO_8859_1));
        assertTrue(PuzzleActivity.thumbFile(1).exists());

        open(new Intent().putExtra("puzznum", 1));
        assertEquals(2, PuzzleActivity.getFragment().cellAt(3, 0).getGroup().getLength());
        // The restored path keeps both cells, but the board opens in view mode.
        assertEquals(PuzzleView.Mode.VIEW, board().getCurMode()); // a save file reopens in view mode
    }

    @Test
    public void aDamagedSaveIsRemovedAndThePuzzleStartsFresh() throws IOException
    {
        leaveAPathPartDrawn();
        File file = PuzzleActivity.saveFile(1);
        byte[] save = Files.readAllBytes(file.toPath());
        save[10] = 9; // a side that no direction has
        Files.write(file.toPath(), save);

        open(new Intent().putExtra("puzznum", 1));
        // The unreadable save is deleted, the status goes back to NEW and the path holds only its
        // first cell.
        assertFalse(file.exists());
        assertEquals(UserDataStore.PuzzleStatus.NEW, UserDataStore.getPlayerState(1).getStatus());
        assertEquals(1, PuzzleActivity.getFragment().cellAt(3, 0).getGroup().getLength());
        assertEquals(PuzzleView.Mode.VIEW, board().getCurMode());
    }

    /**
     * Builds bytes from ints so tests can mix chars and numbers; the cast keeps the low 8 bits,
     * and the helper returns null when open refuses the stream.
     */
    static DataFileReader read(boolean strict, int... bytes)
    {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) bytes[i];
        DataFileReader reader = new DataFileReader();
        return reader.open(new ByteArrayInputStream(b), strict) ? reader : null;
    }

    @Test
    public void headerReaderTakesEachHeaderVersionAndRefusesTheRest()
    {
        // Header version 2: "PPS ", versions 2 and 6, four more bytes 0 0 0 1, then data, so
        // byteAt(0) is the first byte after them.
        DataFileReader save = read(false, 'P', 'P', 'S', ' ', 2, 6, 0, 0, 0, 1, 'V');
        assertEquals(2, save.getHeaderVersion());
        assertEquals(6, save.getVersion());
        assertEquals('V', save.byteAt(0));
        // A "PPZ " header at version 1 has only two bytes, 0 1, before its data.
        DataFileReader puzzle = read(false, 'P', 'P', 'Z', ' ', 1, 1, 0, 1, 7);
        assertEquals(1, puzzle.getVersion());
        assertEquals(7, puzzle.byteAt(0));
        // A strict read of an older layout: 5 follows the tag directly and reads as the version
        // with header version 0, and the data starts after twelve more bytes.
        DataFileReader legacy = read(true, 'P', 'P', 'S', ' ', 5, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 'V');
        assertEquals(0, legacy.getHeaderVersion());
        assertEquals(5, legacy.getVersion());
        assertEquals('V', legacy.byteAt(0));
        // Header version 3 is refused, and so is a 2 in place of the last 1 of the four bytes.
        assertEquals(null, read(false, 'P', 'P', 'S', ' ', 3, 6, 0, 0, 0, 1, 'V'));
        assertEquals(null, read(false, 'P', 'P', 'S', ' ', 2, 6, 0, 0, 0, 2, 'V'));
    }

    /** clicks the button with this text in the dialog shown last */
    static void click(String text)
    {
        // The content's first child is MessageDialog's vertical root, and its child 1 is the row
        // of buttons below the message.
        ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        buttons = (ViewGroup) ((ViewGroup) buttons.getChildAt(0)).getChildAt(1);
        // Every button whose text matches is clicked; no match clicks nothing.
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(text))
                buttons.getChildAt(i).performClick();
    }

    @Test
    public void restartClearsThePuzzleOnlyWhenConfirmed() throws Exception
    {
        leaveAPathPartDrawn();
        open(new Intent().putExtra("puzznum", 1));
        PuzzlePath three = PuzzleActivity.getFragment().cellAt(3, 0).getGroup();
        play.findViewById(R.id.restartButton).performClick();
        assertTrue(dialogText().contains("RESET PUZZLE"));
        // Cancel keeps both the two-cell path and the save file.
        click("Cancel");
        assertEquals(2, three.getLength());
        assertTrue(PuzzleActivity.saveFile(1).exists());

        SoundPool sounds = SoundTest.pool();
        // Earlier plays are cleared, so gameloaded must come from the confirmed restart.
        shadowOf(sounds).clearPlayed();
        play.findViewById(R.id.restartButton).performClick();
        click("RESTART");
        pump(3);
        // RESTART shrinks the path to one cell, deletes the save, sets NEW and goes back to view
        // mode.
        assertEquals(1, PuzzleActivity.getFragment().cellAt(3, 0).getGroup().getLength());
        assertFalse(PuzzleActivity.saveFile(1).exists());
        assertEquals(UserDataStore.PuzzleStatus.NEW, UserDataStore.getPlayerState(1).getStatus());
        assertEquals(PuzzleView.Mode.VIEW, board().getCurMode());
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.gameloaded));
    }

    @Test
    public void aSolvedPuzzleOffersRestartOnItsQuoteScreen()
    {
        // A Play is set up before the status is marked, and the Play under test is opened only
        // afterwards.
        Robolectric.buildActivity(Play.class).setup();
        PuzzleListTest.mark(2, UserDataStore.PuzzleStatus.SOLVED);
        open(new Intent().putExtra("puzznum", 2));
        // A puzzle marked SOLVED opens straight in the win sequence, with the restart button
        // shown.
        assertEquals(PuzzleView.Mode.ENDWINSEQ, board().getCurMode());
        assertEquals(View.VISIBLE, play.findViewById(R.id.restartButton).getVisibility());
        play.findViewById(R.id.restartButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void flashlightAppearsWhenFewCellsRemainAndFlashesTheEmptyCells()
    {
        open(new Intent().putExtra("puzznum", 1));
        View flashlight = play.findViewById(R.id.flashlightButton);
        // At first the flashlight is hidden; after one path is drawn and the board zooms out it
        // shows, together with its tip.
        assertEquals(View.INVISIBLE, flashlight.getVisibility());
        drag(2, 2);
        pump(10);
        drag(3, 0, 4, 0, 4, 1);
        play.findViewById(R.id.pvButton).performClick();
        pump(10);
        assertEquals(View.VISIBLE, flashlight.getVisibility());
        assertTrue(dialogText().contains("Need help finding empty cells?"));
        click("OK");
        // OK on the tip counts it once.
        assertEquals(1, UserDataStore.getCount(HelpDialogManager.DialogType.HOWTOFLASH));

        flashlight.performClick();
        Cell empty = PuzzleActivity.getFragment().cellAt(2, 2);
        // The empty cell's state is taken at the first click and again six steps later: both are
        // above 0 and differ, so the cell changes while FLASH lasts.
        int first = empty.state;
        pump(6);
        assertEquals(PuzzleView.Mode.FLASH, board().getCurMode());
        assertTrue(first > 0 && empty.state > 0 && empty.state != first);
        // A second click ends FLASH, returns to view mode and sets the cell's state back to 0.
        flashlight.performClick();
        pump(3);
        assertEquals(PuzzleView.Mode.VIEW, board().getCurMode());
        assertEquals(0, empty.state);

        // A third click starts flashing again, then a tap zooms into play mode, and the cell's
        // state is 0 there.
        flashlight.performClick();
        pump(2);
        drag(2, 2);
        pump(10);
        assertEquals(PuzzleView.Mode.PLAY, board().getCurMode());
        assertEquals(0, empty.state);
    }

    static String dialogText()
    {
        // Returns "" when no dialog is showing, so contains() checks fail instead of throwing.
        return ShadowDialog.getLatestDialog().isShowing() ? PuzzleListTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()) : "";
    }

    @Test
    public void tipsShowUntilOkAndReturnAfterTheScreenIsRecreated()
    {
        Robolectric.buildActivity(Play.class).setup();
        UserDataStore.setCount(HelpDialogManager.DialogType.HOWTOPLAY, 0); // a new install starts with it seen
        open(new Intent().putExtra("puzznum", 84));
        // A tap zooms in, and the how-to-play tip shows because its count was set to 0.
        drag(1, 1);
        pump(10);
        assertTrue(dialogText().contains("Draw paths between pairs"));
        // Help starts the Help screen and also counts the tip as seen.
        click("Help");
        assertEquals(Help.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, UserDataStore.getCount(HelpDialogManager.DialogType.HOWTOPLAY));

        // 7 from (0, 0) to the 7 of a close colour at (1, 1)
        drag(0, 0, 0, 1, 0, 2, 0, 3, 1, 3, 1, 2, 1, 1);
        // Moving onto (1, 1) is refused with the mismatch tip, so the path keeps six cells.
        assertTrue(dialogText().contains("Those colors don't match."));
        assertEquals(6, PuzzleActivity.getFragment().cellAt(0, 0).getGroup().getLength());
        // Recreating replaces the activity, so play and root are read again; the mismatch tip
        // shows once more since OK was not pressed.
        play = control.recreate().get();
        root = play.getWindow().getDecorView();
        pump(10);
        assertTrue(dialogText().contains("Those colors don't match."));
        // The recreated dialog is wider than half the window.
        assertTrue(ShadowDialog.getLatestDialog().getWindow().getDecorView().getWidth() > root.getWidth() / 2);
        click("OK");
        // OK on the mismatch tip sets its USEBRIGHTRINGS count to 1.
        assertEquals(1, UserDataStore.getCount(HelpDialogManager.DialogType.USEBRIGHTRINGS));
    }
}
