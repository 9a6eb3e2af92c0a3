/*
 * Draws one cell of a hexagonal puzzle grid onto an Android Canvas and works out its adjacency.
 * The hexagons are flat-topped, and odd columns sit half a cell lower than even ones. linkedSide
 * and neighbourAt both use this parity rule to translate between grid coordinates and the six
 * HexDirection sides. drawState paints the cell in layers for the given CellState: pad fill, red
 * side borders, hairline outline, path arrows with dot and group label, connection rings, and a
 * mosaic bevel. Every Paint, Path and RectF it takes from GraphicsPool is released again at the
 * end.
 */
package com.valrino.PathPixLib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valrino.logging.Log2;

import static com.valrino.PathPixLib.HexDirection.*;

class HexCell extends Cell {

    HexCell(int row, int column) {
        super(row, column);
    }

    /**
     * Rewinds the pooled path and traces a flat-topped hexagon inside bounds. The corners are the
     * left and right midpoints, plus points a quarter width in from each side on the top and
     * bottom edges.
     */
    private Path hexagonPath(RectF bounds, Path path) {

        float width = bounds.width();
        float height = bounds.height();

        // rewind path
        path.rewind();

        // start path at left corner of the hexagon
        path.moveTo(bounds.left, bounds.top + height / 2);

        // draw the cell shape
        path.rLineTo(+width / 4, -height / 2);
        path.rLineTo(+width / 2, 0);
        path.rLineTo(+width / 4, +height / 2);
        path.rLineTo(-width / 4, +height / 2);
        path.rLineTo(-width / 2, 0);
        path.close();

        return path;
    }

    /**
     * The outgoing arrow is drawn before the incoming one with the same paint; a side equal to
     * noSide is skipped.
     */
    private void drawArrows(Canvas canvas, Rect rect, Paint paint) {

        // draw outgoing arrow
        if (getSideOut() != noSide)
            drawArrow(canvas, rect, getSideOut(), paint);

        // draw incoming arrow
        if (getSideIn() != noSide)
            drawArrow(canvas, rect, getSideIn(), paint);
    }

    /**
     * Draws a line from the cell centre to just past the midpoint of the chosen hexagon edge. For
     * example, with w=64 and h=56 the dirLU end point is (left+8-2, top+14-offY), which is the
     * midpoint of the upper-left edge pushed outward.
     */
    private void drawArrow(Canvas canvas, Rect rect, GridDirection side, Paint paint) {

        float width = rect.width();
        float height = rect.height();

        float left = rect.left + width / 2;
        float top = rect.top + height / 2;
        // offY simplifies to width/height, for example 64/56 ≈ 1.14 pixels.
        float offX = 2, offY = 2 / (2 * height / width);
        float right, bottom;

        // side must be a HexDirection, because the cast throws ClassCastException for any other
        // GridDirection.
        switch ((HexDirection) side) {
            case dirU:
                right = left;
                bottom = rect.top - offY;
                break;
            case dirD:
                right = left;
                bottom = rect.bottom + offY;
                break;
            case dirLU:
                right = rect.left + width / 8 - offX; // offset away from center a bit
                bottom = rect.top + height / 4 - offY;
                break;
            case dirRU:
                right = rect.right - width / 8 + offX;
                bottom = rect.top + height / 4 - offY;
                break;
            case dirLD:
                right = rect.left + width / 8 - offX;
                bottom = rect.bottom - height / 4 + offY;
                break;
            case dirRD:
                right = rect.right - width / 8 + offX;
                bottom = rect.bottom - height / 4 + offY;
                break;
            case dirNowhere:
            case dirSelf:
            default:
                return;
        }

        canvas.drawLine(left,top,right,bottom,paint);
    }

    /**
     * Draws a red line along each hexagon edge whose flag is set in sideFlags. The stroke width is
     * h/16, for example 3.5 for h=56.
     */
    private void drawBorders(Canvas canvas, Rect rect, Paint paint) {

        if (sideFlags == 0) return;

        float width = rect.width();
        float height = rect.height();
        float thick = height / 16;

        paint.setColor(Color.RED);
        paint.setStrokeWidth(thick);

        float right, bottom, left, top;
        // thru is the steepness of a slanted edge, (h/2)/(w/4); for w=64 and h=56 it is 1.75.
        float thru = 2 * height / width;

        for (HexDirection side : SIDES) {

            if (!hasSide(side)) continue;

            switch (side) {
                case dirU:
                    left = rect.left + width / 4;
                    // Moving the top edge down by half the stroke keeps the whole line inside the
                    // cell rectangle; the bottom edge is moved up the same way.
                    top = rect.top + thick / 2;
                    right = rect.right - width / 4;
                    bottom = top;
                    break;
                case dirD:
                    left = rect.left + width / 4;
                    top = rect.bottom + (-thick)/2;
                    right = rect.right - width / 4;
                    bottom = top;
                    break;
                case dirLU: {
                    // Slanted edges are moved inward by a quarter stroke vertically and by thru
                    // times that horizontally. For example, thick=3.5 gives inset 0.875 and shift
                    // ≈ 1.53.
                    float inset = thick / 4;
                    float shift = thru * inset;
                    left = rect.left + shift;
                    top = rect.top + height / 2 + inset;
                    right = shift + (rect.left + width / 4);
                    bottom = rect.top + inset;
                    break;
                }
                case dirRU: {
                    float inset = thick / 4;
                    float shift = -thru * inset;
                    left = rect.right - width / 4 + shift;
                    top = rect.top + inset;
                    right = shift + rect.right;
                    bottom = rect.top + height / 2 + inset;
                    break;
                }
                case dirLD: {
                    float inset = -thick / 4;
                    float shift = -thru * inset;
                    left = rect.left + shift;
                    top = rect.bottom - height / 2 + inset;
                    right = shift + (rect.left + width / 4);
                    bottom = rect.bottom + inset;
                    break;
                }
                case dirRD: {
                    float inset = -thick / 4;
                    float shift = thru * inset;
                    left = rect.right - width / 4 + shift;
                    top = rect.bottom + inset;
                    right = shift + rect.right;
                    bottom = rect.bottom - height / 2 + inset;
                    break;
                }
                default:
                    continue;
            }
            canvas.drawLine(left, top, right, bottom, paint);
        }
    }


    /**
     * Returns the side of this cell on which cell lies, or noSide when the two are not adjacent.
     * Because odd columns are shifted down, the neighbouring rows depend on parity. From even
     * (2,4), the cell (2,5) is dirRD and (1,5) is dirRU; from odd (2,5), the cell (2,6) is dirRU
     * and (3,6) is dirRD.
     */
    @Override
    GridDirection linkedSide(Cell cell) {
        if (cell == null) {
            return noSide;
        } else if (column == cell.column) {
            if (row == cell.row) {
                return dirSelf;
            } else if (row == cell.row - 1) {
                return dirD;
            } else if (row == cell.row + 1) {
                return dirU;
            } else {
                return noSide;
            }
        } else if (column >= cell.column - 1 && column <= cell.column + 1) {
            // Column parity decides whether the lower neighbour in the next column shares this row
            // (even columns) or is one row further down (odd columns).
            if (column % 2 == 0) {
                if (row == cell.row) {
                    return (column < cell.column) ? dirRD : dirLD;
                } else if (row == cell.row + 1) {
                    return (column < cell.column) ? dirRU : dirLU;
                }
            } else {
                if (row == cell.row) {
                    return (column < cell.column) ? dirRU : dirLU;
                } else if (row == cell.row - 1) {
                    return (column < cell.column) ? dirRD : dirLD;
                }
            }
        }
        return noSide;
    }


    /**
     * Paints the cell in a fixed layer order, so later layers cover earlier ones. THUMB is drawn
     * as the display state but without the hairline outline, and a null state also falls back to
     * the display state.
     */
    @Override
    void drawState(Canvas canvas, final Rect rect, CellState state) {

        final boolean forThumb = state == CellState.THUMB;
        if (forThumb) state = null; // will use display state
        if (state == null) state = getDisplayState();

        // Prepare graphic quantities
        RectF bounds = GraphicsPool.obtainRectF();
        bounds.set(rect);
        float width = bounds.width();
        float height = bounds.height();

        // Get and prepare path
        Path path = hexagonPath(bounds,GraphicsPool.obtainPath());

        // Get and prepare drawables
        Paint padPaint = GraphicsPool.obtainPaint();
        padPaint.setAntiAlias(true);
        padPaint.setStyle(Paint.Style.FILL);

        Paint paint = GraphicsPool.obtainPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        // set the color of the pad
        switch (state) {
            case FLASH:
                // FLASH uses the cell's own state field to index palette, not the requested
                // CellState.
                padPaint.setColor(palette[this.state]);
                break;

            case PICTURE:
            case MOSAIC:
                padPaint.setColor(baseColorAt(getGroupColor()));
                break;

            default:
                // not part of picture mode

                switch (state) {
                    case COMPLETE:
                    case SINGLETON:
                        padPaint.setColor(completeColor);
                        break;
                    case HIGHLIGHTED:
                        padPaint.setColor(highlightColor);
                        break;
                    default: // all other states
                        padPaint.setColor(cellColor);
                }
        }

        // fill hexagon shape with correct color
        canvas.drawPath(path, padPaint);

        // The three picture-style states skip the red side borders.
        switch (state) {
            case PICTURE:
                break;

            case MOSAIC:
                break;

            case FLASH:
                break;

            default:
                // draw cell borders on every cell not in picture modes
                drawBorders(canvas, rect, paint);
        }

        // outline color
        int color = (state == CellState.COMPLETE) || (state == CellState.SINGLETON)
                || (state == CellState.PICTURE) ? completeBorderColor : borderColor;

        // outline of a cell not in picture mode
        switch (state) {
            case PICTURE:
            case MOSAIC:
            case FLASH:
                break;

            default:
                // A stroke width of 0 draws a hairline outline; thumbnails leave it out.
                if (!forThumb) {
                    paint.setStrokeWidth(0); // forces hairline (1px) thickness
                    paint.setColor(color);
                    canvas.drawPath(path, paint);
                }
        }

        // Special handling for COMPLETE, HIGHLIGHTED and THIN modes
        switch (state) {
            case HIGHLIGHTED:
            case COMPLETE:
            case THIN:

                // in the thin mode, line width is thinner
                float line = (state == CellState.THIN) ? height / 4 : height / 2;

                // The arrow stroke is half the cell height, or a quarter in THIN; for h=56 this
                // gives 28, or 14 in THIN.
                paint.setColor(baseColorAt(getGroupColor()));
                paint.setStrokeWidth(line);
                drawArrows(canvas, rect, paint);

                if (!isConnected()) {

                    // center dot
                    padPaint.setColor(baseColorAt(getGroupColor()));
                    // The dot radius is half the line width, or three quarters in THIN, for
                    // example 14 or 10.5 when h=56.
                    float dot = (state == CellState.THIN) ? 0.75F * line : 0.5F * line;
                    canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), dot, padPaint);

                    // group label
                    if (isPathTail()) {

                        float radius = 0.6F * line;

                        // label to draw
                        int labelColor;

                        if (state == CellState.HIGHLIGHTED) {
                            labelColor = contrastColorAt(getGroupColor());
                        } else {
                            labelColor = Color.BLACK;
                            // Outside HIGHLIGHTED, the ring is painted white with a black label;
                            // HIGHLIGHTED keeps the group color ring set for the dot and uses its
                            // contrast color for the label.
                            padPaint.setColor(Color.WHITE);
                        }

                        // draw ring and label
                        canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), radius, padPaint);
                        drawLabel(rect, getGroupSize(), 1.5F * radius, labelColor, canvas);
                    }
                }
                break;

            default:
                // all other cell states do not need group numbers
        }

        // draw cell contents
        if (isConnected()) {
            switch (state) {
                case SINGLETON:

                    // a shrunk hexagon for singletons
                    RectF chalice = GraphicsPool.obtainRectF();
                    // The copy is shrunk by a tenth of the width and height on each side, so the
                    // inner hexagon keeps the outer one's proportions.
                    chalice.set(bounds);
                    chalice.inset(width / 10, height / 10);

                    Path innerHexagon = hexagonPath(chalice, GraphicsPool.obtainPath());
                    padPaint.setColor(baseColorAt(getGroupColor()));
                    canvas.drawPath(innerHexagon, padPaint);

                    if (isMosaicMode()) drawLabel(rect, connections, 0.56F * height * 0.65F, contrastColorAt(getGroupColor()), canvas);

                    // release ressources
                    GraphicsPool.releaseRectF(chalice);
                    GraphicsPool.releasePath(innerHexagon);
                    break;

                case HIGHLIGHTED:
                case COMPLETE:
                case THIN:

                    // calculate dynamic parts of appearance
                    float ringWidth = 0.425f * height;
                    // The centre color uses groupId, while the labels use getGroupColor().
                    int centerColor = baseColorAt(groupId);
                    float centerSize;
                    int valueColor;

                    // The fade mode sets the ring color and centre radius. With h=56, MUTED and
                    // BRIGHT draw a centre of 18.2 and FADED one of 21 inside a 23.8 ring; any
                    // other mode gives a transparent ring and no centre.
                    switch (getFadeMode()) {

                        default:
                            valueColor = Color.TRANSPARENT;
                            centerSize = 0;
                            break;

                        case MUTED:
                            valueColor = mutedColorAt(groupId);
                            centerSize = 0.325f * height;
                            break;

                        case BRIGHT:
                            valueColor = highlightAt(groupId);
                            centerSize = 0.325f * height;
                            break;

                        case FADED:
                            valueColor = fadedColorAt(groupId);
                            centerSize = 0.375f * height;
                            break;
                    }

                    // set ring color and draw
                    padPaint.setColor(valueColor);
                    canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), ringWidth, padPaint);

                    // set center color and draw
                    padPaint.setColor(centerColor);
                    canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), centerSize, padPaint);

                    // The connection label size is 0.56 of the height, for example 31.36 for h=56,
                    // cut to about 20.4 in COMPLETE.
                    float value = 0.56f * height;

                    if (state == CellState.COMPLETE) {
                        value *= 0.65f;
                    }

                    drawLabel(rect, connections, value, contrastColorAt(getGroupColor()), canvas);
            }
        }

        // final touch MOSAIC: draw border
        switch (state) {

            case PICTURE:
                break;

            case FLASH:
                break;

            case MOSAIC:

                // Only MOSAIC gets the 4-pixel bevel outline, drawn last so it sits above
                // everything else.
                paint.setStrokeWidth(4);
                paint.setColor(bevelColor);
                canvas.drawPath(path,paint);
                break;
        }

        // release ressources
        GraphicsPool.releasePaint(padPaint);
        // Each object taken from GraphicsPool at the start is released here, and the singleton
        // RectF and Path are released in their own branch.
        GraphicsPool.releasePaint(paint);

        GraphicsPool.releaseRectF(bounds);
        GraphicsPool.releasePath(path);
    }


    void drawLabel(Rect bounds, int number, float fontSize, int color, Canvas canvas) {
        Log2.fatal("not implemented");
    }


    @Override
    void drawOverlay(Canvas canvas, Rect rect, CellState displayState) {
        Log2.fatal("not implemented for hex");
    }


    /**
     * Looks up the adjacent cell through the current PuzzleFragment. It returns null when there is
     * no fragment or the direction is dirNowhere, and returns this cell for dirSelf.
     */
    @Override
    Cell neighbourAt(GridDirection side) {
        Cell neighbour = this;

        PuzzleFragment fragment = PuzzleActivity.getFragment();
        if (fragment == null) return null;

        HexDirection direction = (HexDirection) side;

        // ofs is the row of the lower neighbour in the next column: the same row for even columns,
        // one row down for odd ones. For example, row 2 in column 5 gives ofs 3, so dirRU is (2,6)
        // and dirRD is (3,6).
        int ofs = (row + column % 2);
        switch (direction) {
            case dirU:
                neighbour = fragment.cellAt(row - 1, column);
                break;
            case dirRU:
                neighbour = fragment.cellAt(ofs - 1, column + 1);
                break;
            case dirRD:
                neighbour = fragment.cellAt(ofs + 0, column + 1);
                break;
            case dirD:
                neighbour = fragment.cellAt(row + 1, column);
                break;
            case dirLD:
                neighbour = fragment.cellAt(ofs + 0, column - 1);
                break;
            case dirLU:
                neighbour = fragment.cellAt(ofs - 1, column - 1);
                break;
            case dirSelf:
                break;
            default:
            case dirNowhere:
                return null;
        }

        return neighbour;
    }
}
