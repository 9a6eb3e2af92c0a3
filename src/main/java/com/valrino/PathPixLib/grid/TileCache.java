/*
 * A process-wide singleton that links the puzzle to its tiled drawing. It holds the tile set for
 * each mode, the grids of views built over them, and one BitmapPool of 256 bitmaps shared by every
 * tile. setup builds the sets, attachActivity builds grids for them, showViews adds the grids to a
 * layout, dispatchEntry forwards each changed cell to every active set, and release tears all of
 * it down. When the scale factor is 0, PLAY and VIEW share one set and one grid.
 */
package com.valrino.PathPixLib.grid;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleFragment;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class TileCache {
	
	/**
	 * The holder class is initialised on the first getInstance call, and JVM class initialisation
	 * makes that creation happen only once.
	 */
	private static class Holder {
		
		static final TileCache instance = new TileCache();
		
	}

	private final int cellsPerTileSide = 5;
	
	private final EnumMap<Mode, TileSet> tileSets = 
			new EnumMap<Mode, TileSet>(Mode.class);
	
	private final List<TileSet> activeSets = 
			new ArrayList<TileSet>();
	
	private final List<TileGrid> views = 
			new ArrayList<TileGrid>();
	
	private final EnumMap<Mode, TileGrid> viewsByMode = 
			new EnumMap<Mode, TileGrid>(Mode.class);
	
	private final BitmapPool pool = new BitmapPool(256);
	
	public enum Mode {
		PLAY, VIEW
	}
	
	private TileCache() {
		
	}
	
	public static TileCache getInstance() {
		return Holder.instance;
	}
	
	public TileSet getTileSet(Mode mode) {
		return tileSets.get(mode);
	}
	
	public void setPoolSize(int i) {
		pool.resize(i);
	}
	
	/**
	 * When both modes share a set, only one grid is built and it is registered under both modes,
	 * so views holds a single grid.
	 */
	public void attachActivity(Activity activity) {
		viewsByMode.clear();
		views.clear();
		TileSet playTS = tileSets.get(Mode.PLAY);
		TileGrid grid = new TileGrid(activity, playTS);
		viewsByMode.put(Mode.PLAY, grid);
		views.add(grid);
		TileSet viewTS = tileSets.get(Mode.VIEW);
		if (playTS != viewTS) {
			grid = new TileGrid(activity, viewTS);
	    	views.add(grid);
		}
		viewsByMode.put(Mode.VIEW, grid);
	}

	public void removeViews(ViewGroup layout) {
		for (TileGrid grid : views) grid.removeViews(layout);
	}
	
	/**
	 * The VIEW grid is added first, and a distinct PLAY grid is added after it.
	 */
	public void showViews(ViewGroup layout) {
		TileGrid grid = viewsByMode.get(Mode.VIEW);
    	grid.addViews(layout);
		if (!isSingleSet()) { 
			grid = viewsByMode.get(Mode.PLAY);
			grid.addViews(layout);
		}
	}
	
	public void clearPool() {
		pool.clearAll();
	}
	
	public boolean isSingleSet() {
		return activeSets.size() <= 1;
	}
	
	public void dispatchEntry(Cell cell, long stamp) {
		for (TileSet tileSet : activeSets) {
			tileSet.offerTile(cell, stamp);
		}
	}
	
	/**
	 * Enables only the grid for the given mode. A shared grid is enabled because it matches on
	 * both passes. Returns null if either mode has no grid.
	 */
	public TileGrid showMode(Mode mode) {
		TileGrid tileGrid = viewsByMode.get(mode);
		if (tileGrid == null) return null;
		for (Mode triggerMode : Mode.values()) {
			TileGrid triggerGrid = viewsByMode.get(triggerMode);
			if (triggerGrid == null) return null;
			boolean enabled = (triggerGrid == tileGrid);
			triggerGrid.setEnabled(enabled);
		}
		return tileGrid;
	}
	
	public void flushPool() {
		pool.onFlush();
	}
	
	BitmapPool getPool() {
		return pool;
	}
	
	TileGrid getView(Mode mode) {
		return viewsByMode.get(mode);
	}
	
	/**
	 * cellRect is the bounds of a 5-by-5 block of cells. A nonzero sf builds the VIEW set from the
	 * PLAY set with each area side multiplied by 2^sf.
	 */
	public void setup(PuzzleFragment puzzleContext, int sf) {
		tileSets.clear();
		activeSets.clear();
		Rect cellRect = puzzleContext.blockBounds(
				cellsPerTileSide, new Rect());
		String prefix = (sf == 0) ? 
				"COMBO" : Mode.PLAY.toString();
		TileSet tileSet = new TileSet(puzzleContext, prefix, cellRect);
		tileSets.put(Mode.PLAY, tileSet);
		activeSets.add(tileSet);
		if (sf == 0) {
			tileSets.put(Mode.VIEW, tileSet);
		} else {
			tileSet = new TileSet(puzzleContext, Mode.VIEW.toString(), 
						tileSets.get(Mode.PLAY), sf);
			tileSets.put(Mode.VIEW, tileSet);
			activeSets.add(tileSet);
		}
	}
	
	public void pauseViews() {
		for (TileGrid gridView : views) {
			gridView.recycle();
		}
	}
	
	/**
	 * Views are recycled and the pool is cleared before the sets and grids are dropped.
	 */
	public void release() {
		pauseViews();
		pool.clearAll();
		for (TileSet tileSet : activeSets) {
			tileSet.releaseBuffers();
		}
		tileSets.clear();
		activeSets.clear();
		for (TileGrid gridView : views) {
			gridView.unloadTiles();
		}
		viewsByMode.clear();
		views.clear();
	}
	
	public void resetTiles() {
		for (TileSet tileSet : activeSets) {
			tileSet.resetTiles();
		}
	}
}
