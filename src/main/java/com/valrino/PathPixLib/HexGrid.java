/*
 * Lays out a grid of flat-topped hexagon cells. Column origins are spaced one and a half
 * half-widths apart, and odd columns are shifted down by half a cell. chooseCellSize picks
 * halfWidth and cellSize from the cell count and memory class. prepare then builds the shape, view
 * and grid rectangles from those sizes, so it must run afterwards. Pixel lookups go through three
 * skewed axis functions that pixelToCoord floors and combines into a row and column. cellsInside
 * scans a padded rectangle of coordinates and keeps the cells whose hexagon overlaps the area
 * closely enough.
 */
package com.valrino.PathPixLib;

import android.graphics.Rect;

import com.valrino.PixLib.MathUtil;

import java.util.ArrayList;

public class HexGrid extends PuzzleFragment {

    // half-width of hex cell in pixels
    private int halfWidth;

    // hexagon cell shape size (as Rect)
    private Rect hexBounds;

    private boolean containsPoint(GridPoint cell, float x, float y) {

        // calculate distance coordinates
        int xOffset = cell.col * 3 * halfWidth / 2;
        // With halfWidth 32 and cellSize 56, cell (2,3) is offset by x=144 and y=(4+1)*28=140.
        int yOffset = (cell.row * 2 + cell.col % 2) * cellSize / 2;

        // consider all three axis
        float _x = axisX(halfWidth + xOffset, yOffset);
        boolean valX = (axisX(x, y) <= _x) || (axisX(x, y) >= _x + 2);

        float _y = axisY(xOffset, yOffset + cellSize / 2);
        boolean valY = (axisY(x, y) <= _y) || (axisY(x, y) >= _y + 2);

        float _z = axisZ(xOffset, yOffset + cellSize / 2);
        boolean valZ = (axisZ(x, y) > _z) && (axisZ(x, y) < _z + 2);

        return !(valX || valY) && valZ;
    }

    private float axisX(float x, float y) {
        return 2 * y / (cellSize);
    }

    /**
     * The test first requires the bounding rectangles to overlap with nonzero size. If none of the
     * area's corners is inside the hexagon, the overlap must also be at least halfWidth wide or
     * half a cell high, so that grazing only a bounding-box corner does not count.
     */
    private boolean intersectsRect(GridPoint cell, Rect area) {

        boolean intersects = true;
        Rect cellRect = coordBounds(cell, new Rect());
        Rect overlap = new Rect(area);

        // Rect.intersect narrows overlap to the shared part in place, and the size checks below
        // rely on that.
        if (!overlap.intersect(cellRect)) {
            intersects = false;
        } else if (overlap.width() != 0 && overlap.height() != 0) {
            // without a corner of the area in the cell, the overlap must be large enough
            if (!containsPoint(cell, area.left, area.top) && !containsPoint(cell, area.right, area.top)
                    && !containsPoint(cell, area.right, area.bottom) && !containsPoint(cell, area.left, area.bottom)) {
                intersects = overlap.width() >= halfWidth || overlap.height() >= cellSize / 2;
            }
        } else {
            intersects = false;
        }

        return intersects;
    }

    private float axisY(float x, float y) {
        return -0.5f + x / halfWidth + y / (cellSize);
    }

    private float axisZ(float x, float y) {
        return 0.5f + x / (halfWidth) - y / (cellSize);
    }

    @Override
    Rect cellBounds(int row, int column, Rect bounds) {

        bounds.set(hexBounds);
        // Uses the same spacing as containsPoint; hexBounds already includes the border offset.
        bounds.offset(column * 3 * halfWidth / 2, (row * 2 + column % 2) * cellSize / 2);
        return bounds;
    }

    @Override
    public Rect blockBounds(int minIdx, Rect bounds) {

        // Spans minIdx cells across at 2*halfWidth each and minIdx cells down; minIdx 3 with the
        // default sizes gives 192x168 before the border shift.
        bounds.set(0, 0, minIdx * 2 * halfWidth, cellSize * minIdx);
        if (borderWidth > 0)
            bounds.offset(borderWidth - halfWidth, borderWidth - cellSize);

        return bounds;
    }

    @Override
    protected GridPoint pixelToCoord(float x, float y) {

        // subtract boundary so reference is coordinate area's origin (0, 0)
        x -= borderWidth;
        y -= borderWidth;

        // At the centre of cell (0,0), x=32 and y=28 after removing the border, so all three axis
        // values are 1. That gives col = floor(2/3) = 0 and row = floor(1/2) = 0.
        int _x = MathUtil.floor(axisX(x, y));
        int _y = MathUtil.floor(axisY(x, y));
        int _z = MathUtil.floor(axisZ(x, y));

        int col = MathUtil.floor((_y + _z) / 3f);
        int row = MathUtil.floor((_x - col % 2) / 2f);

        // get row and col from the three axis coordinate values
        return new GridPoint(row, col);
    }

    @Override
    public ArrayList<GridPoint> cellsInside(Rect area) {

        ArrayList<GridPoint> cells = new ArrayList<>();

        GridPoint lt = pixelToCoord(area.left, area.top);
        GridPoint rb = pixelToCoord(area.right, area.bottom);

        // One extra row and column is scanned on each side because the hexagon edges stick out
        // past the cells found at the two corners.
        for(int row = lt.row-1; row <= rb.row+1; row++) {
            for(int column = lt.col-1; column <= rb.col+1; column++) {
                GridPoint cell = new GridPoint(row, column);
                if (intersectsRect(cell, area)) cells.add(cell);
            }
        }

        return cells;
    }

    @Override
    protected void chooseCellSize(int memoryClass) {

        // default sizes
        cellSize = 56;
        // A cell is 56 pixels high and 64 wide by default; grids of more than 1000 cells on
        // devices with a memory class under 24 use 48 by 56.
        halfWidth = 32;

        // smaller cells for large grids
        if (getCellCount() > 1000) {
            if (memoryClass < 24) {
                cellSize = 48;
                halfWidth = 28;
            }
        }
    }

    @Override
    protected void prepare(PuzzleActivity activity) {

        // grid position
        borderWidth = activity.views.frameInsets.horizontal;

        // update local data
        Cell.setMosaicMode(false);
        Cell.setFadeMode(UserDataStore.getRingtone());

        // size and position of hexagon shape around cell
        hexBounds = new Rect(0, 0, halfWidth * 2, cellSize);
        // The shape rectangle is placed at the border, so cellBounds only adds the row and column
        // offset.
        hexBounds.offset(borderWidth, borderWidth);

        // area covered by all cells
        viewRect = new Rect(0, 0, (cols * 3 + 1) * halfWidth / 2, (rows * 2 + 1) * cellSize / 2);
        // The width covers cols*1.5 cell widths plus a last half, and the height adds half a row
        // for the shifted odd columns. For 10x10 cells at default size this is 496x588.
        viewRect.offset(borderWidth, borderWidth);

        // view area plus border
        gridRect = new Rect(viewRect);
        gridRect.inset(-borderWidth, -borderWidth);
    }

    @Override
    public int viewScaleLevel(PuzzleActivity parent) {
        int paths = parent.getMemoryClass();
        // Returns 1 under the same large-grid, low-memory condition that makes chooseCellSize pick
        // the smaller cells.
        return (getCellCount() > 1000) && (paths < 24) ? 1 : 0;
    }

    @Override
    public float poolHeadroom(PuzzleActivity activity) {

        // Returns 1 exactly when viewScaleLevel is 1, and 0 otherwise.
        if (viewScaleLevel(activity) == 0) return 0;

        int paths = activity.getMemoryClass();

        if ((getCellCount() > 1000) && (paths < 24)) {
            return 1f;
        }

        // the answer
        return 0f;
    }
}
