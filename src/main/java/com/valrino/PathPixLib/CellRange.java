/*
 * Describes an inclusive rectangle of grid rows and columns, set directly or from pixel
 * rectangles, and lets callers test membership, count cells and visit each cell in row-major
 * order. A range is empty whenever a minimum exceeds its maximum. clear() stores the empty form
 * (0,0)-(-1,-1), and the counts, equalsRange and the iterator treat any empty form alike.
 * Pixel-to-cell conversion uses floor and ceiling division, so negative offsets land on negative
 * indices.
 */
package com.valrino.PathPixLib;

import android.graphics.Point;
import android.graphics.Rect;

import com.valrino.PixLib.Utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CellRange implements Iterable<GridPoint> {
    private int maxCol;
    private int maxRow;
    private int minCol;
    private int minRow;

    public CellRange() {
        clear();
    }

    /**
     * Maps pixel point p to the cell containing it, writing into and returning g; the cell rect's
     * top-left corner is cell (0,0). Example: with cell top 20 and height 40, p.y 100 gives row
     * (100-20)/40 = 2. An empty cell rect yields (-1,-1).
     */
    public static GridPoint toCell(Point p, Rect cell, GridPoint g) {
        if (cell.isEmpty()) {
            g.set(-1, -1);
        } else {
            int cellWidth = cell.width();
            int cellHeight = cell.height();
            int originX = cell.left;
            int originY = cell.top;
            g.set(Utils.floorDiv(p.y - originY, cellHeight),
                    Utils.floorDiv(p.x - originX, cellWidth));
        }
        return g;
    }

    public int getMinRow() {
        return this.minRow;
    }

    public CellRange setFromRects(Rect region, Rect cell) {
        return setFromRects(region, cell, cell);
    }

    /**
     * Picks the rows whose padded span, from r*height+padding.top to r*height+padding.bottom,
     * overlaps the region, and does the same for columns. Example with cell height 50 and padding
     * top 0, bottom 50: region rows 100..300 give r1 = 50/50+1 = 2 and r2 = 300/50-1 = 5.
     */
    public CellRange setFromRects(Rect region, Rect cell, Rect padding) {
        if (region.isEmpty() || cell.isEmpty() || padding.isEmpty()) {
            clear();
        } else {
            int cellWidth = cell.width();
            int cellHeight = cell.height();
            int r1 = Utils.floorDiv(region.top - padding.bottom, cellHeight) + 1;
            int r2 = Utils.ceilDiv(region.bottom - padding.top, cellHeight) - 1;
            setBounds(r1, Utils.floorDiv(region.left - padding.right, cellWidth) + 1, r2, Utils.ceilDiv(region.right - padding.left, cellWidth) - 1);
        }
        return this;
    }

    void setBounds(int r1, int c1, int r2, int c2) {
        this.minRow = r1;
        this.minCol = c1;
        this.maxRow = r2;
        this.maxCol = c2;
    }

    public void copyFrom(CellRange from) {
        setBounds(from.minRow, from.minCol, from.maxRow, from.maxCol);
    }

    public boolean contains(int r, int c) {
        return this.minRow <= r && r <= this.maxRow && this.minCol <= c && c <= this.maxCol;
    }

    public boolean contains(GridPoint cr) {
        return contains(cr.row, cr.col);
    }

    public int getMinCol() {
        return this.minCol;
    }

    public boolean equalsRange(CellRange other) {
        // Any two empty ranges count as equal, even if their stored bounds differ.
        return isEmpty() ? other.isEmpty() : this.minRow == other.minRow && this.maxRow == other.maxRow && this.minCol == other.minCol && this.maxCol == other.maxCol;
    }

    public int getMaxRow() {
        return this.maxRow;
    }

    public int getMaxCol() {
        return this.maxCol;
    }

    boolean isEmpty() {
        return this.minRow > this.maxRow || this.minCol > this.maxCol;
    }

    public void clear() {
        setBounds(0, 0, -1, -1);
    }

    public int getRowCount() {
        return isEmpty() ? 0 : (this.maxRow - this.minRow) + 1;
    }

    public int getColCount() {
        return isEmpty() ? 0 : (this.maxCol - this.minCol) + 1;
    }

    public int getCellCount() {
        return getRowCount() * getColCount();
    }

    @Override
    public Iterator<GridPoint> iterator() {
        return new CellIterator();
    }

    public GridPoint[] toArray() {
        GridPoint[] array = new GridPoint[getCellCount()];
        int i = 0;
        for (int r = this.minRow; r <= this.maxRow; r++) {
            for (int c = this.minCol; c <= this.maxCol; c++) {
                array[i] = new GridPoint(r, c);
                i++;
            }
        }
        return array;
    }

    @Override
    public String toString() {
        return "[" + this.minRow + "," + this.minCol + ";" + this.maxRow + "," + this.maxCol + "]";
    }

    /**
     * Visits cells row by row. The cursor starts one column before the first cell, and hasNext
     * runs the same step on a separate lookahead, so the cursor does not move.
     */
    private final class CellIterator implements Iterator<GridPoint> {
        private final GridPoint cursor;
        private final GridPoint lookahead;
        private final GridPoint result;

        private CellIterator() {
            this.cursor = new GridPoint(CellRange.this.minRow, CellRange.this.minCol - 1);
            this.result = new GridPoint();
            this.lookahead = new GridPoint();
        }

        public GridPoint nextCell() {
            // On the last row the column keeps growing, so stepping past the final cell leaves the
            // range and ends iteration.
            if (this.cursor.row == CellRange.this.maxRow || this.cursor.col < CellRange.this.maxCol) {
                this.cursor.col++;
            } else {
                this.cursor.row++;
                this.cursor.col = CellRange.this.minCol;
            }
            if (CellRange.this.contains(this.cursor)) {
                // The same result object is returned on every call and overwritten by the next
                // one; callers must copy it to keep a cell.
                this.result.copyFrom(this.cursor);
                return this.result;
            }
            throw new NoSuchElementException("RCIterator:");
        }

        @Override
        public boolean hasNext() {
            this.lookahead.copyFrom(this.cursor);
            if (this.lookahead.row == CellRange.this.maxRow || this.lookahead.col < CellRange.this.maxCol) {
                this.lookahead.col++;
            } else {
                this.lookahead.row++;
                this.lookahead.col = CellRange.this.minCol;
            }
            return CellRange.this.contains(this.lookahead);
        }

        @Override
        public GridPoint next() {
            return nextCell();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("RCIterator: remove is not implemented");
        }
    }
}
