/*
 * Each tile covers a padded block of the puzzle grid at one zoom level, holds the cells inside
 * that block, and draws them into a pooled bitmap through a matrix that maps the block onto the
 * bitmap. After a reset the next render redraws every cell. Otherwise it redraws only the cells
 * queued by addPending. Rendering runs either synchronously on the caller (drawNow) or in an
 * AsyncTask (startRender), both under lock. bitmapUser records which side holds the bitmap, so a
 * pool eviction keeps the bitmap as a spare only when no one is using it. Equality depends on
 * zoom, row and column alone, which lets a tile serve as the pool key.
 */
package com.valrino.PathPixLib.grid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.valrino.PathPixLib.BaseGameActivity;
import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.GraphicsPool;
import com.valrino.PathPixLib.GridPoint;
import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PathPixLib.PuzzleFragment;
import com.valrino.PixLib.ScaleMatrix;
import com.valrino.logging.Log2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Stack;

class Tile {
	
	enum BitmapUser {UI, WORKER, NONE}
	
	static final Bitmap.Config BITMAP_CONFIG = 
			Bitmap.Config.RGB_565;
	
	final int zoom;
	
	final int row;
	
	final int column;
	
	private final boolean clipped;
	
	private final ScaleMatrix matrix; //maps the tile region onto the tile bitmap
	
	private final Cell[] entries;
	
	private final WeakReference<TileSet> tileSet;
	
	private final Object lock = new Object();
	
	private boolean dirty = true;
	
	private long renderStamp = -1; 
												//-1 until the first full draw
	private final Stack<Cell> pending = new Stack<Cell>();
	
	private WeakReference<TileView> view;
	
	private RenderTask renderTask = null; 		//AsyncTask
	
	private boolean ready = false; 		//set when a bitmap was obtained from the pool
	
	private BitmapUser bitmapUser = BitmapUser.NONE;
	
	Tile(PuzzleFragment game, TileSet tileSet, 
									int row, int column) {
		this.row = row;
		this.column = column;
		zoom = tileSet.zoomLevel;
		this.tileSet = new WeakReference<TileSet>(tileSet);
		Rect bounds = tileSet.getTileBounds(row, column, new Rect());
		List<GridPoint> cells = game.cellsInside(bounds);
		// Non-null cells are counted first so that entries has exactly their size before it is
		// filled.
		int canonicalSize = 0;
		for (GridPoint pCell : cells) 
				if (game.cellAtCoord(pCell) != null) canonicalSize++;
		entries = new Cell[canonicalSize];
		int currentEntry = 0;
		for (GridPoint pCell : cells) {
			Cell nCell = game.cellAtCoord(pCell);
			if (nCell != null) entries[currentEntry++] = nCell;
		}
		
		RectF dst = GraphicsPool.obtainRectF();
		Rect rect = GraphicsPool.obtainRect();
		
		getBounds(rect);
		
		dst.set(rect);
		matrix = new ScaleMatrix();
		
		RectF src = GraphicsPool.obtainRectF();	//rect bounds of tile region
		src.set(bounds);
			
		// Maps the tile region from getTileBounds onto the padded bitmap bounds. At zoom 0 an area
		// 100 wide gives a region 104 wide mapped to 104, so the scale is 1. At zoom 1 a region
		// 204 wide is mapped to 104.
		matrix.setRectToRect(src, 
				dst, 		//dst as screen bounds = tile bitmap bounds
				Matrix.ScaleToFit.FILL);
		GraphicsPool.releaseRect(rect);
		GraphicsPool.releaseRectF(dst);
		GraphicsPool.releaseRectF(src);
		// True when the tile region reaches past the view rect; a full draw of such a tile also
		// draws the frame insets.
		clipped = !game.getViewRect(new Rect()).contains(bounds);
		reset();
	}

	Rect getBounds(Rect rect) {
		TileSet ts = getTileSet();
		if (ts == null) rect.set(0,0,0,0);
		else ts.getPaddedBounds(rect);
		return rect;
	}
	
	void clearView() {
		if (view != null) view.clear();
	}
	
	void setView(TileView view) {
		clearView(); 
		this.view = new WeakReference<TileView>(view);
	}
	
	private TileView getView() {
		return view == null ? null : view.get();
	}
	
	private TileSet getTileSet() {
		return tileSet.get();
	}
	
	/**
	 * Posts hide on the view's thread, which cancels any render and makes the view invisible.
	 */
	void requestRedraw() {
		final TileView view = getView();
		if (view == null) Log2.error("no tv!");
		else view.post(new Runnable() {
			
			@Override
			public void run() {
				view.hide();
			}
		});
	}
	
	/**
	 * A renderStamp of -1 makes the next render a full draw of every entry, so the queue is
	 * dropped.
	 */
	void reset() {
		pending.clear();
		dirty = true;
		renderStamp = -1;
	}
	
	boolean needsFullDraw() {
		return renderStamp < 0;
	}
	
	boolean isDirty() {
		return dirty;
	}
	
	boolean isRendering() {
		return renderTask != null 
				&& (renderTask.getStatus() == AsyncTask.Status.PENDING
				|| renderTask.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	void setReady(boolean state) {
		ready = state;
	}
	
	boolean isReady() {
		return ready;
	}
	
	boolean isDrawable() {
		return !dirty && ready;
	}
	
	/**
	 * Keeps a pending or running task unless it was cancelled; otherwise starts a fresh one.
	 */
	void startRender() {
		if (isRendering()) {
			if (!renderTask.isCancelled()) return;
		}
		renderTask = new RenderTask(this);
		renderTask.execute();
	}
	
	void cancelRender() {
		if (isRendering()) {
			synchronized (lock) {
				getView();
				// cancel(false) does not interrupt; a running task sees the cancellation through
				// its isCancelled checks.
				renderTask.cancel(false);
			}
		}
		renderTask = null;
	}
	
	/**
	 * Shows only an already rendered bitmap. A pool miss inside loadBitmap creates a bitmap and
	 * resets the tile, so dirty becomes true and the method returns false instead of drawing blank
	 * content.
	 */
	boolean drawCached(Canvas canvas, Paint paint) {
		if (!isDrawable() || isRendering()) return false;
		renderTask = null;
		synchronized (lock) {
			if (bitmapUser != BitmapUser.NONE) 
				Log2.error("bmpUser = " + bitmapUser);
			setBitmapUser(BitmapUser.UI);
			Bitmap render = loadBitmap();
			if (render == null || dirty) {
				setBitmapUser(BitmapUser.NONE);
				return false;
			}
			canvas.drawBitmap(render, 0, 0, paint);
			setBitmapUser(BitmapUser.NONE);
		}
		return true;
	}
	
	/**
	 * Renders any dirty content on the calling thread and then draws it, even when the tile is
	 * dirty.
	 */
	boolean drawNow(Canvas canvas, Paint paint) {
		if (isRendering()) return false;
		synchronized (lock) {
			if (bitmapUser != BitmapUser.NONE) 
				Log2.error("bmpUser = " + bitmapUser);
			setBitmapUser(BitmapUser.UI);
			Bitmap temp = renderBitmap();
			boolean bmpReady = (temp != null);
			if (bmpReady) canvas.drawBitmap(
					temp, 0, 0, paint); 
			setBitmapUser(BitmapUser.NONE);
			return bmpReady;
		}
	}
	
	private Bitmap renderBitmap() {
		PuzzleFragment g = PuzzleActivity.getFragment();
		if (g == null) return null;
		Bitmap bitmap = loadBitmap();
		if (bitmap == null) {
			return null;
		}
		// A clean bitmap already holds the current content.
		if (!dirty) return bitmap;
		Canvas scratchPad = GraphicsPool.obtainCanvas();
		scratchPad.setBitmap(bitmap);		//a scratch pad.
		scratchPad.setMatrix(matrix);
		// A full draw first paints the bitmap opaque black, with the insets over it for clipped
		// tiles, and then draws the entries.
		if (needsFullDraw()) {
			scratchPad.drawColor(Color.BLACK); //opaque black
			if (clipped) {
				PuzzleActivity activity = PuzzleActivity.getActiveInstance();
				if (activity != null) g.drawInsets(scratchPad, activity.views.frameInsets);
			}
		}
		drawPending(scratchPad);
		GraphicsPool.releaseCanvas(scratchPad);
		return bitmap;
	}
	
	private void drawEntry(Canvas canvas, Cell entry) {
		PuzzleFragment g = PuzzleActivity.getFragment();
		if (g != null) {
			Rect bounds = GraphicsPool.obtainRect();
			g.boundsOf(entry, bounds);
			entry.draw(canvas, bounds);
			GraphicsPool.releaseRect(bounds);
		}
	}
	
	/**
	 * The stamp is taken before drawing and stored afterwards. Without a view nothing is drawn and
	 * the tile stays dirty.
	 */
	private void drawPending(Canvas canvas) {
		if (!dirty || getView() == null) return;
		long stamp = BaseGameActivity.nextId();
		dirty = false;
		if (needsFullDraw()) {
			for (Cell entry : entries) {
				drawEntry(canvas, entry);
			}
			pending.clear();
		}
		else while (!pending.isEmpty()) {
			drawEntry(canvas, pending.pop());
		}
		renderStamp = stamp;
	}
	
	/**
	 * pool.get returns the cached bitmap or creates one through BitmapPool.create; ready mirrors
	 * whether a bitmap was obtained.
	 */
	Bitmap loadBitmap() {//call after sync
		if (getView() == null) return null;
		Bitmap bitmap = TileCache.getInstance().getPool().get(this);
		ready = (bitmap != null);
		return bitmap;
	}
	
	void addPending(Cell cell, long stamp) {
		// Before the first full draw every entry will be drawn anyway, so nothing is queued.
		if (needsFullDraw()) return;
		dirty = true; 
		// A cell already queued is not pushed again unless its stamp is older than the last render
		// stamp. For example, with renderStamp 10, a queued cell offered with stamp 7 is pushed a
		// second time.
		if (stamp < renderStamp || !pending.contains(cell)) pending.push(cell);
	}
	
	private void setBitmapUser(BitmapUser user) {
		bitmapUser = user;
	}
	
	BitmapUser getBitmapUser() {
		return bitmapUser;
	}

	/**
	 * Uses the same three fields as equals, so equal tiles find the same pool entry.
	 */
	@Override
	public int hashCode() {
		int result = zoom;
		result = 31 * result + row;
		result = 31 * result + column;
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Tile t = (Tile) o;
		if (zoom != t.zoom || row != t.row || column != t.column) 
			return false;

		return true;
	}
	
	@Override
	public String toString() {
		return "tile[" + row + "," + column 
				+ "]@" + zoom;
	}
	
	/**
	 * Renders a tile off the UI thread and reports back on it; cancellation is checked both before
	 * and after taking the tile lock.
	 */
	private static class RenderTask extends AsyncTask<Void, Void, Boolean> {
		
		private final Tile tile;
		
		RenderTask(Tile t) {
			tile = t;
		}

		// On a background thread...
		@Override
		protected Boolean doInBackground(Void... args) {
			return renderInBackground(args);
		}

		protected Boolean renderInBackground(Void... args) {
			if (tile.getView() == null) return false;
			if (isCancelled()) return false;
			boolean swapped = false;
			synchronized (tile.lock) {
				if (isCancelled()) return false;
				if (tile.bitmapUser != BitmapUser.NONE) 
					Log2.error("t.bmpUser = " + tile.bitmapUser);
				tile.setBitmapUser(BitmapUser.WORKER);
				swapped = tile.renderBitmap() != null;
				tile.setBitmapUser(BitmapUser.NONE);
			}
			// A render that finishes after a cancellation still reports false.
			return swapped && !isCancelled();
		}

		// Back on the uiThread ...
		@Override
		protected void onPostExecute(Boolean result) {
			onRendered(result);
		}
		
		/**
		 * On success it posts refresh(false), which shows or invalidates the view without starting
		 * another render.
		 */
		protected void onRendered(Boolean result) {
			if (!(result == null || !result)) {
				TileView view = tile.getView();
				if (view != null) {
					if (isCancelled()) view.hide();
					else {
						final TileView v = view;
						v.post(new Runnable() {
							
							@Override
							public void run() {
								v.refresh(false);
							}
						});
					}
				}
			}
		}
		
		@Override
		protected void onCancelled(Boolean result) {
			onRenderCancelled(result);
		}
		
		//onCancelled
		protected void onRenderCancelled(Boolean result) {
			TileView view = tile.getView();
			if (view == null) Log2.error("no tv!");
			else view.hide();
		}
	}

}
