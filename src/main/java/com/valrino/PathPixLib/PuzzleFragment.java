/*
 * Holds a path-puzzle grid as a row-major array of cells, and subclasses supply the
 * geometry-specific mapping between cells and pixels. setPuzzle must run first to set the size,
 * then initGrid builds cells for the current geometry, reads the bundled puzzle's palette and cell
 * data, and indexes the endpoint cells. Saved progress is read back through loadFrom and written
 * by writeStates, two direction bytes per cell, then rebuilt into paths. During input tryMove
 * grows or trims the current path, while the finished and solved flags track completion. Grid
 * images are rendered for thumbnails, PNG export and a lazily built picture that lock guards.
 */
package com.valrino.PathPixLib;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.valrino.PathPixLib.grid.TileCache;
import com.valrino.PixLib.ScaleMatrix;
import com.valrino.logging.Log2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * extend puzzlefragment with classes derived from baseCell
 * that implement the cells for square and hex puzzles
 */
public abstract class PuzzleFragment extends Fragment implements Iterable<Cell>
{
    /**
     * The number of rows and columns in the grid
     */
    protected int rows, cols;

    /**
     * Offset used when saving an image, where the drawing is shifted by insets.horizontal minus
     * this value before scaling.
     */
    protected int borderWidth;

    /**
     * the recommended size of the puzzle grid.
     * The field may have an extra margin outline
     * that uses the extra space in the view, so
     * the size is slightly larger than the grid itself.
     */
    protected Rect viewRect;
    /**
     * Bounds of the cells themselves, copied out by getGridRect and getGridBounds.
     */
    protected Rect gridRect;

    /**
     * The cells in the grid
     */
    private Cell[][] cells;
    /**
     * Every cell that reported isConnected when the grid was built, sized exactly in initGrid.
     * Path rebuilding, completion painting and state assignment iterate only these.
     */
    private Cell[] endpoints;
    /**
     * Subset of endpoints whose isMultiple is true; updateFinished and withinLimit look only at
     * these.
     */
    private Cell[] multiCellEndpoints;

    /**
     * Shared sentinel for "no side"; legacy bytes 0 and 255 map to it, and writeDirection writes
     * it in place of null.
     */
    private static final GridDirection noDirection = Geometry.getNoDirection();

    /**
     * Index of puzzle config that this object was built from
     */
    private int selectedIndex = -1;

    /**
     * Static, so it is shared by every instance; initGrid sets it to PICTURE for rectangular grids
     * and MOSAIC for hex, and applyCompletion paints solved groups with it.
     */
    private static Cell.CellState solvedState = null;

    protected int cellSize;

    /**
     * Set only at the very end of initGrid, after cells, puzzle data and endpoint arrays all
     * exist.
     */
    protected boolean ready = false;
    private boolean solved = false;

    private boolean finished = false;

    /**
     * Lazily rendered grid image; reads and writes that create or clear it go through lock so the
     * background task and callers don't render twice.
     */
    private Bitmap picture = null;
    private final Object lock = new Object();

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public PuzzleFragment()
    {
        // A retained fragment survives activity recreation, so the loaded grid and path state are
        // kept across configuration changes.
        setRetainInstance(true);
    }

    /**
     * Reads the puzzle header and returns the palette size, or 0 when the header doesn't fit this
     * grid. Layout: row and column shorts that must equal grows and gcols, a palette-size byte
     * masked to 0..255, 15 skipped bytes, a geometry character that must be 'R' for RECT or 'H'
     * for HEX, then 20 skipped bytes, 41 bytes in all. On a size mismatch the reader stops after
     * the two shorts.
     */
    static int readPaletteSize(DataFileReader j,
                             int grows, int gcols)
    {
        int paletteSize = 0;
        short gr = j.readShort();
        short gc = j.readShort();
        boolean ok = gr == grows && gc == gcols;
        if (!ok)
        {
            Log2.error("size mismatch: expected " + grows + "x" + gcols
                    + " received " + gr + "x" + gc);
        }
        else
        {
            paletteSize = j.readByte() & 0x0ff;
            j.skipBytes(15);
            char fg = (char) j.readByte();
            // Any geometry other than RECT or HEX keeps '?', so the check below fails for it.
            int ftest = '?';
            switch (Geometry.getGeometry())
            {
                case RECT:
                    ftest = 'R';
                    break;

                case HEX:
                    ftest = 'H';
                    break;
            }
            if (fg != ftest)
            {
                Log2.error("wrong geometry: found '" + fg
                    + "', expected '" + (char)ftest + "'");
                paletteSize = 0;
            }
            else
                j.skipBytes(20);
        }
        return paletteSize;
    }

    /**
     * Draws every cell at a fixed cellPixels square into a new bitmap, with an optional one-cell
     * border coloured from the insets. Cells are placed by row and column directly, not by the
     * subclass bounds, hence the rectangular-only check.
     */
    private Bitmap renderBitmap(Cell.CellState mode, int cellPixels,
                                PuzzleActivity.Insets insets)
    {
        if (Geometry.getGeometry() != Geometry.RECT)
        {
            Log2.fatal("can only make crude bmps for rectangular geometry");
        }
        // Only THUMB mode gets a background fill under the cells; other modes leave it
        // transparent.
        int bg = mode == Cell.CellState.THUMB ? Cell.cellColor : 0;
        int borderWidth = 0;
        // A border exists only when insets are given and insets.horizontal is positive, and it is
        // then exactly one cell wide.
        if (insets != null && insets.horizontal > 0)
        {
            borderWidth = cellPixels;
        }

        // The bitmap size includes the border on both sides; for example 10 columns at 4 pixels
        // with a 4-pixel border gives 48 pixels wide.
        Rect gridRect = GraphicsPool.obtainRect();
        gridRect.set(0, 0, getCols() * cellPixels + 2*borderWidth,
                getRows() * cellPixels + 2*borderWidth);
        Bitmap bitmap = Bitmap.createBitmap(gridRect.width(), gridRect.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = GraphicsPool.obtainCanvas();
        canvas.setBitmap(bitmap);

        if (borderWidth > 0)
        {
            // Splits the border between the two inset colours by the ratio right/horizontal, and
            // any split strictly inside the border snaps to the middle. With borderWidth 4 and
            // right/horizontal of 1/4, round(1.0) is 1, which becomes round(2.0), so 2.
            int split = Math.round((float) borderWidth * insets.right
                                / insets.horizontal);
            if (split != 0 && split != borderWidth)
                split = Math.round(borderWidth / 2f);

            Paint paint = GraphicsPool.obtainPaint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(false);

            if (split == 0)
            {
                //top-left side is all borderTop
                bitmap.eraseColor(insets.top);
                gridRect.inset(borderWidth, borderWidth);
            }
            else if (split == borderWidth)
            {
                //bottom-right side is all borderBottom
                bitmap.eraseColor(insets.bottom);
                gridRect.inset(borderWidth, borderWidth);
            }
            else
            {
                //outer part is bottom, inner part is top
                bitmap.eraseColor(insets.bottom);
                // gridRect is shrunk in two steps, first to the colour boundary and then by the
                // rest, so it always ends on the cell area. With borderWidth 4 and split 2, the
                // outer 2 pixels keep the bottom colour and the inner 2 pixels get the top colour.
                gridRect.inset(split, split);
                paint.setColor(insets.top);
                canvas.drawRect(gridRect, paint);
                gridRect.inset(borderWidth - split, borderWidth - split);
            }
            if (bg != 0)
            {
                paint.setColor(bg);
                canvas.drawRect(gridRect, paint);
            }
            GraphicsPool.releasePaint(paint);
        } else if (bg != 0) bitmap.eraseColor(bg);

        Rect cellRect = GraphicsPool.obtainRect();
        for (Cell cv : this)
        {
            cellRect.set(cv.column * cellPixels, cv.row * cellPixels,
                    (cv.column + 1) * cellPixels, (cv.row + 1) * cellPixels);
            // Cell rectangles are computed from the origin and then pushed past the border.
            cellRect.offset(borderWidth, borderWidth);

            cv.drawOverlay(canvas, cellRect, mode);
        }
        // The pooled rect, canvas and paint are handed back here; the bitmap is returned and now
        // belongs to the caller.
        GraphicsPool.releaseRect(cellRect);
        GraphicsPool.releaseCanvas(canvas);
        GraphicsPool.releaseRect(gridRect);
        return bitmap;
    }

    /**
     * Paints a band of the given width around cellsRect, but only on sides where the canvas clip
     * extends past the cells. The top and bottom strips include the corners, while the side strips
     * span only the cell height, so corners are not painted twice.
     */
    static void drawBorder(Canvas canvas, Rect cellsRect, int width, int color)
    {
        if (width > 0)
        {
            Paint paint = GraphicsPool.obtainPaint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);

            Rect bounds = GraphicsPool.obtainRect();
            canvas.getClipBounds(bounds);

            if (bounds.top < cellsRect.top)
                canvas.drawRect(cellsRect.left - width, cellsRect.top - width,
                        cellsRect.right + width, cellsRect.top, paint);

            if (bounds.bottom > cellsRect.bottom)
                canvas.drawRect(cellsRect.left - width, cellsRect.bottom,
                        cellsRect.right + width, cellsRect.bottom + width, paint);

            if (bounds.left < cellsRect.left)
                canvas.drawRect(cellsRect.left - width, cellsRect.top,
                        cellsRect.left, cellsRect.bottom, paint);

            if (bounds.right > cellsRect.right)
                canvas.drawRect(cellsRect.right, cellsRect.top,
                        cellsRect.right + width, cellsRect.bottom, paint);

            GraphicsPool.releaseRect(bounds);
            GraphicsPool.releasePaint(paint);
        }
    }

    /**
     * Loads the bundled puzzle with the given index into the cells.
     * @param game the owning activity
     * @param pindex index of the bundled puzzle
     */
    private void loadPuzzle(PuzzleActivity game, int pindex)
    {
        // After reading the 41-byte header, the palette and per-cell data follow in the same
        // stream.
        DataFileReader j = PuzzleActivity.loadBundledPuzzle(pindex);
        if (j == null)
            Log2.fatal("can't open puzzle ib");
        else
        {
            int paletteSize = readPaletteSize(j, rows, cols);
            if (paletteSize <= 0)
            {
                Log2.fatal("param error in puzzle input blob");
            }
            // Entries that match an excluded setting come back as -1, and index positions stay
            // unchanged.
            int[] palette = readPalette(game, j, paletteSize);
            Cell.setPalette(palette);

            //read Path and then segment information
            for (Cell cv : this)
                cv.readCell(j);

            for (Cell cv : this)
                cv.propagateGroup();

            j.reset();
        }
    }

    /**
     * Reads paletteSize ints in order; any value that equals an entry in the excluded settings is
     * stored as -1 at that same index, so later cell colour indices still line up.
     */
    static int[] readPalette(BaseGameActivity game, DataFileReader j, int paletteSize)
    {
        int[] ret = new int[paletteSize];
        int[] ints = game.getConfig().getSettings().excluded;
        for (int n : ints)
        {
        }
        for (int i = 0; i < paletteSize; ++i)
        {
            int n = j.readInt();
            for (int nexclude : ints)
            {
                if (n == nexclude)
                {
                    n = -1;
                    break;
                }
            }
            ret[i] = n;
        }
        return ret;
    }

    /**
     * Renders at 4 pixels per cell, with the insets border only when insets.horizontal is
     * positive, and writes the result to outFile as PNG. Returns false when there is no active
     * activity or when writing fails.
     */
    private boolean exportPng(File outFile, Cell.CellState mode,
                              PuzzleActivity.Insets insets)
    {
        boolean ok = false;
        PuzzleActivity activity = PuzzleActivity.getActiveInstance();
        if (activity != null)
        {
            Bitmap bitmap;
            if (insets.horizontal > 0)
                bitmap = renderBitmap(mode, 4, insets);
            else
                bitmap = renderBitmap(mode, 4, null);
            try
            {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
                ok = bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                bos.close();
            } catch (IOException ex)
            {
                Log2.error("outFile: '" + outFile + "': " + ex);
                ok = false;
            }
        }
        return ok;
    }
    private void setSelectedIndex(int index)
    {
        this.selectedIndex = index;
    }
    private void setRows(int rows) {this.rows = rows;}

    /**
     * Old format: one byte each for side-in and side-out per cell, in iterator order. Stops at the
     * first read error or unknown byte; cells already read keep their new sides.
     */
    private boolean readLegacyStates(DataFileReader j)
    {
        boolean ok = true;
        for (Cell cv : this)
        {
            GridDirection si = readLegacyState(j);
            if (j.hasError() || si == null)
            {
                ok = false; // error reading side-in, break
                break;
            }
            cv.setSideIn(si);
            GridDirection so = readLegacyState(j);
            if (j.hasError() || so == null)
            {
                ok = false; // error reading side-out, break
                break;
            }
            cv.setSideOut(so);
        }
        return ok;
    }

    private void setCols(int cols) { this.cols = cols; }

    /**
     * Header version 0 selects the legacy byte mapping. Any other version reads direction indices
     * directly, and a null result returns false at once, leaving earlier cells already updated.
     */
    private boolean readStates(DataFileReader j)
    {
        int size = j.getHeaderVersion();
        if (size == 0)
            return readLegacyStates(j);
        else
        {
            for (Cell cv : this)
            {
                GridDirection si = readState(j);
                if (si == null) return (false);
                cv.setSideIn(si);
                GridDirection so = readState(j);
                if (so == null) return (false);
                cv.setSideOut(so);
            }
        }
        return true;
    }

    /**
     * recheck human-created segment groups
     * resolves mismatched ends, and singles
     * @return true if nothing changed
     */
    private boolean refreshState()
    {
        TileCache.getInstance().resetTiles();
        boolean ok = true;
        for (Cell cv : endpoints)
        {
            if (cv.getSideIn() != noDirection && cv.getSideOut() != noDirection)
            {
                cv.reset();
                ok = false;
            }
        }
        for (Cell cv : endpoints)
        {
            if (cv.getSideOut() == noDirection)
            {
                PuzzlePath g = PuzzlePath.createFromEndpoint(cv);
                if (g == null)
                    ok = false;
            }
        }
        for (Cell cv : this)
        {
            if (cv.getGroup() == null)
            {
                if (cv.isConnected())
                {
                    cv.reset();
                    PuzzlePath.create(cv);
                    ok = false;
                }
                else if (cv.getSideOut() != noDirection
                    || cv.getSideIn() != noDirection)
                {
                    cv.reset();
                    ok = false;
                }
            }
        }
        for (Cell cv : endpoints)
        {
            PuzzlePath seg = cv.getGroup();
            // One connection gives SINGLETON, a fully filled endpoint gives COMPLETE, and anything
            // else gives THIN.
            if (cv.getConnections() == 1)
                seg.setState(Cell.CellState.SINGLETON);
            else if (cv.isFullyFilled())
                seg.setState(Cell.CellState.COMPLETE);
            else
                seg.setState(Cell.CellState.THIN);
        }

        applyCompletion(false);
        updateFinished();

        return ok;
    }

    /**
     * Discards user progress: clears the solved flag, gives each connected cell a fresh path and
     * drops the group of every other cell, then recomputes finished.
     */
    private void resetCells()
    {
        TileCache.getInstance().resetTiles();
        applyCompletion(false);
        for (Cell cv : this)
        {
            if (cv.isConnected())
                PuzzlePath.create(cv);
            else
                cv.setGroup(null);
        }
        updateFinished();
    }

    private void clearCells()
    {
        TileCache.getInstance().resetTiles();
        for (Cell cv : this)
        {
            cv.setGroup(null);
        }
    }

    /**
     * Replaces all groups with the paths from each endpoint's segment data and marks them
     * COMPLETE, or SINGLETON for one-connection endpoints.
     */
    private void applySolution()
    {
        clearCells();
        for (Cell cv : endpoints)
        {
            PuzzlePath.createFromSegment(cv);
            cv.getGroup().setState(cv.getConnections() != 1 ?
                Cell.CellState.COMPLETE : Cell.CellState.SINGLETON);
        }
        updateFinished();
    }

    /**
     * Renders the picture only if none exists, holding lock for the whole render, so a concurrent
     * caller waits and then finds it already built. With a border the picture uses 4 pixels per
     * cell, and without one it uses 1.
     */
    private void buildPicture()
    {
        PuzzleActivity activity = PuzzleActivity.getActiveInstance();
        if (activity != null)
        {
            PuzzleActivity.Insets insets = activity.views.pictureInsets;
            synchronized(lock)
            {
                if (picture == null)
                {
                    if (insets.horizontal > 0)
                        picture = renderBitmap(Cell.CellState.PICTURE, 4, insets);
                    else
                        picture = renderBitmap(Cell.CellState.PICTURE, 1, null);
                }
            }
        }
    }

    /**
     * Paints the whole group with color after clamping it, and returns the colour to use next.
     * Negative becomes 0 and out-of-range becomes 1; 0 stays 0, the last palette index wraps to 1,
     * and others add one. With a palette of 5: 2 returns 3, 4 returns 1, and 9 clamps to 1 and
     * returns 2.
     */
    int cycleColor(List<Cell> group, int color)
    {
        if (color < 0)
            color = 0; // blank
        else if (color >= Cell.paletteSize())
            color = 1; // not blank
        for (Cell cv : group)
        {
            cv.setState(color);
        }
        int next;
        if (color == 0)
            next = 0; // no fill
        else if (color == Cell.paletteSize() - 1)
            next = 1; // fill, no color
        else
            next = color + 1;
        return next;
    }

    abstract Rect cellBounds(int i, int j, Rect r);
    /**
     * Returns the bounds for a cell index
     * @param index the cell index
     * @param s a rectangle to reuse
     * @return the rect that was set
     */
    public abstract Rect blockBounds(int index, Rect s);

    Rect coordBounds(GridPoint g, Rect r)
    {
        return cellBounds(g.row, g.col, r);
    }

    public Rect boundsOf(Cell c, Rect r) { return cellBounds(c.row, c.column, r); }

    public RectF getGridBounds(RectF rect)
    {
        rect.set(gridRect);
        return rect;
    }

    protected abstract GridPoint pixelToCoord(float x, float y);

    /**
     * Returns null for coordinates outside the grid rather than throwing.
     */
    public Cell cellAt(int r, int c)
    {
        Cell ret = null;
        if (inBounds(r, c))
            ret = cells[r][c];
        return ret;
    }

    Cell cellAtPoint(PointF p)
    {
        GridPoint g = pixelToCoord(p.x, p.y);
        return cellAtCoord(g);
    }

    public Cell cellAtCoord(GridPoint g)
    {
        return cellAt(g.row, g.col);
    }

    enum MoveResult
    {
        /**
         * Each constant carries a short description of the outcome of a move test.
         */
        NULLCELL("new cell is null"),
        ATTOUCH("at touchcell"),
        BADDIR("dir to new cell is illegal"),
        CANGROW("can grow"),
        CANSHRINK("can shrink"),
        DIDGROW("grew path"),
        DIDSHRINK("shrank curpath"),
        BLOCKED("blocked by wall"),
        ALREADYCOMPLETE("path is already complete"),
        CANNOTJOINTOCOMPLETE("the path at new cell is already complete"),
        MUSTJOINTOENDCELL("new cell is not the last cell of its path"),
        LENGTHMISMATCH("must connect to a path with the same sollength"),
        WRONGTOTALLENGTH("sum of path lengths not correct"),
        COLORMISMATCH("path colors do not match"),
        PATHTOOLONG("adding an empty cell makes path too long");

        // Fields
        private final String message;

        // Constructor
        MoveResult(String message)
        {
            this.message = message;
        }
    }

    /**
     * Tests one step of the current path toward newcell and applies it when allowed. A step onto
     * the tail is ATTOUCH. A non-adjacent or invalid direction is BADDIR. CANGROW extends the path
     * and returns DIDGROW. CANSHRINK, or ALREADYCOMPLETE where the path can retract that way,
     * trims the tail and returns DIDSHRINK. Any other status is returned unchanged without
     * changing the path.
     */
    MoveResult tryMove(PuzzlePath curPath, Cell newcell)
    {
        MoveResult status;
        if (curPath.isTail(newcell)) // as in drawing over curpath trail
            status = MoveResult.ATTOUCH;
        else // test new cell
        {
            GridDirection dir = curPath.getTail().linkedSide(newcell);
            if (dir == null || !dir.isValid())
                status = MoveResult.BADDIR;
            else if ((status = curPath.getExtendStatus(dir)) == MoveResult.CANGROW)
            {
                // The old tail is notified before extending so it redraws with its new outgoing
                // side.
                curPath.getTail().notifyChange();
                curPath.extend(this, dir);
                status = MoveResult.DIDGROW;
            }
            else
            {
                if (status == MoveResult.ALREADYCOMPLETE
                        && curPath.canRetract(dir))
                    status = MoveResult.CANSHRINK;
                if (status == MoveResult.CANSHRINK)
                {
                    curPath.trimTail(this);
                    // After trimming, getTail is the new tail, and that cell is the one notified.
                    curPath.getTail().notifyChange();
                    status = MoveResult.DIDSHRINK;
                }
            }
        }
        return status;
    }

    public abstract ArrayList<GridPoint> cellsInside(Rect rect);

    protected abstract void chooseCellSize(int memoryClass);

    /**
     * Positions each cell with the subclass bounds, so unlike renderBitmap this works for any
     * geometry.
     */
    void drawCells(android.graphics.Canvas canvas, Cell.CellState which)
    {
        Rect cellRect = GraphicsPool.obtainRect();
        for (Cell cv : this)
        {
            boundsOf(cv, cellRect);
            cv.drawState(canvas, cellRect, which);
        }
        GraphicsPool.releaseRect(cellRect);
    }

    /**
     * draw the outer box
     */
    public void drawInsets(android.graphics.Canvas canvas,
                           PuzzleActivity.Insets insets)
    {
        // The first band, insets.horizontal wide, uses the bottom colour; the second, insets.left
        // wide, overdraws its inner part with the top colour. With horizontal 6 and left 2 the
        // outer 4 pixels show bottom and the inner 2 pixels show top.
        if (insets.horizontal > 0)
        {
            drawBorder(canvas, viewRect, insets.horizontal, insets.bottom);
            drawBorder(canvas, viewRect, insets.left, insets.top);
        }
    }

    /**
     * Requires rows and cols from setPuzzle. The steps run in order: cells must exist before
     * prepare and tile setup, and the puzzle must be loaded before endpoints can be counted.
     */
    void initGrid(PuzzleActivity game)
    {
        TileCache.getInstance().release();

        int[] dims = new int[]{getRows(), getCols()};
        cells = (Cell[][])Array.newInstance(Cell.class, dims);
        switch (Geometry.getGeometry())
        {
            case RECT:
                for (int i = 0; i < getRows(); ++i)
                    for (int j = 0; j < getCols(); ++j)
                        cells[i][j] = new PathCellRenderer(i, j);
                solvedState = Cell.CellState.PICTURE;
                break;

            case HEX:
                for (int i = 0; i < getRows(); ++i)
                    for (int j = 0; j < getCols(); ++j)
                        cells[i][j] = new HexCell(i, j);
                solvedState = Cell.CellState.MOSAIC;
                break;
        }
        prepare(game);

        TileCache.getInstance().setup(this, viewScaleLevel(game));
        loadPuzzle(game, getPuzzleNumber());
        notifyPuzzleChanged();

        // The first pass counts connected and multiple cells so both arrays are sized exactly; the
        // second pass fills them in the same iterator order.
        int m = 0;
        int a = 0;
        for (Cell cv : this)
            if (cv.isConnected())
            {
                a++;
                if (cv.isMultiple())
                    m++;
            }
        endpoints = new Cell[a];
        multiCellEndpoints = new Cell[m];
        a = m = 0;
        for (Cell cv : this)
            if (cv.isConnected())
            {
                endpoints[a++] = cv;
                if (cv.isMultiple())
                    multiCellEndpoints[m++] = cv;
            }

        ready = true;
    }

    void setPuzzle(PuzzleInfo puz, int memoryClass)
    {
        setSelectedIndex(puz.pnum);
        setRows(puz.rows);
        setCols(puz.cols);
        chooseCellSize(memoryClass);
    }

    void collectIncomplete(List<Cell> cells)
    {
        cells.clear();
        for (Cell cv : this)
        {
            if (!cv.isFullyFilled())
                cells.add(cv);
        }
    }

    /**
     * solved becomes true only when sol is true and the puzzle is already finished; only then is
     * every endpoint's group painted with solvedState. Passing false always clears solved.
     */
    void applyCompletion(boolean sol)
    {
        solved = sol && finished;
        if (isComplete()) // paint complete
        {
            for (Cell cv : endpoints)
                cv.getGroup().setState(solvedState);
        }
    }

    public boolean isComplete()
    {
        return solved && finished;
    }

    /**
     * A null reader or a failed read leaves ok false, and the reader is reset after a failed read.
     * Cells are rebuilt with resetCells whenever there is no reader or the reader reports closed
     * afterwards.
     */
    boolean loadFrom(DataFileReader j)
    {
        boolean ok = true;
        if (j != null)
        {
            if (!readStates(j))
            {
                j.reset();
                ok = false;
            }
            else
            {
                ok = refreshState();
            }
        }
        if (j == null || j.isClosed())
            resetCells();
        return ok;
    }

    /**
     * writes the side-in and side-out of every cell
     * @param j output stream
     * @return false as soon as a write fails
     */
    boolean writeStates(BinaryFileWriter j)
    {
        for (Cell cv : this)
            if (!writeDirection(j, cv.getSideIn()))
                return false;
            else if (!writeDirection(j, cv.getSideOut()))
                return false;
        return true;
    }

    protected boolean writeDirection(BinaryFileWriter j, GridDirection dir)
    {
        return j.writeByte((dir == null ? noDirection : dir).getIndex());
    }

    /**
     * Grids over 5000 cells go to the fixed 4-pixel export. Smaller grids draw the view, widened
     * by insets.horizontal on each side, scaled to fit a 400 by 400 box; for example an 800 by 600
     * area scales by 0.5 to a 400 by 300 bitmap.
     */
    boolean saveImage(File outFile, Cell.CellState mode, PuzzleActivity.Insets insets)
    {
        boolean ok;
        int ncells = getCellCount();
        if (ncells > 5000)
            ok = exportPng(outFile, mode, insets);
        else
        {
            Rect toRect = new Rect(0, 0, 400, 400);
            ScaleMatrix scaledMatrix = new ScaleMatrix();
            RectF bounds = getViewBounds(new RectF());
            bounds.inset(-insets.horizontal, -insets.horizontal);
            scaledMatrix.setRectToRect(bounds, new RectF(toRect),
                    android.graphics.Matrix.ScaleToFit.CENTER);

            Rect view = new Rect();
            bounds.round(view);
            Rect r = scaledMatrix.mapRect(new Rect(), view);
            r.offsetTo(0, 0);

            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(r.width(), r.height(),
                    android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);

            // The matrix is rebuilt from the scale alone, dropping the centring offset, since the
            // bitmap was already cropped to the scaled size at the origin.
            float scale = scaledMatrix.getScale();
            scaledMatrix = new ScaleMatrix(scale);
            scaledMatrix.preTranslate(-borderWidth + insets.horizontal,
                                        -borderWidth + insets.horizontal);
            canvas.setMatrix(scaledMatrix);

            drawInsets(canvas, insets);

            drawCells(canvas, mode);

            try
            {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
                ok = bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                bos.close();
            }
            catch (FileNotFoundException ex)
            {
                ok = false;
                Log2.error("FileNotFoundException: '" + outFile + "'");
            }
            catch (IOException ex)
            {
                ok = false;
                Log2.error("IOException: '" + outFile + "'");
            }
            // The bitmap is recycled on every path of this branch, including after a write
            // failure.
            bitmap.recycle();
        }
        return ok;
    }

    public Rect getGridRect(Rect rect)
    {
        rect.set(gridRect);
        return rect;
    }

    public RectF getViewBounds(RectF rect)
    {
        rect.set(viewRect);
        return rect;
    }

    /**
     * Newer format: the byte is a direction index from 0 up to the direction count minus one;
     * anything else, or a read error, gives null.
     */
    protected GridDirection readState(DataFileReader j)
    {
        int b = j.readByte() & 0x0ff;
        GridDirection dir = null;
        if (!j.hasError())
            if (b >= 0 && b < Geometry.getDirectionCount())
                dir = Geometry.directionAt(b);
        return dir;
    }

    protected abstract void prepare(PuzzleActivity activity);

    boolean isFinished() {return finished;}

    private void setFinished(boolean finished) {this.finished = finished;}

    /**
     * Adds up the connections of multi-cell endpoints that are not fully filled, and returns false
     * as soon as the sum exceeds twice the limit; with limit 3 a running total of 7 fails.
     */
    boolean withinLimit(int limit)
    {
        int n = 0;
        for (Cell cv : multiCellEndpoints)
            if (!cv.isFullyFilled())
            {
                n += cv.getConnections();
                if (n > limit * 2)
                    return false;
            }
        return true;
    }

    boolean inBounds(int row, int col)
    {
        return row >= 0 && row < getRows()
                && col >= 0 && col < getCols();
    }

    /**
     * Walks cells row by row. The position starts at column -1, so the first call lands on (0,0)
     * and the last on (rows-1, cols-1).
     */
    public class CellIterator implements Iterator
    {
        private final GridPoint position = new GridPoint(0, -1);

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("CellIterator: remove is not implemented");
        }

        public Cell nextCell()
        {
            if (!hasNext()) throw new NoSuchElementException("CellIterator:");
            if (position.col < cols - 1)
                ++position.col;
            else
            {
                ++position.row;
                position.col = 0;
            }
            return cells[position.row][position.col];
        }

        @Override
        public boolean hasNext()
        {
            return position.row < rows - 1 ||
                    (position.row == rows - 1 && position.col < cols - 1);
        }

        @Override
        public Object next()
        {
            return nextCell();
        }
    }

    @Override
    public Iterator<Cell> iterator()
    {
        return new CellIterator();
    }

    /**
     * @param j the reader
     * @return GridDirection or null if invalid
     */
    protected GridDirection readLegacyState(DataFileReader j)
    {
        GridDirection side = null;
        int b = j.readByte() & 0x0ff;
        if (!j.hasError())
        {
            if (b == 0 || b == 255)
            {
                side = noDirection;
            }
            else if (b > 0 && b <= Geometry.getSides())
            {
                side = Geometry.directionAt(b - 1);
            }
        }
        return side;
    }

    public boolean isReady() {return ready;}

    public abstract int viewScaleLevel(PuzzleActivity context);
    public abstract float poolHeadroom(PuzzleActivity context);


    public Rect getViewRect(Rect rect)
    {
        rect.set(viewRect);
        return rect;
    }

    public int getPuzzleNumber() { return selectedIndex; }
    public int getRows() { return rows; }

    public int getCols() { return cols; }

    public int getCellCount()
    {
        return getRows() * getCols();
    }

    /**
     * Tells the active activity via onPuzzleEnd; nothing happens when no activity is active.
     */
    void notifyPuzzleChanged()
    {
        PuzzleActivity activity = PuzzleActivity.getActiveInstance();
        if (activity != null)
        {
            activity.onPuzzleEnd();
        }
    }

    /**
     * @return true if the current puzzle is finished
     */
    boolean updateFinished()
    {
        for (Cell cv : multiCellEndpoints)
            if (!cv.isFullyFilled())
            {
                setFinished(false);
                return isFinished();
            }
        setFinished(true);
        return isFinished();
    }

    void resetPuzzle()
    {
        TileCache.getInstance().resetTiles();
        resetCells();
    }

    void finishPuzzle()
    {
        TileCache.getInstance().resetTiles();
        applySolution();
        // finished is forced true after the solution is applied, and applyCompletion(false) still
        // clears the solved flag.
        setFinished(true);
        applyCompletion(false);
    }

    public int getCellSize()
    {
        return cellSize;
    }

    /**
     * Two direction bytes per cell; a 10 by 15 grid needs 300 bytes.
     */
    int getStatesLength() { return getCellCount()*2; }

    /**
     * Starts a background render only when no picture exists yet; buildPicture checks again under
     * the lock in case another caller renders first.
     */
    void startPictureTask()
    {
        synchronized(lock)
        {
            if (picture == null)
                new PictureTask().execute();
        }
    }

    Bitmap getPicture()
    {
        // Renders on the calling thread if the picture has not been built yet.
        buildPicture();
        return picture;
    }

    void clearPicture()
    {
        synchronized(lock) { this.picture = null; }
    }

    void onGridReady() {}

    /**
     * Static, so the task holds no fragment reference; it fetches the current fragment when it
     * runs and does nothing if there is none.
     */
    private static final class PictureTask extends AsyncTask<Void,Void,Void>
    {
        @Override protected Void doInBackground(Void... unused)
        {
            PuzzleFragment fragment = PuzzleActivity.getFragment();
            if (fragment != null)
                fragment.buildPicture();
            return null;
        }
    }
}
