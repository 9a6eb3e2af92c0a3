package com.valrino.PathPixLib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valrino.logging.Log2;

/**
 * Draws one square-grid path cell and maps its neighbours by row and column.
 */
class PathCellRenderer extends Cell
{
  PathCellRenderer(int row, int col)
  {
    super(row, col);
  }

  /**
   * Returns the side of this cell that faces the given cell. Any cell in the same row or column
   * counts, not only adjacent ones. The same cell gives dirSelf; null or a diagonal cell gives
   * noSide.
   */
  @Override
  GridDirection linkedSide(Cell cellInst)
  {
    GridDirection neighbourSide;

    // check if they are connected
    if (cellInst == null)
    {
      neighbourSide = noSide;
    }
    // horizontal link?
    else if (cellInst.row == this.row)
    {
      // check for self-link
      if (cellInst.column == this.column)
        neighbourSide = Direction.dirSelf;

      // check which side got the connection
      else if (cellInst.column > this.column)
        neighbourSide = Direction.dirRight;
      else
        neighbourSide = Direction.dirLeft;
    }
    // vertical link?
    else if (cellInst.column == this.column)
    {
      // check which side got the connection
      if (cellInst.row > this.row)
        neighbourSide = Direction.dirDown;
      else
        neighbourSide = Direction.dirUp;
    }
    // apparently not...
    else
    {
      neighbourSide = noSide;
    }

    return neighbourSide;
  }

  private void drawConnectors(Canvas g, Rect bnds, Paint uiBrush)
  {
    if (getSideOut() != noSide)
      drawConnector(g, bnds, getSideOut(), uiBrush);

    if (getSideIn() != noSide)
      drawConnector(g, bnds, getSideIn(), uiBrush);
  }

  /**
   * Draws a line from the center to 2 px past the named edge, so segments in adjacent cells
   * overlap without a gap. Non-cardinal sides draw nothing, and side must be a Direction or the
   * cast throws.
   */
  private void drawConnector(Canvas g, Rect bnds, GridDirection side, Paint uiBrush)
  {
    float startX = bnds.exactCenterX();
    float startY = bnds.exactCenterY();

    float endX, endY;

    switch ((Direction) side)
    {
      case dirUp:

        endX = startX;
        endY = bnds.top - 2;
        break;

      case dirRight:

        endX = bnds.right + 2;
        endY = startY;
        break;

      case dirDown:

        endX = startX;
        endY = bnds.bottom + 2;
        break;

      case dirLeft:

        endX = bnds.left - 2;
        endY = startY;
        break;

      default:

        return;
    }

    g.drawLine(startX, startY, endX, endY, uiBrush);
  }

  /**
   * Draws a red bar along each side flagged in sideFlags.
   */
  private void drawEdgeMarks(Canvas g, Rect bnds, Paint uiBrush)
  {
    // skip if no sides
    if (this.sideFlags == 0)
      return;

    // determine line thickness
    float thickness = bnds.height() / 8.0f;

    uiBrush.setColor(Color.RED);
    uiBrush.setStrokeWidth(thickness);

    for (Direction dir : Direction.CARDINALS)
    {
      // is this one a connection side?
      if (this.hasSide(dir))
      {
        // calculate line position and draw it
        float startX, startY;

        float endX, endY;

        switch (dir)
        {
          case dirUp:

            startX = bnds.left;
            endX = bnds.right;

            // Offsetting by half the thickness keeps the stroke entirely inside the cell.
            startY = endY = bnds.top + (thickness / 2.0f);
            break;

          case dirRight:

            startX = endX = bnds.right + (-thickness / 2.0f);

            startY = bnds.top;
            endY = bnds.bottom;
            break;

          case dirDown:

            startX = bnds.left;
            endX = bnds.right;

            startY = endY = bnds.bottom + (-thickness / 2.0f);
            break;

          case dirLeft:

            startX = endX = bnds.left + (thickness / 2.0f);

            startY = bnds.top;
            endY = bnds.bottom;
            break;

          default:

            // illegal direction
            continue;
        }

        g.drawLine(startX, startY, endX, endY, uiBrush);
      }
    }
  }

  /**
   * THUMB is not a drawing mode here, so it falls back to the cell's display state. Every pooled
   * object obtained below is released at the end; an early return would need to release them too.
   */
  @Override
  void drawState(Canvas g, Rect bounds, Cell.CellState newState)
  {
    // adjust default state if given
    Cell.CellState mode = (newState != Cell.CellState.THUMB) ? newState : null;
    if (mode == null)
    {
      mode = getDisplayState();
    }

    RectF drawBounds = GraphicsPool.obtainRectF();
    drawBounds.set(bounds);

    float size = drawBounds.width();

    Paint uiBrush = GraphicsPool.obtainPaint();
    uiBrush.setStyle(Paint.Style.FILL);

    Paint pen = GraphicsPool.obtainPaint();
    pen.setStyle(Paint.Style.STROKE);

    // paint the background area
    switch (mode)
    {
      case HIGHLIGHTED:
        uiBrush.setColor(highlightColor);
        break;

      case PICTURE:
      case MOSAIC:
        uiBrush.setColor(baseColorAt(getGroupColor()));
        break;

      case COMPLETE:
      case SINGLETON:
        uiBrush.setColor(completeColor);
        break;

      case FLASH:
        // FLASH indexes the palette with the cell's state value.
        uiBrush.setColor(palette[state]);
        break;

      default:
        // default background colour
        uiBrush.setColor(cellColor);
        break;
    }

    // no borders
    uiBrush.setAntiAlias(false);

    // fill the area
    g.drawRect(bounds, uiBrush);

    // choose border color, solid and completed cells use the alternate one
    int outlineColor = ((mode != Cell.CellState.COMPLETE)
        && (mode != Cell.CellState.SINGLETON)
        && (mode != Cell.CellState.PICTURE))
      ? borderColor
      : completeBorderColor;

    switch (mode)
    {
      case PICTURE:
      case MOSAIC:
      case FLASH:
      case COMPLETE:
      case SINGLETON:

        // these modes need no thin outline
        break;

      default:

        // draw thin border
        Rect border = GraphicsPool.obtainRect();
        border.set(bounds);

        // A zero-width stroke covers the right and bottom pixel of the rect, so shrinking by one
        // keeps the border inside the cell.
        border.bottom--;
        border.right--;

        pen.setStrokeWidth(0);
        pen.setColor(outlineColor);
        pen.setAntiAlias(false);

        g.drawRect(border, pen);

        GraphicsPool.releaseRect(border);
    }

    switch (mode)
    {
      case HIGHLIGHTED:
      case COMPLETE:
      case THIN:
      {
        // fill in the link-color dots
        float tk = mode == Cell.CellState.THIN ? size * (1.0f / 3.0f) : size * 0.75f;
        pen.setColor(baseColorAt(getGroupColor()));
        pen.setStrokeWidth(tk);
        pen.setAntiAlias(false);

        // draw lines behind dot
        drawConnectors(g, bounds, pen);

        // draw a dot in the center if this cell has no links yet
        if (!isConnected())
        {
          uiBrush.setColor(baseColorAt(getGroupColor()));
          uiBrush.setAntiAlias(true);

          float radius = tk / 2.0f;

          // if complete, draw number of cells
          if (isPathTail())
          {
            int txCol;

            if (mode == Cell.CellState.HIGHLIGHTED)
            {
              txCol = contrastColorAt(getGroupColor());
            }
            else
            {
              uiBrush.setColor(Color.WHITE);
              txCol = Color.BLACK;
            }

            g.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, uiBrush);
            drawNumber(bounds.exactCenterX(), bounds.exactCenterY() + (radius / 2.0f), getGroupSize(),
              radius * 1.5f, txCol, g);
          }
          else
          {
            // draw dot at center unless the path passes straight through
            if (getSideIn() != getSideOut().opposite())
            {
              g.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, uiBrush);
            }
          }
        }

        break;
      }
    }

    // draw edge marks
    switch (mode)
    {
      case PICTURE:
      case MOSAIC:
      case FLASH:

        // no edge marks for these modes
        break;

      default:

        // show edge marks
        pen.setAntiAlias(false);
        drawEdgeMarks(g, bounds, pen);
    }

    // check if part of chain
    if (isConnected())
    {
      switch (mode)
      {
        case HIGHLIGHTED:
        case THIN:
        {
          // link colour index
          int linkNr = groupId;

          // For a 48 px cell: ring radius 20.4, inner 18, and dot radius 15.6.
          float outsize = size * 0.425f;
          float midsize = size * 0.75f;
          float insize = midsize / 2.0f;
          float dotsize = size * 0.325f;

          int basecol = baseColorAt(linkNr);
          int midcol;

          // determine colours
          switch (getFadeMode())
          {
            case FADED:

              midcol = fadedColorAt(linkNr);
              dotsize = insize;

              break;

            case MUTED:

              midcol = mutedColorAt(linkNr);
              break;

            case BRIGHT:

              midcol = highlightAt(linkNr);
              break;

            default:

              midcol = Color.TRANSPARENT;
              dotsize = 0.0f;

              break;
          }

          // draw a filled circle for displaying linkage
          uiBrush.setAntiAlias(true);

          // draw outer ring
          uiBrush.setColor(midcol);
          g.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), outsize, uiBrush);

          // draw center dot
          uiBrush.setColor(basecol);
          g.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), dotsize, uiBrush);

          // draw cell number
          drawNumber(bounds.exactCenterX() - 1.0f, (outsize / 2.0f) + bounds.exactCenterY(),
            connections, insize * 1.5f, contrastColorAt(getGroupColor()), g);

          break;
        }

        case COMPLETE:
        {
          // draw a shaded square with the number of links
          float maxSize = size * 0.75f;
          float fullSize = maxSize / 2.0f;

          RectF innerBounds = GraphicsPool.obtainRectF();
          // The inset leaves a central square of 75% of the cell, e.g. 6 px on each side of a 48
          // px cell gives 36 px.
          float innerSize = (size - maxSize) / 2.0f;

          innerBounds.set(bounds);
          innerBounds.inset(innerSize, innerSize);

          // draw central block
          uiBrush.setColor(baseColorAt(getGroupColor()));
          uiBrush.setAntiAlias(false);
          g.drawRect(innerBounds, uiBrush);

          // draw number
          drawNumber(bounds.exactCenterX() - 1.0f, (fullSize / 2.0f) + bounds.exactCenterY(),
            connections, fullSize * 1.5f, contrastColorAt(getGroupColor()), g);

          GraphicsPool.releaseRectF(innerBounds);
          break;
        }

        case SINGLETON:
        {
          // draw a filled rectangle for a completed group
          float area = size * 0.75f;

          // calculate distance from center
          float innerSize = (size - area) / 2.0f;

          // these modes have a shaded square in the middle
          RectF innerBounds = GraphicsPool.obtainRectF();

          innerBounds.set(drawBounds);
          innerBounds.inset(innerSize, innerSize);

          // draw central block
          uiBrush.setColor(baseColorAt(getGroupColor()));
          uiBrush.setAntiAlias(false);
          g.drawRect(innerBounds, uiBrush);

          if (isMosaicMode())
          {
            // draw number
            float fullSize = area / 2.0f;

            drawNumber(bounds.exactCenterX() - 1.0f, (fullSize / 2.0f) + bounds.exactCenterY(),
              connections, fullSize * 1.5f, contrastColorAt(getGroupColor()), g);
          }

          GraphicsPool.releaseRectF(innerBounds);
          break;
        }
      }
    }

    // check drawing contents
    switch (mode)
    {
      case MOSAIC:

        // draw a colour bevel
        pen.setStrokeWidth(4.0f);
        pen.setColor(bevelColor);
        g.drawRect(bounds, pen);
        break;

      default:

        // no bevel
    }

    // release resources
    GraphicsPool.releasePaint(uiBrush);
    GraphicsPool.releasePaint(pen);

    GraphicsPool.releaseRectF(drawBounds);
  }

  // draw an overlay on top of the cell
  @Override
  void drawOverlay(Canvas g, Rect bnds, Cell.CellState objState)
  {
    Paint uiBrush;

    switch (objState)
    {
      case THUMB:

        // check if full or part of a chain
        if (isFullyFilled() || isConnected())
        {
          // filled...draw a square in the center
          int near = bnds.width() / 4;
          int away = 2 * near;

          Rect mid = GraphicsPool.obtainRect();
          mid.set(bnds);
          mid.inset(near, near);

          // draw in color for chain
          uiBrush = GraphicsPool.obtainPaint();

          uiBrush.setStyle(Paint.Style.FILL);
          uiBrush.setColor(baseColorAt(getGroupColor()));
          uiBrush.setAntiAlias(false);

          // draw center
          g.drawRect(mid, uiBrush);

          if (isFullyFilled())
          {
            // draw connectors
            for (Direction side : Direction.CARDINALS)
            {
              // draw if either in or out side
              if ((side == getSideIn()) || (side == getSideOut()))
              {

                // get rect for edge rectangle
                switch (side)
                {
                  case dirUp:

                    mid.offsetTo(bnds.left + near, bnds.top);
                    break;

                  case dirRight:

                    mid.offsetTo(bnds.left + away, bnds.top + near);
                    break;

                  case dirDown:

                    mid.offsetTo(bnds.left + near, bnds.top + away);
                    break;

                  case dirLeft:

                    mid.offsetTo(bnds.left, bnds.top + near);
                    break;
                }

                g.drawRect(mid, uiBrush);
              }
            }
          }

          GraphicsPool.releaseRect(mid);
          GraphicsPool.releasePaint(uiBrush);
        }
        break;

      case PICTURE:

        // fill the area in the right color
        uiBrush = GraphicsPool.obtainPaint();

        uiBrush.setStyle(Paint.Style.FILL);
        uiBrush.setColor(baseColorAt(getGroupColor()));
        uiBrush.setAntiAlias(false);

        g.drawRect(bnds, uiBrush);

        GraphicsPool.releasePaint(uiBrush);
        break;

      default:

        // all pre-renderer modes are illegal in this context
        Log2.error("unexpected drawing mode: " + objState);
    }
  }

  // find the neighbouring cell when a connection side is followed
  @Override
  Cell neighbourAt(GridDirection dir)
  {
    PuzzleFragment numGrid = PuzzleActivity.getFragment();
    if (numGrid == null)
      return null;

    Cell dbCell = this;
    switch ((Direction) dir)
    {
      case dirUp:

        dbCell = numGrid.cellAt(row - 1, column);
        break;

      case dirRight:

        dbCell = numGrid.cellAt(row, column + 1);
        break;

      case dirDown:

        dbCell = numGrid.cellAt(row + 1, column);
        break;

      case dirLeft:

        dbCell = numGrid.cellAt(row, column - 1);
        break;

      case dirSelf:
        // no-op
        break;

      case dirNowhere:

        dbCell = null;
        break;

      default:
      {
        // unknown direction
        dbCell = null;
      }
    }

    return dbCell;
  }

}
