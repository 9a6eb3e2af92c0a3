/*
 * Splits the puzzle's grid rect into equal tile areas at one zoom level and creates a Tile for
 * each slot. For every cell it precomputes the tiles listed for that cell's bounds, so offerTile
 * can queue a changed cell on just those tiles. A zoom-0 set is built from a block rect. A zoomed
 * set takes the base set's area, shifted left by the zoom level, and reuses the base set's padded
 * bitmap bounds, so every zoom level uses bitmaps of the same size.
 */
package com.valrino.PathPixLib.grid;

import android.graphics.Point;
import android.graphics.Rect;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.CellRange;
import com.valrino.PathPixLib.GridPoint;
import com.valrino.PathPixLib.PuzzleFragment;
import com.valrino.logging.Log2;

public final class TileSet {

	public final int zoomLevel;
	
	final String name;
	
	private final Rect area;
	
	private final Rect mapBounds;
	
	private final Rect paddedBounds;
	
	private final CellRange grid;
	
	private final Tile[][] tiles;
	
	private final Tile[][][] cellTiles; 	//each Tile[] holds the tiles
											//covering a single entry
	TileSet(PuzzleFragment game, String prefix, Rect region) {
		zoomLevel = 0;
		name = prefix;
		mapBounds = game.getGridRect(new Rect());
		GridPoint upperLeftCell = CellRange.toCell(
				new Point(mapBounds.left, mapBounds.top), 
				region, new GridPoint());
		// Moves the region by whole multiples of its own width and height, to the tile index that
		// holds the grid's top-left corner.
		region.offset(upperLeftCell.col * region.width(), 
				upperLeftCell.row * region.height());
		area = new Rect(region);
		// The area grown by 2 on each side, matching the inset in getTileBounds; pool bitmaps are
		// sized from this.
		paddedBounds = new Rect(0, 0, region.width() + 4, region.height() + 4);
		grid = new CellRange().setFromRects(mapBounds, region);
		tiles = new Tile[grid.getRowCount()][grid.getColCount()];
		cellTiles = new Tile[game.getRows()][game.getCols()][];
		populate(game);
	}
	
	TileSet(PuzzleFragment game, String prefix, TileSet baseTS, int sFactor) {
		zoomLevel = sFactor;
		name = prefix;
		mapBounds = game.getGridRect(new Rect());
		if (sFactor < 0) Log2.fatal("sFactor is negative: " + sFactor);
		if (baseTS.zoomLevel != 0) Log2.fatal("baseTS sFactor is not 0: " 
				+ baseTS.zoomLevel);
		// Shifting by the zoom level doubles each side per step. A base area 100 wide with sFactor
		// 2 gives 400.
		Rect dst = new Rect(0, 0, 
				baseTS.area.width() << sFactor, 
				baseTS.area.height() << sFactor);
		dst.offset(baseTS.area.left, baseTS.area.top);
		area = new Rect(dst);
		paddedBounds = baseTS.getPaddedBounds(new Rect());
		grid = new CellRange().setFromRects(mapBounds, area);
		tiles = new Tile[grid.getRowCount()][grid.getColCount()];
		cellTiles = new Tile[game.getRows()][game.getCols()][];
		populate(game);
	}
	
	private void populate(PuzzleFragment game) {
		for (GridPoint p : grid) {
			tiles[p.row][p.col] = 
					new Tile(game, this, p.row, p.col);
		}
		CellRange cellRange = new CellRange();
		Rect bounds = new Rect();
		Rect cellTileBounds = getTileBounds(0, 0, new Rect());
		for (Cell cell : game) {
			game.boundsOf(cell, bounds);
			// Lists the tile indices whose bounds relate to this cell; the array is sized from the
			// count before it is filled.
			cellRange.setFromRects(bounds, area, cellTileBounds);
			cellTiles[cell.row][cell.column] 
					= new Tile[cellRange.getCellCount()];
			int cellTile = 0; 
			for (GridPoint p : cellRange.toArray()) {
				cellTiles[cell.row][cell.column][cellTile++]
					= tiles[p.row][p.col];
			}
		}
	}
	
	public Rect getArea(Rect rect) {
		rect.set(area);
		return rect;
	}
	
	/**
	 * Moves the area by whole tile sizes and grows it by 2 on every side, so neighbouring tiles
	 * overlap by 4. For example, area (200,100,300,200) at row 1, column 2 gives (400,200,500,300)
	 * and then (398,198,502,302).
	 */
	public Rect getTileBounds(int row, int col, Rect rect) {
		getArea(rect);
		rect.offset(rect.width() * col, rect.height() * row);
		rect.inset(-2, -2);
		return rect;
	}
	
	public int countTiles() {
		return grid.getCellCount();
	}
	
	Rect getPaddedBounds(Rect rect) {
		rect.set(paddedBounds);
		return rect;
	}
	
	Rect getMapBounds(Rect rect) {
		rect.set(mapBounds);
		return rect;
	}
	
	Tile getTile(int row, int column) {
		return tiles[row][column];
	}
	
	CellRange copyGridInto(CellRange gridCopy) {
		gridCopy.copyFrom(grid);
		return gridCopy;
	}
	
	/**
	 * Removes only tiles that hold a bitmap; each removal runs BitmapPool.entryRemoved, which
	 * resets the tile and hides its view.
	 */
	public void releaseTiles() {
		for (Tile[] tileRow : tiles) {
			for (Tile tile : tileRow) {
				if (tile.isReady()) TileCache.getInstance()
					.getPool().remove(tile);
			}
		}
		
	}
	
	/**
	 * Marks every tile listed for the cell as dirty and queues the cell on it.
	 */
	void offerTile(Cell cell, long stamp) {
		for (Tile tile : cellTiles[cell.row][cell.column]) {
			tile.addPending(cell, stamp);
		}
	}
	
	void resetTiles() {
		for (Tile[] tileRow : tiles) {
			for (Tile tile : tileRow) {
				tile.reset();
			}
		}
	}
	
	void releaseBuffers() {
		
	}
	
	@Override
	public String toString() {
		return "TS@" + name;
	}
}
