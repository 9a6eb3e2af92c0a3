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

import com.valrino.PathPixLove.Play;
import com.valrino.PathPixLove.R;
import com.valrino.PathPixLove.Select;
import com.valrino.PixLib.SoundPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest
{
    Play play;
    View root;
    Bitmap bitmap;

    void open(Intent start)
    {
        play = Robolectric.buildActivity(Play.class, start).setup().get();
        root = play.getWindow().getDecorView();
        bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        pump(10);
    }

    void pump(int n)
    {
        for (int k = 0; k < n; k++)
        {
            root.draw(new Canvas(bitmap));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    PuzzleView board() { return (PuzzleView) ((ViewGroup) play.findViewById(R.id.PVHolder)).getChildAt(0); }

    /** window position of the centre of cell (r, c) */
    float[] at(int r, int c)
    {
        PuzzleFragment grid = PuzzleActivity.applyVolumes();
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
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
        root.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** presses the first cell and drags through the others: {r0, c0, r1, c1, ...} */
    void drag(int... cells)
    {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, at(cells[0], cells[1]), down);
        for (int i = 2; i < cells.length; i += 2)
            touch(MotionEvent.ACTION_MOVE, at(cells[i], cells[i + 1]), down);
        touch(MotionEvent.ACTION_UP, at(cells[cells.length - 2], cells[cells.length - 1]), down);
        pump(3);
    }

    static String texts(View v)
    {
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void solvingAPuzzleWithTouchesMarksItSolvedInTheList()
    {
        ActivityController<Select> list = Robolectric.buildActivity(Select.class, new Intent().putExtra("puzznum", 1)).setup();
        ListView rows = ReflectionHelpers.getField(list.get(), "listView");
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent start = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(1, start.getIntExtra("puzznum", 0));
        list.pause().stop();

        open(start);
        assertEquals("#1", ((TextView) play.findViewById(R.id.playTitle)).getText().toString());
        assertEquals(PuzzleView.Mode.VIEW, board().getCurMode());
        drag(2, 2);  // the first tap zooms into play mode
        pump(10);
        assertEquals(PuzzleView.Mode.PLAY, board().getCurMode());
        drag(3, 0, 4, 0, 4, 1);
        drag(3, 4, 4, 4, 4, 3);
        drag(0, 1, 1, 1, 1, 0, 2, 0, 2, 1, 3, 1);
        drag(0, 3, 1, 3, 1, 4, 2, 4, 2, 3, 3, 3);
        SoundPool sounds = ReflectionHelpers.getField(SoundPlayer.getInstance(), "pool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.completedpath));
        drag(1, 2, 2, 2, 3, 2, 4, 2);
        pump(60);
        assertEquals(PuzzleView.Mode.ENDWINSEQ, board().getCurMode());
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.win_tinkle));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.gong));
        assertTrue(texts(root).contains("Little Heart"));
        assertEquals(UserDataStore.PuzzleStatus.SOLVED, UserDataStore.getPlayerState(1).getStatus());
        assertTrue(PuzzleActivity.currentPicFile(1).exists());
        assertFalse(PuzzleActivity.saveFile(1).exists());

        touch(MotionEvent.ACTION_DOWN, at(2, 2), SystemClock.uptimeMillis());
        assertTrue(play.isFinishing());
        Intent result = shadowOf(play).getResultIntent();
        assertTrue(result.getBooleanExtra("didWin", false));
        shadowOf(list.get()).receiveResult(start, shadowOf(play).getResultCode(), result);
        list.restart().resume();
        rows = ReflectionHelpers.getField(list.get(), "listView");
        shadowOf(rows).populateItems();
        assertTrue(texts(rows.getChildAt(1)).contains("Little Heart"));
    }

    @Test
    public void buttonZoomsInAndOutAndGesturesPanAndErase()
    {
        open(new Intent().putExtra("puzznum", 73));
        View button = play.findViewById(R.id.pvButton);
        button.performClick();
        pump(10);
        assertEquals(PuzzleView.Mode.PLAY, board().getCurMode());

        float x = board().getTranslationX();
        drag(1, 4, 1, 3, 1, 2, 1, 1);  // (1, 4) is an empty cell
        assertTrue(board().getTranslationX() < x);

        drag(0, 3, 1, 3);
        PuzzlePath path = PuzzleActivity.applyVolumes().cellAt(0, 3).getGroup();
        assertEquals(2, path.getLength());
        float[] p = at(1, 3);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p, down);
        touch(MotionEvent.ACTION_UP, p, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p, down);
        touch(MotionEvent.ACTION_UP, p, down);
        pump(3);
        assertEquals(1, path.getLength());
        SoundPool sounds = ReflectionHelpers.getField(SoundPlayer.getInstance(), "pool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.erasedpath));

        button.performClick();
        pump(10);
        assertEquals(PuzzleView.Mode.VIEW, board().getCurMode());
    }

    @Test
    public void pathRulesGrowShrinkRefuseAndComplete()
    {
        open(new Intent().putExtra("puzznum", 73));
        PuzzleFragment grid = PuzzleActivity.applyVolumes();
        PuzzlePath three = grid.cellAt(0, 3).getGroup();
        assertEquals(PuzzleFragment.MoveResult.DIDGROW, grid.tryMove(three, grid.cellAt(1, 3)));
        assertEquals(PuzzleFragment.MoveResult.COLORMISMATCH, grid.tryMove(three, grid.cellAt(2, 3)));
        assertEquals(2, three.getLength());

        open(new Intent().putExtra("puzznum", 1));
        grid = PuzzleActivity.applyVolumes();
        PuzzlePath six = grid.cellAt(0, 1).getGroup();
        assertEquals(PuzzleFragment.MoveResult.CANNOTJOINTOCOMPLETE, grid.tryMove(six, grid.cellAt(0, 0)));
        assertEquals(PuzzleFragment.MoveResult.DIDGROW, grid.tryMove(six, grid.cellAt(1, 1)));
        assertEquals(PuzzleFragment.MoveResult.LENGTHMISMATCH, grid.tryMove(six, grid.cellAt(1, 2)));
        assertEquals(PuzzleFragment.MoveResult.BADDIR, grid.tryMove(six, grid.cellAt(3, 3)));
        assertEquals(2, six.getLength());

        three = grid.cellAt(3, 0).getGroup();
        grid.tryMove(three, grid.cellAt(2, 0));
        assertEquals(PuzzleFragment.MoveResult.PATHTOOLONG, grid.tryMove(three, grid.cellAt(1, 0)));
        assertEquals(PuzzleFragment.MoveResult.DIDSHRINK, grid.tryMove(three, grid.cellAt(3, 0)));
        assertEquals(1, three.getLength());
        assertEquals(PuzzleFragment.MoveResult.DIDGROW, grid.tryMove(three, grid.cellAt(4, 0)));
        assertEquals(PuzzleFragment.MoveResult.DIDGROW, grid.tryMove(three, grid.cellAt(4, 1)));
        assertTrue(three.isComplete());
        assertFalse(grid.isFinished());

        three.reverse();
        assertTrue(three.isHead(grid.cellAt(4, 1)) && three.isTail(grid.cellAt(3, 0)));
        assertEquals(grid.cellAt(4, 0), three.cellList().get(1));
        three.trimToSingle(grid);
        assertEquals(1, three.getLength());
        assertEquals(null, grid.cellAt(4, 0).getGroup());
    }

    @Test
    public void pixelsMapToTheCellUnderThemAndTheFrameToNone()
    {
        open(new Intent().putExtra("puzznum", 73));
        PuzzleFragment grid = PuzzleActivity.applyVolumes();
        Rect r = grid.boundsOf(grid.cellAt(3, 2), new Rect());
        assertEquals(grid.cellAt(3, 2), grid.cellAtPoint(new PointF(r.left, r.top)));
        assertEquals(grid.cellAt(3, 2), grid.cellAtPoint(new PointF(r.right - 0.5f, r.bottom - 0.5f)));
        assertEquals(grid.cellAt(4, 3), grid.cellAtPoint(new PointF(r.right, r.bottom)));
        assertEquals(null, grid.cellAtPoint(new PointF(1, 1)));
        RectF all = grid.getGridBounds(new RectF());
        assertEquals(null, grid.cellAtPoint(new PointF(all.right - 1, all.bottom - 1)));
    }
}
