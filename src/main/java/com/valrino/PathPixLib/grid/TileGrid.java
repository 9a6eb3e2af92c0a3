/*
 * Holds one zoom level's tiles as a row-by-column array of TileView objects and manages which of
 * them are shown, loaded and refreshed. The constructor copies the tile set's cell range and pixel
 * rectangles and creates a view per cell. It then fixes a center-outward spiral order, which
 * addViews, removeViews, recycle, unloadTiles, restoreTiles and the all-shown refresh paths
 * follow. updateVisibleTiles keeps shownTiles in step with the viewport. The refresh methods act
 * only while the grid is enabled, on the whole grid or on shownTiles alone. hideArea hides the
 * block of this grid's tiles that a tile from a higher zoom maps onto.
 */
package com.valrino.PathPixLib.grid;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.valrino.PathPixLib.CellRange;
import com.valrino.PathPixLib.GraphicsPool;
import com.valrino.PathPixLib.GridPoint;
import android.widget.AbsoluteLayout;
import com.valrino.logging.Log2;

public class TileGrid
{
    /**
     * Indexed as [row][col] and filled for every index from 0 to the bounds' maximum row and
     * column.
     */
    private final TileView[][]   tiles;
    /**
     * The same views as tiles, ordered from the grid's center outward; built once by
     * buildSpiralOrder.
     */
    private final TileView[]     orderedTiles;

    private final CellRange      bounds;
    private final Rect           pixelRect;
    private final Rect           visibleRect;
    final int          scaleFactor;
    private final String         label;
    private final TileSet        tileSet;
    private       boolean        enabled    = false;
    /**
     * Cell range last found visible by updateVisibleTiles; the refresh methods walk it unless it
     * covers all of bounds.
     */
    private final CellRange      shownTiles = new CellRange();


////////////////////////////////////////////////////////////////////////////////


    TileGrid(Activity activity, TileSet tileSet)
    {
        this.scaleFactor = tileSet.zoomLevel;
        this.bounds      = tileSet.copyGridInto(new CellRange());
        this.pixelRect   = tileSet.getArea(new Rect());
        this.visibleRect = tileSet.getMapBounds(new Rect());
        this.label       = tileSet.name;
        this.tileSet     = tileSet;

        this.tiles   = new TileView[this.bounds.getRowCount()][this.bounds.getColCount()];
        for (int row = 0; row <= this.bounds.getMaxRow(); row++)
        {
            for (int col = 0; col <= this.bounds.getMaxCol(); col++)
            {
                TileView tv = new TileView(activity, this, tileSet.getTile(row, col));
                this.tiles[row][col] = tv;
            }
        }

        // Runs after the loop because it reads the filled tiles array.
        this.orderedTiles = buildSpiralOrder();
    }


////////////////////////////////////////////////////////////////////////////////


    private TileView[] buildSpiralOrder()
    {
        // The result is sized from the tile set's count, so that count must equal rows times
        // columns for every slot to be filled exactly once; tiles must have at least one row.
        int tilesToLoad = tileSet.countTiles();
        int    rows   = this.tiles.length;
        int    cols   = this.tiles[0].length;

        //
        // build a list of tiles to load based on the distance from the center
        // of the grid.
        //
        // alternate going up/down and left/right, moving outward.
        //
        TileView[] sp = new TileView[tilesToLoad];
        int      row    = rows / 2;
        // For an even count, up (and left below) sits one before the center index so the center
        // block is two cells wide on that axis; for an odd count it equals the center.
        int      up     = rows % 2 == 0 ? row - 1 : row;
        int      col    = cols / 2;
        int      left   = cols % 2 == 0 ? col - 1 : col;
        int      next   = 0;
        sp[next++] = this.tiles[row][col];
        if (left != col)
        {
            sp[next++] = this.tiles[row][left];
        }
        if (up != row)
        {
            sp[next++] = this.tiles[up][left];
            if (left != col)
            {
                sp[next++] = this.tiles[up][col];
            }
        }

        // Loops while any side can still grow outward. Example 3x3: one pass with up=0, row=2,
        // left=0, col=2 adds 3+1+3+1 cells after the center.
        while (   (up   > 0)
               || (row  < rows - 1)
               || (left > 0)
               || (col  < cols - 1))
        {
            up--;
            row++;
            left--;
            col++;

            if (up >= 0)
            {
                for (int c = Math.min(col, cols - 1); c >= Math.max(left, 0); c--)
                {
                    sp[next++] = this.tiles[up][c];
                }
            }
            if (left >= 0)
            {
                // Row limits exclude up and row themselves because the top and bottom rows are
                // added by the row loops.
                for (int r = Math.max(up + 1, 0); r <= Math.min(row - 1, rows - 1); r++)
                {
                    sp[next++] = this.tiles[r][left];
                }
            }
            if (row <= rows - 1)
            {
                for (int c = Math.max(left, 0); c <= Math.min(col, cols - 1); c++)
                {
                    sp[next++] = this.tiles[row][c];
                }
            }
            if (col <= cols - 1)
            {
                for (int r = Math.min(row - 1, rows - 1); r >= Math.max(up + 1, 0); r--)
                {
                    sp[next++] = this.tiles[r][col];
                }
            }
        }
        return sp;
    }


    /**
     * True when the visible range covers the whole grid, letting refreshes walk orderedTiles
     * center-first instead of shownTiles.
     */
    private boolean isAllShown() { return shownTiles.equalsRange(bounds); }


    /**
     * Cancels pending renders for every view, walking the spiral from the outermost tile inward.
     */
    public void recycle()
    {
        for (int t = this.orderedTiles.length - 1; t >= 0; t--)
        {
            this.orderedTiles[t].cancelTileRender();
        }
    }


    void removeViews(ViewGroup mapView)
    {
        for (TileView t : this.orderedTiles)
        {
            t.hide();
            mapView.removeView(t);
        }
    }


    /**
     * Hides the block of this grid's views that a tile of higher zoom maps onto; each zoom step
     * doubles the block side. Example: scaleFactor 2, t.zoom 4, t.row 3, minRow 0 gives subScale 4
     * and rows 12 to 15, clipped to the grid's last row. Columns are found the same way from
     * t.column.
     */
    void hideArea(Tile t)
    {
        // A tile at or below this grid's zoom is logged as an error and nothing is hidden.
        if (t.zoom <= scaleFactor)
        {
            Log2.error("t.sfactor = " + t.zoom + " <= " + scaleFactor);
            return;
        }

        int subScale = 1 << (t.zoom - scaleFactor);
        int minRow = bounds.getMinRow();
        int c1 = minRow + (t.row - minRow) * subScale;
        int cf = Math.min(c1 + subScale - 1, bounds.getMaxRow());
        int minCol = bounds.getMinCol();
        int r1 = minCol + (t.column - minCol) * subScale;
        int rf = Math.min(r1 + subScale - 1, bounds.getMaxCol());
        // Here c walks rows and r walks columns, matching the [row][col] indexing.
        for (int c = c1; c <= cf; c++)
        {
            for (int r = r1; r <= rf; r++)
            {
                tiles[c][r].hide();
            }
        }
    }


    /**
     * Forces a refresh of the views in view, only while enabled, passing the flag to each TileView
     * unchanged.
     */
    public void refreshTiles(boolean refresh)
    {
        if (this.enabled)
        {
            if (isAllShown())
            {
                for (TileView t : this.orderedTiles)
                {
                    t.refresh(refresh);
                }
            }
            else
            {
                for (GridPoint loc : this.shownTiles)
                {
                    this.tiles[loc.row][loc.col].refresh(refresh);
                }
            }
        }
    }


    /**
     * Converts the viewport to a cell range and marks tiles that left it unloaded and tiles that
     * entered it loaded. Returns true only when the range changed; an unchanged range does no
     * work.
     */
    public boolean updateVisibleTiles(Rect viewBounds, boolean refresh)
    {
        boolean   changed = false;
        // Copied because Rect.intersect overwrites the rectangle it is called on with the
        // intersection.
        Rect vb  = new Rect(viewBounds);
        CellRange vt = new CellRange();
        boolean   hi = vb.intersect(visibleRect);
        if (!hi)
        {
            vt.clear();                                         // no tiles
        }
        else
        {
            // When the viewport covers the whole map, the full bounds are taken directly instead
            // of converting pixels to cells.
            if (vb.equals(visibleRect))
            {
                vt.copyFrom(this.bounds);                       // all tiles
            }
            else
            {
                vt.setFromRects(vb, this.pixelRect);
            }
        }

        // Both diff loops compare against the old shownTiles, so it is replaced only after them.
        if (!this.shownTiles.equalsRange(vt))
        {
            for (GridPoint c : this.shownTiles)
            {
                if (!vt.contains(c))
                {
                    this.tiles[c.row][c.col].setLoaded(false);
                }
            }

            for (GridPoint c : vt)
            {
                if (!this.shownTiles.contains(c))
                {
                    this.tiles[c.row][c.col].setLoaded(true);
                    // Only views that report ready get their bitmap loaded now; with refresh set,
                    // each newly shown view is also asked to redraw if needed.
                    if (this.tiles[c.row][c.col].isTileReady())
                    {
                        this.tiles[c.row][c.col].getTile().loadBitmap();
                    }
                    if (refresh)
                    {
                        this.tiles[c.row][c.col].refreshIfNeeded(true);
                    }
                }
            }
            this.shownTiles.copyFrom(vt);
            changed = true;
        }
        return changed;
    }


    void unloadTiles()
    {
        for (TileView t : this.orderedTiles)
        {
            t.clearTile();
        }
    }


    void addViews(ViewGroup mapView)
    {
        // One pooled Rect is reused for every tile's bounds and returned to the pool after the
        // loop.
        Rect    tr = GraphicsPool.obtainRect();
        for (TileView t : orderedTiles)
        {
            tileSet.getTileBounds(t.row, t.column, tr);
            // Each view starts hidden and is placed absolutely at its tile's pixel bounds.
            t.hide();
            AbsoluteLayout.LayoutParams lp =
                new AbsoluteLayout.LayoutParams(tr.width(), tr.height(),
                                           tr.left, tr.top);
            mapView.addView(t, lp);
        }
        GraphicsPool.releaseRect(tr);
    }


    /**
     * Same tile selection as refreshTiles, but each view decides through refreshIfNeeded whether
     * to redraw.
     */
    public void refreshTilesIfNeeded(boolean refresh)
    {
        if (this.enabled)
        {
            if (isAllShown())
            {
                for (TileView t : this.orderedTiles)
                {
                    t.refreshIfNeeded(refresh);
                }
            }
            else
            {
                for (GridPoint loc : this.shownTiles)
                {
                    this.tiles[loc.row][loc.col].refreshIfNeeded(refresh);
                }
            }
        }
    }


    /**
     * Gates both refresh methods; updateVisibleTiles runs regardless.
     */
    void setEnabled(boolean in) { this.enabled = in; }
    boolean isEnabled()    { return this.enabled; }


    /**
     * Reloads bitmaps for ready tiles nearest the center, at most as many as the tile cache pool
     * holds. Example: 36 tiles and a pool of 20 reload only the first 20 spiral entries.
     */
    public void restoreTiles()
    {
        // make sure dropped tiles are re-bound again
        int first = Math.min(this.tileSet.countTiles(), TileCache.getInstance().getPool().maxSize());
        for (int t = 0; t < first; t++)
        {
            Tile tile = this.orderedTiles[t].getTile();
            if (tile.isReady())
            {
                tile.loadBitmap();
            }
        }
    }


    @Override
    public String toString()
    {
        return "tvs:" + this.label + ":@" + this.scaleFactor;
    }


}
