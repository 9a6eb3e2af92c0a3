/*
 * A View showing one tile, scaled by 2^scale, that stays visible only while its grid is enabled
 * and the view is loaded. refresh either starts a background render, makes the view visible or
 * invalidates it. onDraw first tries the cached bitmap. If that fails right after a pass that did
 * show a bitmap, it starts a background render. If the previous pass already showed nothing, it
 * renders synchronously. After a zoomed view draws, it asks the PLAY grid to hide the area beneath
 * its tile.
 */
package com.valrino.PathPixLib.grid;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.valrino.PathPixLib.GraphicsPool;

import java.lang.ref.WeakReference;

class TileView extends View {
	
	final int row;
	
	final int column;
	
	private boolean loaded = false;
	
	/** Scale exponent of the view: the tile is drawn scaled by 2^scale. */
	private final int scale;
	
	private final Tile tile;
	
	private boolean bitmapShown = true;
	
	private final WeakReference<TileGrid> controller;
	
	TileView(Activity activity, TileGrid c, Tile t) {
		super(activity);
		row = t.row;
		column = t.column;
		scale = c.scaleFactor;
		controller = new WeakReference<TileGrid>(c);
		tile = t;
		tile.setView(this);
	}
	
	private TileGrid getController() {
		return controller.get();
	}
	
	private boolean isControllerActive() {
		TileGrid c = getController();
		return (c != null && c.isEnabled());
	}
	
	Tile getTile() {
		return tile;
	}
	
	/**
	 * With yield true, a tile that is not drawable is handed to a background render. With yield
	 * false, bitmapShown is cleared, so the next onDraw falls back to a synchronous render if the
	 * cache fails.
	 */
	void refresh(boolean yield) { 
		if (isTileRendering()) {
			return;
		}
		if (!isControllerActive()) {
			if (isVisible()) hide(); 
			return;
		}
		if (!loaded) {
			if (isVisible()) hide();
			return;
		}
		bitmapShown = yield;
		if (yield && !tile.isDrawable()) {
			tile.startRender();
			bitmapShown = false;
		} else if (!isVisible()) { 
			post(new Runnable() {
				
				@Override
				public void run() {
					setVisibility(View.VISIBLE);
				}
			});
		}
		else postInvalidate();
	}
	
	/**
	 * Cancels any render before hiding, so a late result does not act on a view that is no longer
	 * showing.
	 */
	void hide() { 
		cancelTileRender();
		if (isVisible()) {
			setVisibility(View.INVISIBLE);
		}
	}
	
	void refreshIfNeeded(boolean yield) {
		if (tile.isDirty() || !isVisible()) refresh(yield);
	}
	
	void setLoaded(boolean b) {
		loaded = b;
	}
	
	boolean isVisible() {
		return (getVisibility() == View.VISIBLE);
	}
	
	boolean isTileReady() {
		return tile.isReady();
	}
	
	void cancelTileRender() {
		tile.cancelRender();
	}
	
	boolean isTileRendering() {
		return tile.isRendering();
	}
	
	void clearTile() {
		tile.clearView();
	}
	
	//INHERITED VIEW METHODS:
	
	@Override
	public void invalidate() {
		super.invalidate();
	}
	
	@Override
	public void invalidate(int l, int t, int r, int b) {
		super.invalidate(l, t, r, b);
	}
	
	@Override
	public void invalidate(Rect dirty) {
		super.invalidate(dirty);
	}
	
	@Override
	public String toString() {
		return "tv[" + row + "," + column 
				+ "]@" + scale;
	}
	
	@Override
	protected void onDraw(Canvas canvas) { //protected in View
		if (isTileRendering()) return;
		if (!isControllerActive()) {
			if (isVisible()) hide();
			return;
		}
		if (!loaded) {
			if (isVisible()) hide();
			return;
		}
		if (!isVisible()) {
			post(showRunnable);
			return;
		}
		Paint paint = GraphicsPool.obtainPaint();
		canvas.save();
		// With scale 1, a 104-pixel bitmap is drawn 208 pixels wide.
		canvas.scale(1 << scale, 1 << scale);
		boolean drawn = tile.drawCached(canvas, paint);
		if (drawn) bitmapShown = true;
		else if (!bitmapShown) {
			tile.drawNow(canvas, paint);
			bitmapShown = true;
			drawn = true;
		}
		canvas.restore();
		GraphicsPool.releasePaint(paint);
		if (!drawn) {
			tile.startRender();
			bitmapShown = false;
		}
		// Only a zoomed view, drawn while its grid is enabled, hides the matching area in the PLAY
		// grid.
		if (drawn && scale > 0 && isControllerActive()) {
			TileGrid c = TileCache.getInstance()
							.getView(TileCache.Mode.PLAY);
			if (c != null) c.hideArea(tile);
		}
	}
	
	private final Runnable showRunnable = new Runnable() {
		
		@Override
		public void run() {
			setVisibility(View.VISIBLE);
		}
	};
	
}
