/*
 * Holds a rectangular grid of palette indices read from a data file and renders it as a bitmap of
 * solid squares. The constructor reads the palette size, then the palette, then one group index
 * per cell in row-major order; render paints each cell in its palette colour.
 */
package com.valrino.PathPixLib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.valrino.logging.Log2;

class PixelGrid {

    private int rows = 0;
    private int columns = 0;
    private int[][] cells = null;
    private int[] palette = null;

    PixelGrid(BaseGameActivity activity,
              DataFileReader rd,          // for reading starting cells
              int rows0, int columns0)    // grid dimensions
    {
        // Only RECT geometry is supported; any other geometry is reported through Log2.fatal.
        if (Geometry.getGeometry() != Geometry.RECT)
            Log2.fatal("requires RECT geometry");

        rows = rows0;
        columns = columns0;

        // read cell data
        int paletteSize = PuzzleFragment.readPaletteSize(rd, rows, columns);
        // With a palette size of zero or less no cells are read, so cells stays null and render
        // returns null.
        if (paletteSize > 0) {
            palette = PuzzleFragment.readPalette(activity, rd, paletteSize);

            cells = new int[rows][columns];
            for (int r = 0; r < rows; ++r)
                for (int c = 0; c < columns; ++c)
                    cells[r][c] = Cell.readGroupIndex(rd);
        }
    }

    /**
     * Each cell becomes a square of side pixels, e.g. 10 columns, 8 rows and side 4 give a 40 by
     * 32 bitmap; RGB_565 stores no alpha.
     */
    Bitmap render(int side) {
        Bitmap ret = null;

        if (cells != null) {
            Rect rgrid = GraphicsPool.obtainRect();
            rgrid.set(0, 0, columns*side, rows*side);

            // make bitmap for render; make a canvas for drawing on it
            ret = Bitmap.createBitmap(rgrid.width(), rgrid.height(), Bitmap.Config.RGB_565);
            Canvas canvas = GraphicsPool.obtainCanvas();
            canvas.setBitmap(ret);

            // paint the board
            Rect rcell = GraphicsPool.obtainRect();
            Paint paint = GraphicsPool.obtainPaint();
            paint.setStyle(Paint.Style.FILL);
            // Antialiasing is off so adjacent squares meet with hard edges.
            paint.setAntiAlias(false);

            for (int r = 0; r < rows; ++r)
                for (int c = 0; c < columns; ++c) {
                    rcell.set(c*side, r*side, c*side + side, r*side + side);
                    paint.setColor(palette[cells[r][c]]);
                    canvas.drawRect(rcell, paint);
                }

            // The pooled objects go back to GraphicsPool after drawing, while the bitmap passes to
            // the caller.
            GraphicsPool.releaseRect(rgrid);
            GraphicsPool.releaseCanvas(canvas);
            GraphicsPool.releaseRect(rcell);
            GraphicsPool.releasePaint(paint);
        }

        return ret;
    }

}
