/*
 * Drives a puzzle board through a mode state machine kept in mode and mirrored into ViewState by
 * setCurMode. The view starts in START until its first onDraw calls initView, then moves between
 * VIEW (whole board fitted), FLASH (incomplete cells cycled on a handler timer), PLAY with the
 * MOVE, FLING and DRAW touch sub-states, and the win chain from COMPLETION to ENDWINSEQ. setMode
 * is the central switch that sets each mode's background, buttons, tile grid and animation. The
 * shared animator listener and winTask then advance to the following mode. Zoom and pan are
 * applied as this view's own scale and translation with pivot 0, clamped by zoomRange and the pan
 * ranges, and stored in ViewState so that restore and resume can rebuild them. endGame sets
 * THEEND, after which setMode ignores every request.
 */
package com.valrino.PathPixLib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.valrino.kplib.AdjTextView;
import com.valrino.PixLib.ColorUtil;
import com.valrino.PixLib.ScreenInfo;
import com.valrino.PixLib.FloatRange;
import com.valrino.PixLib.GameLayout;
import com.valrino.PixLib.MathUtil;
import com.valrino.PixLib.ScaleMatrix;
import com.valrino.PixLib.SoundPlayer;
import com.valrino.PathPixLib.BaseGameActivity.SoundEffect;
import com.valrino.PathPixLib.Cell.CellState;
import com.valrino.PathPixLib.HelpDialogManager.DialogType;
import com.valrino.PathPixLib.PuzzleActivity.ButtonState;
import com.valrino.PathPixLib.PuzzleFragment.MoveResult;
import com.valrino.PathPixLib.UserDataStore.PlayerState;
import com.valrino.PathPixLib.UserDataStore.PuzzleStatus;
import com.valrino.PathPixLib.grid.TileCache;
import com.valrino.PathPixLib.grid.TileGrid;
import com.valrino.PathPixLib.grid.TileSet;
import com.valrino.logging.Log2;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Stack;

/*
 * Board view of a puzzle: switches between view, play and win sequence modes,
 * and handles pan, zoom and path drawing gestures.
 */
public final class PuzzleView 
	extends GameLayout
{
	/**
	 * Modes of the board; ANIMTO* entries are transitions that the animator listener finishes by
	 * switching to their target mode.
	 */
	enum Mode
	{
		START,
		VIEW,
		FLASH,
		PLAY,
		MOVE,
		FLING,
		DRAW,
		ANIMTOPLAY,
		ANIMTOVIEW,
		// win mode sequence
		COMPLETION,
		ANIMTOPUZZ,
		SHOWPUZZ,
		SHOWPIC,
		ANIMTOQUOTE,
		SHOWQUOTE,
		ENDWINSEQ,
		THEEND;
		
		/**
		 * Linear search by enum name; a value that matches no constant, including null, returns
		 * defValue.
		 */
		static Mode parse(String value, Mode defValue)
		{
			Mode result = defValue;
			for (Mode test : Mode.values())
			{
				if (test.name().equals(value))
				{
					result = test;
					break;
				}
			}
			return result;
		}
	}
	
	/**
	 * EnumSet.range is inclusive, so this covers COMPLETION through ENDWINSEQ, SHOWQUOTE included
	 * and THEEND excluded; restore and resume send any of these straight to the quote screen.
	 */
	private static final EnumSet<Mode> END_MODES = EnumSet.range(Mode.COMPLETION, Mode.ENDWINSEQ); 
	
	/* general state */
	private Mode mode = Mode.START;
	/**
	 * Set when the COMPLETION mode starts, cleared by resetGame, and carried across recreation
	 * through the "didWin" bundle key.
	 */
	private boolean didWin;
	/**
	 * Set in ANIMTOPUZZ; ANIMTOQUOTE plays its zoom sound only while set, and SHOWQUOTE plays the
	 * gong once and clears it.
	 */
	private boolean playingWinSounds;
	// set when the puzzle was already solved on entry, shows the footer on the quote screen
	private boolean startingSolved;
	
	/* position state */
	private final ViewState state;
	private final Rect boundsRect;		// containing area, always 0 origin
	private final RectF viewRect;		// view area, always 0 origin
	private final Rect gridRect;		// grid area
	private final RectF contentRect;	// grid area used when fitting into viewRect
	// panXRange and panYRange are bounds for translation of the grid inside boundsRect
	private final FloatRange panXRange;
	private final FloatRange panYRange;
	/**
	 * Per-geometry dp-style ranges from updateLayoutMetrics; multiplying by scaleBase turns them
	 * into view scales.
	 */
	private final FloatRange minZoomRange;
	/**
	 * maxZoomRange.min also sizes the tile pool in the constructor and sets the isZoomed
	 * threshold.
	 */
	private final FloatRange maxZoomRange;
	// scaleRange is used to estimate minScale
	private final FloatRange scaleRange;
	// zoomRange is set from maxZoomRange once the grid size is known
	private final FloatRange zoomRange;
	/**
	 * Padding around the board in view mode: 15 dp on phones and 25 dp on tablets for both
	 * geometries.
	 */
	private int insetPx;
	/**
	 * density / cell size, so scaleBase * N gives a view scale at which one cell is N dp wide;
	 * with density 2 and 40 px cells, scaleBase is 0.05 and maxZoomRange 32..72 gives zoomRange
	 * 1.6..3.6, which is 64..144 px per cell.
	 */
	private float scaleBase;
	/**
	 * Lower bound for the fit scale in computeFitMatrix, computed in updateSizes.
	 */
	private float minScale;
	
	/* flash mode fields */
	private final List<Cell> flashCells = new ArrayList<Cell>();
	/**
	 * Step state returned by cycleColor and fed back on the next step; passing 0 in finishFlash
	 * restores the real colours.
	 */
	private int flashCount = 0;
	/**
	 * Milliseconds between flash steps.
	 */
	private final int flashDelay = 500;
	
	/* first use and help popups */
	private int popupWait = 0;
	/**
	 * Filled by setupPopups in the order WHITESPACE, HOWTOSCROLL, HOWTOPLAY, so HOWTOPLAY pops
	 * first.
	 */
	private final Stack<DialogType> popupStack = new Stack<DialogType>();
	/**
	 * Shown once by updateButtons when the flash button first becomes available, then nulled.
	 */
	private DialogType flashPopup = null;
	/**
	 * Shown once by handleDrawTouch on a low-contrast colour mismatch, then nulled.
	 */
	private DialogType ringPopup = null;
	
	// cell where the last move of the dragged path was refused
	private Cell hoverCell = null;
	/**
	 * Captured by onFling and consumed by setMode(FLING) to start the scroller.
	 */
	private final PointF flingVelocity = new PointF();
	/**
	 * the fling scroller, created in setupFlinger()
	 */
	private Scroller scroller = null;
	/** 
	 * lastTouch used as move gesture internal state
	 */
	private final PointF lastTouch = new PointF();
	/**
	 * Handshake: handleDoubleTap sets it inside the gesture detector callback, and onTouchEvent
	 * clears it, resumes play and cancels the rest of that touch.
	 */
	private boolean doubleTapTrimmed = false;
	/**
	 * INVALID_POINTER_ID disables scaling and panning until the next ACTION_DOWN; the VIEW and
	 * FLASH taps set it so their gesture cannot pan or zoom.
	 */
	private int activePointer = MotionEvent.INVALID_POINTER_ID;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private final ScreenInfo device;
	/**
	 * Largest count of incomplete cells for which the flash button is offered; see the constructor
	 * for the worked value.
	 */
	private final int flashLimit;
	// reference to puzzle path while dragging
	private PuzzlePath pathTarget;
	/**
	 * Created on first use by ensureHandler, so removePendingCallbacks does nothing until
	 * something was posted.
	 */
	private Handler handler = null;
	/**
	 * The single ValueAnimator in use; startAnimator cancels the previous one before replacing it.
	 */
	private ValueAnimator animator;
	
	// ---------------- animation support methods & listeners ----------------
	private final AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter()
	{
		@Override
		public void onAnimationEnd(Animator animation)
		{
			// Ignored when the activity is not interactive, which endGame ensures through
			// setTouchable(false).
			if (isActive())
			{
				switch (mode)
				{
				case ANIMTOQUOTE:
					setMode(Mode.SHOWQUOTE);
					break;
				case ANIMTOVIEW:
					setMode(Mode.VIEW);
					break;
				case ANIMTOPLAY:
					// Ends the zoom into play at exactly the matrix that setMode(ANIMTOPLAY) saved
					// as its animation target.
					enterPlayMode(getSavedMatrix(new ScaleMatrix()), false);
					break;
				case ANIMTOPUZZ:
					setMode(Mode.SHOWPUZZ);
					break;
				case FLING:
					// The fling clock ran out, so the scroller is stopped and control returns to
					// PLAY.
					scroller.forceFinished(true);
					resumePlay(null);
					break;
				default:
					break;
				}
			}
		}

		// Cancel differs from end: it also stops win sounds when the win sequence is cut short.
		@Override
		public void onAnimationCancel(Animator animation)
		{
			if (isActive())
			{
				switch (mode)
				{
				case SHOWPIC:
					// Falls through into ANIMTOQUOTE so that an interrupted picture step becomes
					// fully visible and jumps to the quote screen.
					frozenView.setAlpha(1); // no break
				case ANIMTOQUOTE:
					getSoundPlayer().stopAll();
					setMode(Mode.SHOWQUOTE);
					break;
				case ANIMTOVIEW:
					setMode(Mode.VIEW);
					break;
				case ANIMTOPLAY:
					enterPlayMode(getSavedMatrix(new ScaleMatrix()), false);
					break;
				case ANIMTOPUZZ:
					getSoundPlayer().stopAll();
					setMode(Mode.SHOWPUZZ);
					break;
				case FLING:
					scroller.forceFinished(true);
					resumePlay(null);
					break;
				default:
					break;
				}
			}
		}
		
	};
	
	/**
	 * Cancels any previous animator first, so only one ValueAnimator drives the view and each one
	 * reports to the shared listener.
	 */
	private ValueAnimator startAnimator(ValueAnimator value)
	{
		cancelAnimator();
		animator = value;
		animator.addListener(animatorListener);
		return animator;
	}
	
	/**
	 * @param matrix if its scale is zero, the fit scale is set on it
	 */
	private ScaleMatrix computeFitMatrix(PointF touch, ScaleMatrix matrix)
	{
		ScaleMatrix result = new ScaleMatrix(1.0f);
		if (PuzzleActivity.getFragment() != null)
		{
			// A touch outside the content falls back to the content's top-left corner.
			if (touch == null || !isInContent(touch))
				touch = new PointF(contentRect.left, contentRect.top);
			if (matrix == null)
				matrix = new ScaleMatrix(0.0f); // zero scale means use the fit scale
			float scale = matrix.getScale();
			if (scale == 0)
			{
				ScaleMatrix fit = ScaleMatrix.fit(contentRect, viewRect);
				scale = Math.max(fit.getScale(), minScale);
				matrix.setScale(scale);
				// Reads back the scale as ScaleMatrix stored it, rather than the value that was
				// passed in.
				scale = matrix.getScale();
			}
			result.setScale(zoomRange.clamp(scale));
			setTranslationRanges(result.getScale());
			PointF p = GraphicsPool.obtainPoint();
			result.transformPoint(p, touch);
			PointF translate = new PointF(viewRect.centerX() - p.x, viewRect.centerY() - p.y);
			GraphicsPool.releasePoint(p);
			result.postTranslate(panXRange.clamp(translate.x), panYRange.clamp(translate.y));
		}
		return result;
	}
	
	/**
	 * Fills matrix from the zoom stored in ViewState and returns it.
	 */
	private ScaleMatrix getSavedMatrix(ScaleMatrix matrix)
	{
		return state.getZoom(matrix);
	}
	
	/**
	 * Clamping keeps the board within the limits last set by setTranslationRanges.
	 */
	private void setPanOffset(float x, float y)
	{
		setTranslationX(panXRange.clamp(x));
		setTranslationY(panYRange.clamp(y));
	}
	
	// ---------------- scale and drag support methods & listeners ----------------

	/**
	 * extends or shrinks the dragged path toward the cell under the touch point
	 */
	private void handleDrawTouch(PuzzleFragment base, 
			PuzzlePath path, PointF pt)
	{
		// pt is in board coordinates: the view's own scale and translation are already undone in
		// the coordinates that onTouchEvent passes in.
		Cell cell = base.cellAtPoint(pt);
		if (cell != null)
		{
			// Returning to the tail clears the refused cell so that it can be tried again.
			if (path.isTail(cell))
			{
				if (hoverCell != null)
					hoverCell = null;
			}
			else if (cell != hoverCell)
			{
				hoverCell = null;
				// The PLAY tile grid is required here; without it the code falls through to
				// endGame below.
				TileGrid tg = TileCache.getInstance().showMode(TileCache.Mode.PLAY);
				if (tg != null)
				{
					MoveResult move = base.tryMove(path, cell);
					// tryMove is repeated while it keeps growing or shrinking the path, so a
					// single touch several cells away steps the path cell by cell toward it,
					// refreshing tiles after each step.
					while (true)
					{
						if (move == MoveResult.DIDGROW)
						{
							// A finished path either starts the win sequence or returns to PLAY;
							// both leave DRAW, which stops onTouchEvent from feeding more history
							// points.
							if (path.isComplete())
							{
								getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEffect.COMPLETEDPATH);
								path.setState(CellState.COMPLETE);
								tg.refreshTilesIfNeeded(false);
								if (base.isFinished())
									setMode(Mode.COMPLETION);
								else
									resumePlay(null);
								return;
							}
							else
							{
								path.setState(CellState.HIGHLIGHTED);
								tg.refreshTilesIfNeeded(false);
							}
						}
						else if (move == MoveResult.DIDSHRINK)
						{
							path.setState(CellState.HIGHLIGHTED);
							tg.refreshTilesIfNeeded(false);
						}
						else if (move == MoveResult.ATTOUCH) // leaves state unchanged
							return;
						else
						{
							// Any other result marks the cell as refused until the finger reaches
							// another cell or returns to the tail.
							hoverCell = cell;
							// The ring hint is considered only for a colour mismatch, only while
							// its popup has not been shown, and only when rings are not BRIGHT.
							if (move == MoveResult.COLORMISMATCH && ringPopup != null && Cell.getFadeMode() != UserDataStore.RingType.BRIGHT)
							{
								// hinter is the tail's neighbour on the side that links it toward
								// the touched cell.
								GridDirection dir = path.getTail().linkedSide(cell);
								Cell hinter = path.getTail().neighbourAt(dir);
								if (hinter != null)
								{
									boolean lowContrast;
									// A distance under 64 between the base colours counts as low
									// contrast; in MUTED mode the muted colours must also be under
									// 64 apart.
									lowContrast = ColorUtil.distance(Cell.baseColorAt(path.getHeadColor()),
											Cell.baseColorAt(hinter.getGroupColor())) < 64;
									if (lowContrast && Cell.getFadeMode() == UserDataStore.RingType.MUTED)
									{
										lowContrast = ColorUtil.distance(Cell.mutedColorAt(path.getHeadColor()),
												Cell.mutedColorAt(hinter.getGroupColor())) < 64;
									}
									if (lowContrast)
									{
										// show the ring popup and cancel the move
										PuzzleActivity act = PuzzleActivity.getActiveInstance(); 
										if (act != null)
										{
											// The popup is shown once, the path drops back to THIN
											// and the drag ends by returning to PLAY.
											act.showInfoDialog(ringPopup);
											ringPopup = null;
											path.setState(CellState.THIN);
											tg.refreshTilesIfNeeded(false);
											resumePlay(null);
										}
										return;
									}
								}
							}
							return;
						}
						move = base.tryMove(path, cell);
					}
				}
				endGame();
			}
		}
	}
	
	/**
	 * sizes the tile pool for the view set plus the play tiles that cover the screen
	 */
    private void updateTileCount(PuzzleActivity act, int cellPx, PuzzleFragment base)
    {
    	TileCache.getInstance().flushPool();
       	TileSet ts0 = TileCache.getInstance().getTileSet(TileCache.Mode.VIEW);
       	TileSet ts1 = TileCache.getInstance().getTileSet(TileCache.Mode.PLAY);
       	
       	int resultSlots = ts0.countTiles();
       	float headRoom = base.poolHeadroom(act); 
       	
       	int poolSlots = 0;
       	if (ts1 != ts0)
       	{
           	Rect canvas = new Rect();
           	// The screen size grown by two cells, minus the toolbar height, is the area the PLAY
           	// tiles must cover.
           	int w = act.display.getWidth() + cellPx * 2;
           	int bottom = act.getConfig().getSettings().toolbarHeight;
           	int h = act.display.getHeight() - bottom + cellPx * 2;
           	canvas.set(0, 0, w, h);
           	Rect area = ts1.getArea(new Rect());
           	int tileWide = area.width();
           	int tileHigh = area.height();
           	int tileEdge = base.getCellSize();
           	// The PLAY tile size is rescaled from the grid's cell size to cellPx, the cell size at
           	// the smallest play zoom.
           	Rect tiles = new Rect(0, 0, Math.round((tileWide * cellPx) / (float)(tileEdge)), Math.round((tileHigh * cellPx) / (float)(tileEdge)));
           	tiles.offset(1, 1);
           	CellRange range = new CellRange().setFromRects(canvas, tiles);
           	poolSlots = range.getCellCount();
        }
       	
       	resultSlots = Math.max(
       			MathUtil.ceil(poolSlots * headRoom) + resultSlots,
       			poolSlots);
      	TileCache.getInstance().setPoolSize(resultSlots);
  	}

	/**
	 * Reads ViewState from the data stream first, then chooses the starting mode from the player's
	 * stored status. SOLVED goes to the quote screen and NEW to view mode. SAVED lets bundle state
	 * override the stream unless the activity is fresh or the bundle mode is null or START. Other
	 * statuses keep the mode read from the stream.
	 */
	private void restoreState(PuzzleActivity act, Bundle savedPathPixState,
			DataFileReader stream)
	{
		state.copyFrom(ViewState.fromStream(stream));
       	PlayerState ps = UserDataStore.getPlayerState(act.getPuzzleNumber());
       	switch (ps.getStatus()) {
		case SOLVED:
		{
			// an already solved puzzle shows its quote screen
			boolean both = act.isFresh();
			if (!both)
				both = savedPathPixState.getBoolean("startingWithSolvedPuzzle", true);
			startingSolved = both;
			state.setMode(Mode.SHOWQUOTE);
		}
			break;
		case NEW:
			state.setMode(Mode.VIEW);
			break;
	    case SAVED:
        {
        	ViewState resumed = null;
            if (!act.isFresh())
            	resumed = ViewState.fromBundle(savedPathPixState);
            if (resumed != null &&
            		(resumed.getMode() == null ||
            		resumed.getMode() == Mode.START))
            {
            	resumed = null;
            }
            if (resumed != null)
            	state.copyFrom(resumed);
            // START and end modes are reset; if the mode is still an end mode after the reset, the
            // quote screen is shown instead.
            if (state.getMode() == Mode.START ||
            		END_MODES.contains(state.getMode()))
            {
            	state.reset();
            }
            if (END_MODES.contains(state.getMode()))
            {
				boolean both = act.isFresh();
				if (!both)
					both = savedPathPixState.getBoolean("startingWithSolvedPuzzle", true);
				startingSolved = both;
				state.setMode(Mode.SHOWQUOTE);
            }
            else
	            switch (state.getMode())
	            {
	            case DRAW:
	            case FLING:
	            case MOVE:
	            case PLAY:
	            case ANIMTOPLAY:
	            	// Interrupted play states resume in PLAY unless state.isFromSave() is true, in
	            	// which case they start in VIEW.
	            	state.setMode(state.isFromSave() ? Mode.VIEW : Mode.PLAY);
	                break;
	            default:
		        	state.setMode(Mode.VIEW);
	                break;
	            }
            }
            break;
		default:
			break;
		}
	}
    
	// enter play mode for normal start, or after restore view
	private void enterPlayMode(ScaleMatrix resumeZoom, boolean forceVisible)
	{
		PuzzleActivity act = PuzzleActivity.getActiveInstance();
		if (act == null)
		{
			endGame();
			return;
		}
		// Captured before setCurMode overwrites mode, so the check below can tell whether a pan or
		// fling is being closed.
		Mode restoring = mode;
		setBackgroundColors(Color.BLACK, playBackground);
		setViewOnly(false);
		
		setCurMode(Mode.PLAY);
		// After MOVE or FLING the live transform is what the user panned to, so it is stored as
		// the saved zoom once resumeZoom, if any, has been applied.
		boolean doSave = restoring == Mode.MOVE 
				|| restoring == Mode.FLING;
		act.setRightButtonState(ButtonState.OFF);
		act.setLeftButtonState(ButtonState.NOBUTTON);
		act.views.bottomBar.setVisibility(View.GONE);
		if (resumeZoom != null)
			setMatrix(resumeZoom);
		if (doSave)
			setSavedMatrix(getMatrix());
		TileGrid tg = TileCache.getInstance().showMode(TileCache.Mode.PLAY);
		if (tg == null)
		{
			endGame();
			return;
		}
		ScaleMatrix hm = new ScaleMatrix(getMatrix());
		// Maps the view bounds back through the transform to find the visible board area, then
		// grows it by one cell on each side so tiles just off screen are prepared; the same
		// pattern recurs for scale, fling and pan.
		Rect area = hm.inverseTransformRect(new Rect(), boundsRect);
		PuzzleFragment base = PuzzleActivity.getFragment();
		if (base != null)
		{
			int size = base.getCellSize();
			area.inset(-size, -size);
		}
		tg.updateVisibleTiles(area, false);
		if (forceVisible)
		{
			tg.refreshTiles(true);
		}
		else
			tg.refreshTilesIfNeeded(false);
		// Popups are considered only when some are queued, and popupWait is decremented only then;
		// the post-decrement shows a popup when the counter has reached 0.
		if (!popupStack.isEmpty() && popupWait-- <= 0)
		{
			DialogType next;
			// HOWTOSCROLL is dropped, not re-queued, when the board cannot pan noticeably, and the
			// loop moves on to the next entry; a type outside the handled cases ends the loop
			// without showing anything.
			do
			{
				if (popupStack.isEmpty())
					return;
				next = popupStack.pop();
				switch (next)
				{
				case HOWTOSCROLL:
					if (isZoomed())
					{
						act.showInfoDialog(next);
						popupWait = 5;
					}
					else
						next = null;
					break;
				case WHITESPACE:
				case HOWTOPLAY:
					act.showInfoDialog(next);
					popupWait = 5;
					break;
				default:
					break;
				}
			}
			while (next == null);
		}
	}
	
	/**
	 * contentRect is in board coordinates, so pt must be as well.
	 */
	private boolean isInContent(PointF pt)
	{
		return contentRect.contains(pt.x, pt.y);
	}

	// clear scale detector state with a cancelled copy of the event
	private boolean cancelTouch(MotionEvent event)
	{
		MotionEvent cancelEvent = MotionEvent.obtain(event);
		cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
		boolean result = scaleDetector.onTouchEvent(cancelEvent);
		cancelEvent.recycle();
		return result;
	}
	
	/**
	 * Both post helpers create the handler on demand so that removePendingCallbacks can later drop
	 * every posted task.
	 */
	private boolean postOnHandler(Runnable r)
	{
		ensureHandler();
		return handler.post(r);
	}
	
	private boolean postDelayedOnHandler(Runnable r, long ms)
	{
		ensureHandler();
		return handler.postDelayed(r, ms);
	}
	
	// gesture support methods & listeners ----------------
	private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		/**
		 * Focus captured at gesture start; the zoom pivots on this point for the whole gesture,
		 * even if the fingers drift.
		 */
		private final PointF focus = new PointF();

		/**
		 * Ignored unless the view is interactive, started and tracking a pointer. Factors that are
		 * NaN or outside 0.1..10 are discarded. A factor within 0.1% of 1 returns false, so the
		 * detector keeps accumulating movement until the change is large enough to apply.
		 */
		@Override public boolean onScale(ScaleGestureDetector detector)
		{
			boolean result = true;
			if (isActive()
					&& getCurMode() != Mode.START
					&& activePointer != MotionEvent.INVALID_POINTER_ID)
			{
				float factor = detector.getScaleFactor();
				if (!Float.isNaN(factor) &&
						!(factor > 10) &&
						!(factor < 0.1f))
				{
					if (factor > 0.999 &&
							factor < 1.001)
					{
						result = false;
					}
					else
					{
						ScaleMatrix hm = new ScaleMatrix(getMatrix());
						PointF transXY = new PointF();
						float curScale = hm.decompose(transXY);
						// At a zoom limit the clamped target equals the current scale, and nothing
						// changes.
						float targetScale = zoomRange.clamp(factor * curScale);
						if (targetScale == curScale)
							result = false;
						else
						{
							saveCenter();
							// Keeps the focus fixed on screen: new translation = old + (old scale
							// - new scale) * focal point in board coordinates. With scale 2 to 3,
							// focal x 100 and translation -50, the screen x stays 150 because
							// 3*100 - 150 = 150.
							PointF focalXY = hm.inverseTransformPoint(new PointF(), focus);
							transXY.set((curScale - targetScale) * focalXY.x + transXY.x,
									(curScale - targetScale) * focalXY.y + transXY.y);
							hm.setScale(targetScale);
							hm.postTranslate(transXY.x, transXY.y);
							setMatrix(hm);
							// The pan ranges follow the new scale; this translation itself is not
							// clamped here.
							setTranslationRanges(targetScale);
							setSavedMatrix(hm);
							// trigger sufficient resolution
							Rect area = hm.inverseTransformRect(new Rect(), boundsRect);
							PuzzleFragment base = PuzzleActivity.getFragment();
							if (base != null) {
								int tileSize = base.getCellSize();
								area.inset(-tileSize, -tileSize);
							}
							TileGrid tg = TileCache.getInstance().showMode(TileCache.Mode.PLAY);
							if (tg == null)
							{
								endGame();
								result = false;
							}
							else
								tg.updateVisibleTiles(area, true);
						}
					}
				}
			}
			return result;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			boolean result = true;
			// No scaling without a tracked pointer, for example after a view-mode tap has started
			// ANIMTOPLAY.
			if (activePointer == MotionEvent.INVALID_POINTER_ID)
				result = false;
			else
			{
				focus.set(detector.getFocusX(), detector.getFocusY());
				result = super.onScaleBegin(detector);
			}
			return result;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			super.onScaleEnd(detector);
		}
	}
	
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent event)
		{
			// The detector receives events already mapped through the view transform in
			// onTouchEvent, so the inverse transform brings the tap back to board coordinates.
			saveCenter();
			PointF ptTap = GraphicsPool.obtainPoint();
			ptTap.set(event.getX(), event.getY());
			ScaleMatrix hm = new ScaleMatrix(getMatrix());
			PointF adj = GraphicsPool.obtainPoint();
			hm.inverseTransformPoint(adj, ptTap);
			boolean result = handleDoubleTap(adj);
			if (!result)
				result = super.onDoubleTap(event);
			GraphicsPool.releasePoint(adj);
			GraphicsPool.releasePoint(ptTap);
			return result;
		}

		/**
		 * A fling starts only from MOVE and only when the board can pan along at least one axis;
		 * the event is always reported as consumed.
		 */
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
		{
			if (isActive()
					&& PuzzleActivity.getFragment() != null
					&& getCurMode() != Mode.START)
			{
				if (event1 != null
						&& event2 != null
						&& getCurMode() == Mode.MOVE
						&& (0 != panXRange.span() || 0 != panYRange.span()))
				{
					flingVelocity.set(velocityX, velocityY);
					setMode(Mode.FLING);
				}
			}
			return true;
		}
	}
	
	/**
	 * Active only in PLAY; paths of a single cell are left alone and the tap falls back to the
	 * default handling.
	 */
	private boolean handleDoubleTap(PointF adj)
	{
		boolean result = false;
		// double tap on a path trims it to a single cell
		PuzzleFragment base = PuzzleActivity.getFragment();
		if (base != null && mode == Mode.PLAY)
		{
			Cell target = base.cellAtPoint(adj);
			if (target != null)
			{
				PuzzlePath path = target.getGroup();
				if (path != null && path.getLength() > 1)
				{
					path.trimToSingle(base);
					path.setState(CellState.THIN);
					getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEffect.ERASEDPATH);
					// onTouchEvent resumes play and cancels the gesture
					doubleTapTrimmed = true;
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Reads the board container size and derives minScale and zoomRange. scaleTest is the cell
	 * size in dp when the whole content fits the view; outside scaleRange it is replaced by
	 * scaleRange.max. For example, on a RECT phone (36..40) a fit of 20 dp per cell becomes 40,
	 * while a fit of 38 dp is kept, and minScale = scaleTest * scaleBase.
	 */
	private void updateSizes(PuzzleActivity act)
	{
		PuzzleFragment base = PuzzleActivity.getFragment();
		if (base == null)
			Log2.fatal("no Grid!");
		else
		{
			boundsRect.set(0, 0,
					act.views.boardContainer.getWidth(),
					act.views.boardContainer.getHeight());
			viewRect.set(boundsRect);

			// set bounds and range for zoom
			float maxScale = scaleRange.max;
			ScaleMatrix tmp = ScaleMatrix.fit(contentRect, viewRect);
			float scaleTest = device.pxToDp(base.getCellSize() * tmp.getScale());
			if (!scaleRange.contains(scaleTest))
				scaleTest = maxScale;
			minScale = scaleTest * scaleBase;
			float fmin = scaleBase * maxZoomRange.min;
			float fmax = scaleBase * maxZoomRange.max;
			zoomRange.set(fmin, fmax);
		}
	}
	
	private SoundPlayer getSoundPlayer()
	{
		return SoundPlayer.getInstance();
	}

	/**
	 * Stores the board point currently at the view centre; ANIMTOPLAY and initView recentre on it.
	 */
	private void saveCenter()
	{
		ScaleMatrix hm = new ScaleMatrix(getMatrix());
		PointF adj = GraphicsPool.obtainPoint();
		PointF scrCenter = GraphicsPool.obtainPoint();
		scrCenter.set(viewRect.centerX(), viewRect.centerY());
		hm.inverseTransformPoint(adj, scrCenter);
		setSavedCenter(adj);
		GraphicsPool.releasePoint(adj);
		GraphicsPool.releasePoint(scrCenter);
	}
	
	/**
	 * Interactivity is held on the activity's interactive flag, which setTouchable writes.
	 */
	private boolean isActive()
	{
		PuzzleActivity act = PuzzleActivity.getActiveInstance();
		return act != null && act.interactive;
	}
	
	/**
	 * true while the win sounds of the current win sequence are playing
	 */
	private boolean hasWinSounds()
	{
		return playingWinSounds;
	}

	/**
	 * True when either pan range spans more than a third of maxZoomRange.min; on a phone that
	 * limit is 32 / 3, about 10.7.
	 */
	private boolean isZoomed()
	{
		final float factor = 3;
		final float limit = maxZoomRange.min / factor;
		return panXRange.span() > limit || panYRange.span() > limit;
	}
	
	/**
	 * Fits the content into the bounds minus insetPx, then shrinks around the grid centre when the
	 * fit would make cells larger than min(minZoomRange.max, maxZoomRange.min) dp. On a phone that
	 * cap is min(68, 32) = 32 dp per cell.
	 */
	private ScaleMatrix computeViewMatrix()
	{
		RectF area = new RectF(boundsRect);
		area.inset(insetPx, insetPx);
		ScaleMatrix result;
		if (PuzzleActivity.getFragment() == null)
		{
			endGame();
			result = new ScaleMatrix();
		}
		else
		{
			result = ScaleMatrix.fit(contentRect, area);
			float factor = scaleBase * Math.min(minZoomRange.max, maxZoomRange.min);
			factor /= result.getScale();
			if (factor < 1)
			{
				result.preScale(factor, factor, gridRect.centerX(), gridRect.centerY());
			}
		}
		return result;
	}

	/**
	 * Fits the board into 60% of the bounds, the left part in landscape and the top part in
	 * portrait, inset by 5% on each side; showQuoteLabel fills the other 40%. A portrait 1080x1920
	 * area gives a target 1152 high, inset by 54 and 57.6 px.
	 */
	private ScaleMatrix computeEndMatrix()
	{
		ScaleMatrix result;
		PuzzleActivity act = PuzzleActivity.getActiveInstance();
		if (act == null)
			result = new ScaleMatrix(1.0f);
		else
		{
			boolean usesTall = device.isLandscape();
			RectF target = new RectF(boundsRect);
			float bias = 0.6f;
			if (usesTall)
				target.right = bias * target.right + (1 - bias) * target.left;
			else
				target.bottom = bias * target.bottom + (1 - bias) * target.top;
			float closing = 0.05f;
			target.inset(
					closing * target.width(),
					closing * target.height());
			result = ScaleMatrix.fit(contentRect, target);
		}
		return result;
	}
	
	/**
	 * switches to a new mode and starts what the mode needs
	 */
	private void setMode(Mode newMode)
	{
		Mode oldMode = mode;
		if (mode == Mode.THEEND)
			return;
		if (newMode == null)
		{
			Log2.error("newMode is null");
			return;
		}
		if (newMode == Mode.THEEND)
		{
			endGame();
			return;
		}
		PuzzleActivity act = PuzzleActivity.getActiveInstance();
		if (act == null)
		{
			endGame();
			return;
		}
		switch (newMode)
		{
		case PLAY:
			// PLAY is entered only through enterPlayMode, so a request here only logs.
			Log2.error("use startPlay");
			break;
		case DRAW:
		{
			setBackgroundColors(Color.BLACK, playBackground);
			setCurMode(newMode);
			TileGrid tg = TileCache.getInstance().showMode(TileCache.Mode.PLAY);
			if (tg == null)
			{
				endGame();
				return;
			}
			tg.refreshTilesIfNeeded(false);
		}
			break;
		case MOVE:
		{
			setCurMode(newMode);
			setBackgroundColors(Color.BLACK, playBackground);
		}
			break;
		// The whole gridRect is made visible in the VIEW tile set, and the flash button is
		// re-evaluated through updateButtons.
		case VIEW:
		{
			setCurMode(newMode);
			setBackgroundColors(backgroundColor, backgroundColor);
			act.views.bottomBar.setVisibility(View.VISIBLE);
			act.views.resetButton.setVisibility(View.VISIBLE);
			act.setRightButtonState(ButtonState.ON);
			updateButtons();
			setMatrix(this.computeViewMatrix());
			TileGrid view = TileCache.getInstance().showMode(TileCache.Mode.VIEW);
			if (view == null)
			{
				endGame();
				break;
			}
			view.updateVisibleTiles(gridRect, false);
			view.refreshTilesIfNeeded(true);
		}
			break;
		// The scroller starts at the current translation and is bounded by the pan ranges in
		// pixels. The 0..1 ValueAnimator only serves as a per-frame clock lasting the scroller's
		// duration.
		case FLING:
		{
			setCurMode(newMode);
			setBackgroundColors(Color.BLACK, playBackground);
			saveCenter();
			ScaleMatrix hm = new ScaleMatrix(getMatrix());
			PointF pt = GraphicsPool.obtainPoint();
			hm.getTranslation(pt);
			scroller.fling(Math.round(pt.x), Math.round(pt.y), 
					Math.round(flingVelocity.x), Math.round(flingVelocity.y), 
					Math.round(panXRange.min), Math.round(panXRange.max), 
					Math.round(panYRange.min), Math.round(panYRange.max));
			GraphicsPool.releasePoint(pt);
			final ValueAnimator flingAnimator = startAnimator(ValueAnimator.ofFloat(0, 1));
			flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{

				public void onAnimationUpdate(ValueAnimator animation)
				{
					// When the scroller finishes, cancelling the clock makes the listener stop the
					// scroller and resume play.
					if (scroller.isFinished())
						flingAnimator.cancel();
					else
					{
						// Each frame applies the clamped scroller position, saves the matrix and
						// centre so an interruption keeps the position, and updates the visible
						// tiles.
						scroller.computeScrollOffset();
						setPanOffset(scroller.getCurrX(), scroller.getCurrY());
						ScaleMatrix hm = new ScaleMatrix(getMatrix());
						setSavedMatrix(hm);
						saveCenter();
						Rect area = hm.inverseTransformRect(new Rect(), boundsRect);
						PuzzleFragment base = PuzzleActivity.getFragment();
						if (base != null)
						{
							int size = base.getCellSize();
							area.inset(-size, -size);
						}
						
						TileGrid tg = TileCache.getInstance().showMode(TileCache.Mode.PLAY);
						if (tg == null)
							endGame();
						else
							tg.updateVisibleTiles(area, true);
					}
				}
			});
			flingAnimator.setDuration(scroller.getDuration());
			flingAnimator.start();
		}
			break;
		case ANIMTOPLAY:
		{
			setCurMode(newMode);
			setBackgroundColors(Color.BLACK, playBackground);
			act.setRightButtonState(ButtonState.OFF);
			// view is scaled to fit border of view area
			ScaleMatrix hm = computeFitMatrix(getSavedCenter(new PointF()), getSavedMatrix(new ScaleMatrix()));
			setSavedMatrix(hm);
			// With separate view and play tile sets, the view tiles are recycled before the play
			// tiles are shown.
			if (!TileCache.getInstance().isSingleSet())
			{
				TileGrid viewGrid = TileCache.getInstance().showMode(TileCache.Mode.VIEW);
				if (viewGrid == null)
				{
					endGame();
					break;
				}
				viewGrid.recycle();
			}
			
			// schedule activation of tiles, after animate start
			post(new Runnable() {
				
				@Override
				public void run()
				{
					ScaleMatrix hm = getSavedMatrix(new ScaleMatrix());
					Rect area = hm.inverseTransformRect(new Rect(), boundsRect);
					PuzzleFragment base = PuzzleActivity.getFragment();
					if (base != null) {
						int size = base.getCellSize();
						area.inset(-size, -size);
					}
					
					TileGrid tg = TileCache.getInstance().showMode(TileCache.Mode.PLAY);
					if (tg == null)
						endGame();
					else
					{
						tg.updateVisibleTiles(area, false);
						tg.refreshTiles(true);
					}
				}
			});
		
			PointF adjust = new PointF();
			float scale = hm.decompose(adjust);
			// Pivot 0 matches setMatrix, so the animated scale and translation land on the same
			// transform.
			setPivotX(0);
			setPivotY(0);
			animate().scaleX(scale).scaleY(scale)
					.translationX(adjust.x).translationY(adjust.y)
					.setDuration(600).start();
		}
			break;
		case ANIMTOVIEW:
			setCurMode(newMode);
			setBackgroundColors(backgroundColor, backgroundColor);
			act.setRightButtonState(ButtonState.ON);
			TileGrid viewTiles = TileCache.getInstance().showMode(TileCache.Mode.VIEW);
			if (viewTiles == null)
			{
				endGame();
				break;
			}
			// With separate tile sets, the view tiles dropped by ANIMTOPLAY are restored first.
			if (!TileCache.getInstance().isSingleSet())
				viewTiles.restoreTiles();
			ScaleMatrix hm = computeViewMatrix();
			PointF adjust = new PointF();
			float scale = hm.decompose(adjust);
			setPivotX(0);
			setPivotY(0);
			animate().scaleX(scale).scaleY(scale)
			.translationX(adjust.x).translationY(adjust.y)
			.setDuration(600).start();
			viewTiles.updateVisibleTiles(gridRect, false);
			post(new Runnable()
				{
		
					public void run()
					{
						TileGrid viewTiles = TileCache.getInstance().showMode(TileCache.Mode.VIEW);
						if (viewTiles == null)
							endGame();
						else
							viewTiles.refreshTilesIfNeeded(true);
					}
				});
			break;
		// Final quote screen: the reset button shows only when the puzzle was already solved on
		// entry, and the picture is made fully visible if no earlier step created it.
		case SHOWQUOTE:
		{
			setCurMode(newMode);
			setBackgroundColors(quoteColor, quoteColor);
			PuzzleFragment base = PuzzleActivity.getFragment();
			if (base == null)
			{
				endGame();
				break;
			}
			act.views.bottomBar.setVisibility(View.VISIBLE);
			act.views.resetButton.setVisibility(startingSolved ? View.VISIBLE : View.GONE);
			act.views.primaryButton.setVisibility(View.GONE);
			act.views.secondaryButton.setVisibility(View.GONE);
			act.setLeftButtonState(ButtonState.NOBUTTON);
			act.setRightButtonState(ButtonState.NOBUTTON);
			showQuoteLabel();
			if (frozenView == null)
			{
				showFrozenPicture();
				frozenView.setAlpha(1);
			}
			// The gong plays once per win because the flag is cleared right away.
			if (hasWinSounds())
			{
				getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEffect.GONG);
				setPlayingWinSounds(false);
			}
			setMatrix(computeEndMatrix());
			// Posted so that the quote screen is in place before the mode moves to ENDWINSEQ.
			post(new Runnable() {
				
				@Override
				public void run()
				{
					PuzzleView.this.setMode(Mode.ENDWINSEQ);
				}
			});
		}
			break;
		case ANIMTOQUOTE:
		{
			setCurMode(newMode);
			setBackgroundColors(quoteColor, quoteColor);
			if (hasWinSounds())
				getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEffect.WIN_ZOOM);
			// The tile views are removed so that only the frozen picture zooms into the quote
			// layout over 2 seconds.
			TileCache.getInstance().removeViews(PuzzleView.this);
			ScaleMatrix hm4 = computeEndMatrix();
			PointF adjust4 = new PointF();
			float scale4 = hm4.decompose(adjust4);
			setPivotX(0);
			setPivotY(0);
			animate().scaleX(scale4).scaleY(scale4)
					.translationX(adjust4.x).translationY(adjust4.y)
					.setDuration(2000).start();
		}
			break;
		case COMPLETION:
		{
			setCurMode(newMode);
			setBackgroundColors(quoteColor, quoteColor);
			act.views.bottomBar.setVisibility(View.INVISIBLE);
			act.setRightButtonState(ButtonState.NOBUTTON);

			// winTask advances to ANIMTOPUZZ after 300 ms, while the solved status is saved on the
			// next handler turn.
			postDelayedOnHandler(winTask, 300);
			postOnHandler(new Runnable() {
				
				@Override
				public void run()
				{
					PuzzleActivity act = PuzzleActivity.getActiveInstance();
					if (act != null)
						act.setPuzzleState(PuzzleStatus.SOLVED, false);
				}
			});
			PuzzleFragment base = PuzzleActivity.getFragment();
			// Above 5000 cells the picture task starts early; the same threshold makes
			// showFrozenPicture use a bitmap.
			if (base != null && base.getCellCount() > 5000)
				base.startPictureTask();
			TileGrid tg = TileCache.getInstance().showMode(TileCache.Mode.PLAY);
			if (tg == null)
			{
				endGame();
				break;
			}
			tg.refreshTilesIfNeeded(false);
			setDidWin(true);
		}
			break;
		case ENDWINSEQ:
		{
			setCurMode(newMode);
			setBackgroundColors(quoteColor, quoteColor);
		}
			break;
		// Flags the win sounds and animates the solved board back to the view matrix; the listener
		// then moves to SHOWPUZZ.
		case ANIMTOPUZZ:
		{
			setCurMode(newMode);
			setBackgroundColors(quoteColor, quoteColor);
			getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEffect.WIN_TINKLE);
			setPlayingWinSounds(true);
			act.setRightButtonState(ButtonState.NOBUTTON);
			// animate the puzzle into the view matrix
			ScaleMatrix hm5 = computeViewMatrix();
			PointF adjust5 = new PointF();
			float scale5 = hm5.decompose(adjust5);
			setPivotX(0);
			setPivotY(0);
			animate().scaleX(scale5).scaleY(scale5)
					.translationX(adjust5.x).translationY(adjust5.y)
					.setDuration(600).start();
			TileGrid tg5 = TileCache.getInstance().showMode(TileCache.Mode.VIEW);
			if (tg5 == null)
			{
				endGame();
				break;
			}
			tg5.updateVisibleTiles(gridRect, false);
			tg5.refreshTiles(true);
		}
			break;
		case SHOWPUZZ:
		{
			setCurMode(newMode);
			setBackgroundColors(quoteColor, quoteColor);
			setMatrix(computeViewMatrix());
			TileGrid tg = TileCache.getInstance().showMode(TileCache.Mode.VIEW);
			if (tg == null)
			{
				endGame();
				break;
			}
			tg.refreshTilesIfNeeded(true);
			// Holds the solved board for 2 seconds before SHOWPIC, while the posted getPicture
			// call prepares the picture.
			postDelayedOnHandler(winTask, 2000);
			post(new Runnable() {
				
				@Override
				public void run()
				{
					PuzzleFragment base = PuzzleActivity.getFragment();
					if (base != null)
						base.getPicture();
				}
			});
		}
			break;
		case SHOWPIC:
		{
			setCurMode(newMode);
			setBackgroundColors(quoteColor, quoteColor);
			PuzzleFragment base = PuzzleActivity.getFragment();
			if (base == null)
			{
				endGame();
				break;
			}
			// release large tile set before picture creation
			if (!TileCache.getInstance().isSingleSet())
				TileCache.getInstance().getTileSet(TileCache.Mode.PLAY).releaseTiles();
			showFrozenPicture();
			// The frozen picture fades in over 400 ms; winTask moves to ANIMTOQUOTE after 500 ms.
			frozenView.animate().alpha(1).setDuration(400);
			setMatrix(computeViewMatrix());
			postDelayedOnHandler(winTask, 500);
		}
			break;
		case FLASH:
		{
			PuzzleFragment base = PuzzleActivity.getFragment();
			if (base == null)
			{
				endGame();
				break;
			}
			// flash only starts from View mode
			if (oldMode == Mode.VIEW)
			{
				setCurMode(newMode);
				setBackgroundColors(backgroundColor, backgroundColor);
				act.setLeftButtonState(ButtonState.ON);
				base.collectIncomplete(flashCells);
				// The first step uses state 1; runFlashStep continues every flashDelay ms until
				// finishFlash or endGame removes the callbacks.
				flashCount = base.cycleColor(flashCells, 1);
				postDelayedOnHandler(new Runnable() {
					public void run()
					{
						runFlashStep();
					}
				}, flashDelay);
				TileGrid tg = TileCache.getInstance().showMode(TileCache.Mode.VIEW);
				if (tg == null)
				{
					endGame();
					break;
				}
				
				tg.refreshTilesIfNeeded(false);
			}
		}
			break;
		default:
			break;
		}
	}

	private void resumePlay(ScaleMatrix resumeMatrix)
	{
		enterPlayMode(resumeMatrix, false);
	}

	/**
	 * Exceptions from the scale detector on malformed multi-touch are logged and the detector is
	 * reset through cancelTouch; the result is then false.
	 */
	private boolean safeTouch(MotionEvent event)
	{
		boolean result;
		try
		{
			result = scaleDetector.onTouchEvent(event);
		}
		catch (IllegalArgumentException ex)
		{
			Log2.error("caught " + ex + " after scaleDetector.onTouchEvent with action " + event.getActionMasked());
			cancelTouch(event);
			result = false;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			Log2.error("caught " + ex + " after scaleDetector.onTouchEvent with action " + event.getActionMasked());
			cancelTouch(event);
			result = false;
		}
		return result;
	}
	
	/**
	 * Runs on the first draw, when the container size is known, so updateSizes can compute the
	 * zoom limits. The saved zoom is refitted around the saved centre and stored; PLAY enters play
	 * with a forced tile refresh, SHOWQUOTE first marks the grid complete, and any other mode goes
	 * to VIEW. Touch is enabled last, after the starting mode is set.
	 */
	private void initView(PuzzleActivity act, PuzzleFragment grid)
	{
		setViewOnly(true);
		updateSizes(act);
		ScaleMatrix resumeZoom = state.getZoom(new ScaleMatrix());
		ScaleMatrix hm = computeFitMatrix(getSavedCenter(new PointF()), resumeZoom);
		setSavedMatrix(hm);
		state.setPendingZoom(resumeZoom);
		switch (state.getMode())
		{
		case PLAY:
			enterPlayMode(hm, true);
			break;
		case SHOWQUOTE:
			// set tiles to finished state for restore
			grid.applyCompletion(true);
			TileCache.getInstance().resetTiles(); 
			setMode(Mode.SHOWQUOTE);
			break;
		default:
			setMode(Mode.VIEW);
			break;
		}
		if (act.isFresh())
			getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEffect.GAMELOADED);
		setTouchable(true);
	}
	
	private PointF getSavedCenter(PointF pt)
	{
		return state.getTouchPoint(pt);
	}

	/**
	 * Copies the colours from the activity and sets the grid rects, padding and zoom ranges per
	 * geometry and device class; any other geometry leaves the ranges as they were and uses no
	 * padding.
	 */
	private void updateLayoutMetrics(PuzzleActivity act,
			PuzzleFragment base)
	{
		backgroundColor = act.views.backgroundColor;
		playBackground = act.views.playColor;
		quoteColor = act.views.quoteColor;
		int padDp = 0;
		gridRect.set(base.getGridRect(new Rect()));
		contentRect.set(gridRect);

		switch (Geometry.getGeometry()) {
		case HEX:
			if (device.isTablet()) {
				padDp = 25;
				minZoomRange.set(1.0f, 72);
				maxZoomRange.set(36, 76);
				scaleRange.set(46, 52);
			} else {
				padDp = 15;
				minZoomRange.set(1.0f, 68);
				maxZoomRange.set(32, 72);
				scaleRange.set(44, 50);
			}
			break;
		case RECT:
			if (device.isTablet()) {
				padDp = 25;
				minZoomRange.set(1.0f, 72);
				maxZoomRange.set(36, 76);
				scaleRange.set(42, 46);
			} else {
				padDp = 15;
				minZoomRange.set(1.0f, 68);
				maxZoomRange.set(32, 72);
				scaleRange.set(36, 40);
			}
			break;
		default:
			break;
		}
		insetPx = device.dpToPx(padDp);
		scaleBase = device.getDensity() / base.getCellSize();
	}
	
	/**
	 * Friction at a quarter of the system default lets flings travel further; the scroller is
	 * created only once.
	 */
	private void setupFlinger(BaseGameActivity act)
	{
		if (scroller == null)
			scroller = new Scroller(act, new DecelerateInterpolator(), false);
		scroller.setFriction(ViewConfiguration.getScrollFriction() / 4);
	}
	
    /**
     * Sets THEEND before anything else so that setMode and the animator listener ignore whatever
     * the cancelled animations trigger. Calling it again does nothing. Handler tasks are removed,
     * but runnables queued with the view's own post() stay queued.
     */
    void endGame()
    {
    	if (mode != Mode.THEEND)
    	{
    		setCurMode(Mode.THEEND);
    		setTouchable(false);
			stopAnimations();
			removePendingCallbacks();
    		TileCache.getInstance().pauseViews();
			PuzzleActivity act = PuzzleActivity.getActiveInstance();
			if (act != null)
			{
				act.views.bottomBar.setVisibility(View.INVISIBLE);
			}
    	}
    }
    
	public Mode getCurMode()
	{
		return mode;
	}
	
	/**
	 * Shared runnable; each posting advances the win sequence by one step.
	 */
	private final Runnable winTask = new Runnable() {
		public void run()
		{
			advanceWinSequence();
		}};
	private int backgroundColor;
	private int playBackground;
	private int quoteColor;
	/**
	 * The activity's content view, moved into the board container beside the board on the quote
	 * screen.
	 */
	private View quoteView;
	/**
	 * Child of this view showing the finished picture; it shares the board transform because it is
	 * laid out at gridRect size.
	 */
	private View frozenView;
	/**
	 * True in view mode and after a reset; enterPlayMode clears it.
	 */
	private boolean viewOnly;

	/**
	 * Order matters: updateLayoutMetrics fills the ranges and scaleBase before updateTileCount
	 * reads maxZoomRange.min, and restoreState must run before bundle values and popups are
	 * applied. flashLimit is max(0.5% of the cells, 20): 10000 cells give 50, while 1000 cells
	 * give 5, which is raised to 20.
	 */
	public PuzzleView(PuzzleActivity puzzleActivity, 
			Bundle savedPathPixState, DataFileReader stream, 
			PuzzleFragment pathPixGrid)
	{
		super(puzzleActivity);
		state = new ViewState();
		boundsRect = new Rect();
		viewRect = new RectF();
		gridRect = new Rect();
		contentRect = new RectF();
		panXRange = new FloatRange();
		panYRange = new FloatRange();
		minZoomRange = new FloatRange();
		maxZoomRange = new FloatRange();
		scaleRange = new FloatRange();
		zoomRange = new FloatRange();
		device = new ScreenInfo(puzzleActivity);
		// The listener is also set on the view's own property animator, so animate() calls end in
		// mode changes.
		animate().setListener(animatorListener);
		setupFlinger(puzzleActivity);
		updateLayoutMetrics(puzzleActivity, pathPixGrid);
		int cellLimit = (int)(pathPixGrid.getCellCount() * 0.005f);
		flashLimit = Math.max(cellLimit, 20);

		scaleDetector = new ScaleGestureDetector(puzzleActivity, new ScaleListener());
		gestureDetector = new GestureDetector(puzzleActivity, new GestureListener());
		restoreState(puzzleActivity, savedPathPixState, stream);
		
		setupTileViews(puzzleActivity);
		updateTileCount(puzzleActivity, 
				device.dpToPx(maxZoomRange.min),
				pathPixGrid);
		// popupWait and didWin are restored only for a recreated activity, not a fresh one.
		if (!puzzleActivity.isFresh())
		{
			popupWait = savedPathPixState.getInt("popupWait", 0);
			setDidWin(savedPathPixState.getBoolean("didWin", false));
		}
		setupPopups(puzzleActivity);
		setBackgroundColor(backgroundColor);
	}

	private void setupTileViews(PuzzleActivity puzzleActivity)
	{
		TileCache.getInstance().attachActivity(puzzleActivity);
		TileCache.getInstance().showViews(this);
	}
	
	/**
	 * Handler() binds to the looper of the thread that first posts.
	 */
	private void ensureHandler()
	{
		if (handler == null)
			handler = new Handler();
	}
	
	private void removePendingCallbacks()
	{
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}
	
	
	@Override
	public void invalidate()
	{
		super.invalidate();
	}
	
	@Override
	public void invalidate(int l, int t, int r, int b)
	{
		super.invalidate(l, t, r, b);
	}
	
	@Override
	public void invalidate(Rect dirty)
	{
		super.invalidate(dirty);
	}
	
	/**
	 * Draws nothing itself; the first draw with a live fragment signals that layout is done, and
	 * initView runs while the mode is still START.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		PuzzleActivity act = PuzzleActivity.getActiveInstance();
		if (act != null &&
				!act.isFinishing())
		{
			PuzzleFragment base = PuzzleActivity.getFragment();
			if (base != null)
			{
				// first draw sets up the starting mode
				if (mode == Mode.START)
					initView(act, base);
			}
		}
	}

	private void setTouchable(boolean touchable)
	{
		PuzzleActivity act = PuzzleActivity.getActiveInstance();
		if (act != null)
			act.interactive = touchable;
	}
	
	/**
	 * Where the scaled grid is wider than the bounds, the range lets the grid edge move from dif
	 * to 0; otherwise both limits equal half the gap, which centres the grid. With 1000 px bounds
	 * and an 800 px grid: zoom 2 gives dif -600 and range [-600, 0], while zoom 1 gives dif 200
	 * and range [100, 100].
	 */
	private void setTranslationRanges(float newZoom)
	{
		float dif = boundsRect.width() - gridRect.width() * newZoom;
		if (dif < 0)
		{
			panXRange.set(dif, 0);
		}
		else
		{
			dif /= 2;
			panXRange.set(dif, dif);
		}
		dif = boundsRect.height() - gridRect.height() * newZoom;
		if (dif < 0)
		{
			panYRange.set(dif, 0);
		}
		else
		{
			dif /= 2;
			panYRange.set(dif, dif);
		}
	}
	
	/**
	 * Queues each enabled help popup that has not been counted yet; WHITESPACE also needs
	 * onDialogAction to return true. The flash and ring popups are held separately because they
	 * depend on later events.
	 */
	private void setupPopups(PuzzleActivity act)
	{
		DialogType tip = DialogType.WHITESPACE;
		if (tip.isEnabled())
		{
			if (UserDataStore.getCount(tip) < 1)
			{
				if (act.onDialogAction(tip, act.getPuzzleNumber()))
					popupStack.push(tip);
			}
		}
		tip = DialogType.HOWTOSCROLL;
		if (tip.isEnabled())
		{
			if (UserDataStore.getCount(tip) < 1)
				popupStack.push(tip);
		}
		tip = DialogType.HOWTOPLAY;
		if (tip.isEnabled())
		{
			if (UserDataStore.getCount(tip) < 1)
				popupStack.push(tip);
		}
		tip = DialogType.HOWTOFLASH;
		if (tip.isEnabled() && UserDataStore.getCount(tip) < 1)
			flashPopup = tip;
		else
			flashPopup = null;
		tip = DialogType.USEBRIGHTRINGS;
		if (tip.isEnabled() && UserDataStore.getCount(tip) < 1)
			ringPopup = tip;
		else
			ringPopup = null;
	}

	/**
	 * all touches are handled by this view
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return true;
	}
	
	/**
	 * All touches end here. START or inactive states swallow events. The scale and gesture
	 * detectors get a copy mapped through the view matrix, and the raw coordinates, which are
	 * board coordinates, pick the touched cell.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mode == Mode.START || !isActive())
			return true;
		PuzzleFragment base = PuzzleActivity.getFragment();
		if (base == null)
			return true;
		ScaleMatrix matrix = new ScaleMatrix(getMatrix());
		// use adjusted event to test for layout hits at current zoom
		MotionEvent adjustedEvent = MotionEvent.obtain(event);
		adjustedEvent.transform(getMatrix());

		// The scale detector is fed only in MOVE and PLAY; in other modes a scale already in
		// progress is cancelled.
		if (mode == Mode.MOVE
				|| mode == Mode.PLAY )
		{
        	// prevent malformed multi-touch events from throwing
        	safeTouch(adjustedEvent);
		}
		else if (scaleDetector.isInProgress())	// scaling starts: immediate cancel
			  cancelTouch(adjustedEvent);
		
		// A double-tap trim ends the whole touch: play resumes, the scale detector is reset, and
		// the rest of the event is skipped.
		if (mode == Mode.PLAY
				|| mode == Mode.DRAW
				|| mode == Mode.MOVE)
		{
        	gestureDetector.onTouchEvent(adjustedEvent);
    		if (doubleTapTrimmed)
    		{
    			doubleTapTrimmed = false;
    			resumePlay(null);
    			cancelTouch(adjustedEvent);
    			adjustedEvent.recycle();
    			return true;
    		}
		}
		adjustedEvent.recycle();
		int action = event.getActionMasked();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			{
				PointF pt = GraphicsPool.obtainPoint();
				pt.set(event.getX(), event.getY());
				activePointer = event.getPointerId(0);
				Cell cell = base.cellAtPoint(pt);
				switch (mode)
	    		{
	    		case PLAY:
	    		{
					// An active cell starts drawing on its path; a complete path touched at its
					// head is reversed first. An empty or inactive cell starts a pan, with
					// lastTouch stored in transformed coordinates.
					if (cell != null && cell.isActive())
					{
						// start draw on valid start cell
						pathTarget = cell.getGroup();
						saveCenter();
						if (pathTarget.isComplete() && pathTarget.isHead(cell))
							pathTarget.reverse();
						if (!pathTarget.isComplete())
						{
							pathTarget.setState(CellState.HIGHLIGHTED);
						}
						hoverCell = null;
						setMode(Mode.DRAW);
					}
					else if (cell == null || cell.isInactive())
					{
						matrix.transformPoint(lastTouch, pt);
						setMode(Mode.MOVE);
					}
	    		}
					break;
	    		case FLING:
					// A touch during a fling stops the scroller at the current position and saves
					// it, then chooses the same way as PLAY, except that a cell that is neither
					// active nor inactive simply resumes play.
					setSavedMatrix(getMatrix());
					saveCenter();

					if (cell != null && cell.isActive())
					{
						// start draw on valid start cell
						pathTarget = cell.getGroup();
						if (pathTarget.isComplete() && pathTarget.isHead(cell))
							pathTarget.reverse();
						if (!pathTarget.isComplete())
						{
							pathTarget.setState(CellState.HIGHLIGHTED);
						}
						hoverCell = null;
						setMode(Mode.DRAW);
					}
					else if (cell != null && !cell.isInactive())
					{
						resumePlay(null);
					}
					else
					{
						matrix.transformPoint(lastTouch, pt);
						setMode(Mode.MOVE);
					}
					scroller.forceFinished(true);
	    			break;
	    		case VIEW:
	    			// A tap inside the board zooms into play centred on that point.
	    			if (isInContent(pt))
	    			{
						activePointer = MotionEvent.INVALID_POINTER_ID;
						setSavedCenter(pt);
						setMode(Mode.ANIMTOPLAY);
	    			}
	    			break;
	    		case FLASH:
	    			if (isInContent(pt))
	    			{
						activePointer = MotionEvent.INVALID_POINTER_ID;
						setSavedCenter(pt);
						finishFlash(Mode.ANIMTOPLAY);
	    			}
	    			break;
	    		case SHOWQUOTE:
	        	case ENDWINSEQ:
					PuzzleActivity actSQ = PuzzleActivity.getActiveInstance();
					if (actSQ != null)
						actSQ.finishWithResult();
	    			break;
	    		case ANIMTOVIEW:
	    		case ANIMTOPLAY:
	    			// cancel animation
	    			animate().cancel();
	    			break;
	    		}
				GraphicsPool.releasePoint(pt);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			activePointer = MotionEvent.INVALID_POINTER_ID;
			switch (mode)
			{
			case DRAW:
				// A released path settles as COMPLETE or THIN, and play resumes.
				pathTarget.setState(pathTarget.isComplete() ? CellState.COMPLETE : CellState.THIN);
				resumePlay(null);
				break;
			case MOVE:
				resumePlay(null);
				break;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (activePointer != MotionEvent.INVALID_POINTER_ID)
			{
	        	if (!scaleDetector.isInProgress() || mode == Mode.MOVE)
	        	{
		        	final int pin = event.findPointerIndex(activePointer);
		    		switch (mode)
		    		{
		    		case MOVE:
		    		{
		    			// The position is mapped through the matrix, so the deltas are in screen
		    			// pixels at any zoom.
		    			PointF lastPos = matrix.transformPointInPlace(new PointF(event.getX(pin), event.getY(pin)));
		    			float dx = lastPos.x - lastTouch.x;
		    			float dy = lastPos.y - lastTouch.y;
		    			// use larger data only when drag is steady
		    			final float minSteady = 3.0f;
		    			final float minDrag = 12.0f;
		    			float dxy = Math.max(Math.abs(dx), Math.abs(dy));
		    			// Precedence is (held over 150 ms and moved over 3 px) or moved over 12
		    			// px; 5 px at 100 ms is ignored but applied at 200 ms. lastTouch is not
		    			// updated while ignored, so small moves add up until the threshold is
		    			// crossed.
		    			boolean live = (event.getEventTime() - event.getDownTime()) > 150 && dxy > minSteady || dxy > minDrag;
		    			if (live)
		    			{
		    				setPanOffset(getTranslationX() + dx, getTranslationY() + dy);
							lastTouch.set(lastPos);
							matrix.set(getMatrix());
							setSavedMatrix(matrix);
    						saveCenter();
							Rect area = matrix.inverseTransformRect(new Rect(), boundsRect);
							int size = base.getCellSize();
							area.inset(-size, -size);
	    					TileGrid tg = TileCache.getInstance().showMode(TileCache.Mode.PLAY);
	    					if (tg == null)
	    						endGame();
	    					else
	    						tg.updateVisibleTiles(area, true);
    					}
		    		}
		    			break;

		    		case DRAW:
		    		{
		    			// Historical points are replayed in order so that fast drags do not skip
		    			// cells; the loop stops as soon as a path completes or a popup ends DRAW.
		    			int historySize = event.getHistorySize();
		    			PointF touched = GraphicsPool.obtainPoint();
		    			for (int i = 0; i < historySize && mode == Mode.DRAW; i++)
		    			{
		    				touched.set(event.getHistoricalX(pin, i), event.getHistoricalY(pin, i));
		    				handleDrawTouch(base, pathTarget, touched);
		    			}
		    			if (mode == Mode.DRAW)
		    			{
		    				touched.set(event.getX(pin), event.getY(pin));
		    				handleDrawTouch(base, pathTarget, touched);
		    			}
		    			GraphicsPool.releasePoint(touched);
		    		}
		    			break;
		    		}
	        	}
			}
			break;
		// When the tracked finger lifts, tracking moves to the other finger and lastTouch is reset
		// to its position, so the pan does not jump.
		case MotionEvent.ACTION_POINTER_UP:
			if (activePointer != MotionEvent.INVALID_POINTER_ID)
			{
				final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) 
						>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = event.getPointerId(pointerIndex);
				if (pointerId == activePointer)
				{
					// This was our active pointer going up. Choose a new
					// active pointer and adjust accordingly.
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					PointF move = new PointF(event.getX(newPointerIndex), event.getY(newPointerIndex));
					matrix.transformPoint(lastTouch, move);
					activePointer = event.getPointerId(newPointerIndex);
				}
				hoverCell = null;
			}
			break;
		}
		return true;
	}	
	
	public boolean isViewOnly()
	{
		return viewOnly;
	}
	
	private void setViewOnly(boolean viewOnly)
	{
		this.viewOnly = viewOnly;
	}
	
	public void setPlayingWinSounds(boolean playingWinSounds)
	{
		this.playingWinSounds = playingWinSounds;
	}

	/**
	 * Acts only in VIEW: the flash button is offered when the puzzle is within flashLimit, and the
	 * first time this happens the flash popup is shown.
	 */
	private void updateButtons()
	{
		PuzzleActivity act;
		if (mode == Mode.VIEW
				&& (act = PuzzleActivity.getActiveInstance()) != null) 
		{
			PuzzleFragment tg = PuzzleActivity.getFragment();
			if (tg == null)
				return;
			if (tg.withinLimit(flashLimit))
			{
				act.setLeftButtonState(ButtonState.OFF);
				if (flashPopup != null) {
					act.showInfoDialog(flashPopup);
					flashPopup = null;
				}
			}
			else
				act.setLeftButtonState(ButtonState.NOBUTTON);
		}
	}

	private void cancelAnimator()
	{
		if (animator != null)
			animator.cancel();
		animator = null;
	}
	
	/**
	 * Reschedules itself before refreshing, so the chain continues until finishFlash or endGame
	 * removes the handler callbacks, or the fragment is gone.
	 */
	private void runFlashStep() {
		PuzzleFragment base = PuzzleActivity.getFragment();
		if (base == null) {
			endGame();
			return;
		}
		flashCount = base.cycleColor(flashCells, flashCount);
		postDelayedOnHandler(new Runnable() {
			public void run() {
				runFlashStep();
			}}, flashDelay);
		TileGrid tg = 
				TileCache.getInstance().showMode(TileCache.Mode.VIEW);
		if (tg == null)
			endGame();
		else
			tg.refreshTilesIfNeeded(false);
	}

	/**
	 * The right button switches between play and view. A fling is first stopped at its current
	 * position, flashing ends by going to play, and other modes ignore the button.
	 */
	void onPlayViewToggle(PuzzleActivity act)
	{
		if (act.hasRightButton())
		{
			switch (mode)
			{
			case PLAY:
				setMode(Mode.ANIMTOVIEW);
				break;
			case VIEW:
				setMode(Mode.ANIMTOPLAY);
				break;
			case FLING:
				setSavedMatrix(getMatrix());
				scroller.forceFinished(true);
				setMode(Mode.ANIMTOVIEW);
				break;
			case FLASH:
				finishFlash(Mode.ANIMTOPLAY);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * restores the current mode after the board has been laid out again
	 */
	void onGameResume(PuzzleActivity act, PuzzleFragment grid) {
		if (mode == Mode.START || mode == Mode.THEEND)
			return;
		if (mode == null)
		{
			setCurMode(Mode.PLAY);
		}
		updateSizes(act);
		if (END_MODES.contains(mode))
		{
			grid.applyCompletion(true);
			TileCache.getInstance().resetTiles(); 
			setMode(Mode.SHOWQUOTE);
		}
		else
		switch (mode)
		{
		case ANIMTOPLAY:
		{
			ScaleMatrix hm = getSavedMatrix(new ScaleMatrix());
			enterPlayMode(hm, true);
		}
			break;
		case ANIMTOVIEW:
			setMode(Mode.VIEW);
			break;
		case FLING:
			enterPlayMode(getSavedMatrix(new ScaleMatrix()), true);
			break;
		case DRAW:
		case MOVE:
		case PLAY:
			enterPlayMode(getSavedMatrix(new ScaleMatrix()), true);
			break;
		case VIEW:
			setMode(Mode.VIEW);
			break;
		case FLASH:
		default:
			setMode(Mode.VIEW);
			break;
		}
	}

	/**
	 * These keys are read back by restoreState and the constructor.
	 */
	void saveState(Bundle bundle)
	{
		state.saveToBundle(bundle);
		bundle.putBoolean("startingWithSolvedPuzzle", startingSolved);
		bundle.putBoolean("didWin", didWin());
	}

	public boolean writeState(PuzzleActivity act, BinaryFileWriter stream)
	{
		return state.write(act, stream);
	}

	private void stopAnimations()
	{
		animate().cancel();
		cancelAnimator();
	}

	void onRestartRequest(PuzzleActivity act)
	{
		// restart is offered in play, view and flash modes,
		// and on the quote screen of an already solved puzzle
		if (mode == Mode.PLAY
				|| mode == Mode.VIEW
				|| mode == Mode.FLASH
			|| (mode == Mode.SHOWQUOTE || mode == Mode.ENDWINSEQ) &&
				startingSolved)
				act.showRestartDialog();
	}

	private void setDidWin(boolean didWin) {
		this.didWin = didWin;
	}

	public boolean didWin() {
		return didWin;
	}

	/**
	 * resets the puzzle to its start state and returns to view mode
	 */
	void resetGame() {
		PuzzleActivity act = PuzzleActivity.getActiveInstance();
		PuzzleFragment base = PuzzleActivity.getFragment();
		if (act == null || base == null)
			return;
		
		TileCache.getInstance().pauseViews();
		
		base.resetPuzzle();
		setViewOnly(true);
		updateSizes(act);
		setDidWin(false);
		startingSolved = false; // always false on restart
		clearOverlays();
		act.setPuzzleState(PuzzleStatus.NEW, true);
		act.views.bottomBar.setVisibility(View.VISIBLE);
		act.setRightButtonState(ButtonState.NOBUTTON);
		act.views.optionsButton.setVisibility(View.VISIBLE);
		act.views.secondaryButton.setVisibility(View.VISIBLE);
		act.views.primaryButton.setVisibility(View.VISIBLE);
		
		state.reset();
		if (mode == Mode.FLASH)
			this.finishFlash(Mode.VIEW);
		else
			setMode(Mode.VIEW);
		
		getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEffect.GAMELOADED);
	}
	
	/**
	 * The parameter shadows the field: this.mode must be FLASH, and mode is the requested next
	 * mode. Cycle state 0 restores the cells. The mode change is posted so it runs after the
	 * current event, while a null next mode sets VIEW directly without recomputing the matrix or
	 * tiles.
	 */
	void finishFlash(Mode mode)
	{
		if (this.mode == Mode.FLASH)
		{
			PuzzleActivity act = PuzzleActivity.getActiveInstance();
			PuzzleFragment tp = PuzzleActivity.getFragment();
			if (act == null || tp == null)
			{
				endGame();
				return;
			}
			removePendingCallbacks();
			// cycle to reset all flashed cells back to real state
			tp.cycleColor(flashCells, 0);
			TileGrid tg = 
					TileCache.getInstance().showMode(TileCache.Mode.VIEW);
			if (tg == null)
			{
				endGame();
			}
			else
			{
				tg.refreshTilesIfNeeded(false);
				if (mode == null)
				{
					setCurMode(Mode.VIEW);
					act.setLeftButtonState(ButtonState.OFF);
				}
				else
					switch (mode)
					{
					case VIEW:
						act.setLeftButtonState(ButtonState.OFF);
						post(new Runnable() {
							
							public void run()
							{
								setMode(Mode.VIEW);
							}
						});
						break;
					case ANIMTOPLAY:
						act.setLeftButtonState(ButtonState.NOBUTTON);
						post(new Runnable() {
							
							public void run()
							{
								setMode(Mode.ANIMTOPLAY);
							}
						});
						break;
					default:
						Log2.error("unexpected nextMode");
						act.setLeftButtonState(ButtonState.OFF);
						post(new Runnable() {
							
							public void run()
							{
								setMode(Mode.VIEW);
							}
						});
						break;
					}
			}
		}
	}

	void onFlashToggle(PuzzleActivity act)
	{
		if (!act.hasLeftButton())
			return;
		
		switch (mode)
		{
		case VIEW:
			setMode(Mode.FLASH);
			break;
		case FLASH:
			finishFlash(Mode.VIEW);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves back nothing; it only detaches the quote view and frozen picture and clears the
	 * fragment's picture, so showQuoteLabel can attach them again later.
	 */
	private void clearOverlays()
	{
		PuzzleActivity act = PuzzleActivity.getActiveInstance();
		if (act != null &&
				quoteView != null)
		{
			act.views.boardContainer.removeView(quoteView);
		}
		quoteView = null;
		if (frozenView != null)
			removeView(frozenView);
		frozenView = null;
		PuzzleFragment base = PuzzleActivity.getFragment();
		if (base != null)
			base.clearPicture();
	}

	/**
	 * Puzzles above 5000 cells show the fragment's bitmap stretched to gridRect; smaller ones use
	 * a PathPixView on the quote colour. The new view replaces any previous one and starts
	 * transparent, so callers decide whether it fades in or appears at once.
	 */
	private void showFrozenPicture()
	{
		PuzzleActivity act = PuzzleActivity.getActiveInstance();
		if (act == null)
			return;
		PuzzleFragment t = PuzzleActivity.getFragment();
		if (t == null)
			return;
		if (frozenView != null)
			removeView(frozenView);
		if (t.getCellCount() > 5000)
		{
			ImageView mapFrozenView = new ImageView(act);
			mapFrozenView.setImageBitmap(t.getPicture());
			mapFrozenView.setScaleType(ImageView.ScaleType.FIT_XY);
			frozenView = mapFrozenView;
		}
		else
		{
			PathPixView smallFrozenView = new PathPixView(act);
			smallFrozenView.setBackgroundColor(quoteColor);
			frozenView = smallFrozenView;
		}
		frozenView.setAlpha(0);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				gridRect.width(), gridRect.height());
		addView(frozenView, lp);
	}
	/**
	 * assume in-game layout state
	 */
	private void showQuoteLabel()
	{
		PuzzleActivity act = PuzzleActivity.getActiveInstance();
		if (act != null)
		{
			quoteView = act.views.contentView;
			act.views.boardContainer.removeView(quoteView);
			int width;
			int height;
			boolean usesTall = device.isLandscape();
			if (usesTall)
			{
				// The 40% strip left over from computeEndMatrix's 0.6 bias: on the right in
				// landscape, along the bottom in portrait.
				width = Math.round((1 - 0.6f) * boundsRect.width());
				height = boundsRect.height();
			}
			else
			{
				width = boundsRect.width();
				height = Math.round((1 - 0.6f) * boundsRect.height());
			}
			act.onPuzzleStart();
			TextView label = act.views.statusText;
			label.setText(act.getPuzzleTitle());
			if (label instanceof AdjTextView)
			{
				final float portAdjustStockDP = 20;
				final float portAdjustLargeDP = 28;
				// Text size is set to 28 dp on tablets and 20 dp otherwise, only when the label is
				// an AdjTextView.
				float sizeDP = device.isTablet() ? portAdjustLargeDP : portAdjustStockDP;
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, device.dpToPx(sizeDP));
			}
			int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			if (usesTall)
				gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, gravity);
			act.views.boardContainer.addView(quoteView, lp);
		}
	}

	/**
	 * advances the win sequence by one step
	 */
	private void advanceWinSequence() {
		if (!isActive())
			endGame();
		else
			switch (mode)
			{
			// Only these three steps are advanced by winTask; the ANIMTO* steps advance when their
			// animation ends, and other modes ignore the call.
			case COMPLETION:
				setMode(Mode.ANIMTOPUZZ);
				break;
			case SHOWPUZZ:
				setMode(Mode.SHOWPIC);
				break;
			case SHOWPIC:
				setMode(Mode.ANIMTOQUOTE);
				break;
			default:
				break;
			}
	}

	void onIdle()
	{
	}

	/**
	 * THEEND and null are not written to ViewState, so saved state keeps the last real mode.
	 */
	private void setCurMode(Mode mode)
	{
		this.mode = mode;
		if (mode != null && mode != Mode.THEEND)
			state.setMode(mode);
	}
	
	/**
	 * Splits the matrix into one uniform scale and a translation applied with pivot 0, so the
	 * view's transform equals the matrix.
	 */
	private void setMatrix(ScaleMatrix matrix)
	{
		setPivotX(0);
		setPivotY(0);
		PointF p = new PointF();
		float scale = matrix.decompose(p);
		setScaleX(scale);
		setScaleY(scale);
		setTranslationX(p.x);
		setTranslationY(p.y);
	}
	
	private void setSavedCenter(PointF center)
	{
		state.setTouchPoint(center);
		if (PuzzleActivity.getFragment() != null) {
		}
	}
	
	private void setSavedMatrix(Matrix matrix)
	{
		state.setZoomMatrix(matrix);
	}
	
	/**
	 * sets the view background and the board container background
	 */
	private void setBackgroundColors(int window, int canvas)
	{
		setBackgroundColor(window);
		PuzzleActivity act = PuzzleActivity.getActiveInstance();
		if (act != null && act.views.boardContainer != null)
			act.views.boardContainer.setBackgroundColor(canvas);
	}

}
