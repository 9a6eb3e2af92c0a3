package com.valrino.PathPixLib;

import android.graphics.Rect;

import com.valrino.PixLib.MathUtil;

import java.util.ArrayList;

public class SquareGrid extends PuzzleFragment
{
  private Rect cellRect;

  /**
   * cellRect already includes the border, so cellSize 48 and border 10 put cell (2,3) at left 154,
   * top 106.
   */
  @Override
  Rect cellBounds(int r, int c, Rect rv)
  {
    rv.set(cellRect);

    // return rectangle for given position
    rv.offset(cellSize * c, cellSize * r);

    return rv;
  }

  @Override
  public Rect blockBounds(int index, Rect rv)
  {
    // return region for this index number
    rv.set(0, 0, cellSize * index, cellSize * index);

    // where does the index region start?
    int offset = (borderWidth <= 0)
      ? 0
      : borderWidth - cellSize;

    rv.offset(offset, offset);

    return rv;
  }

  @Override
  protected GridPoint pixelToCoord(float x, float y)
  {
    float px = x - borderWidth;

    // calculate cell indices
    int r = MathUtil.floor((y - borderWidth) / cellSize);
    int c = MathUtil.floor(px / cellSize);

    return (new GridPoint(r, c));
  }

  @Override
  public ArrayList<GridPoint> cellsInside(Rect bounds)
  {
    ArrayList<GridPoint> cells = new ArrayList<GridPoint>();

    GridPoint tl = pixelToCoord(bounds.left, bounds.top);
    // Right and bottom are exclusive, so 1 is subtracted to avoid taking in the next column and
    // row.
    GridPoint br = pixelToCoord(bounds.right - 1, bounds.bottom - 1);

    for (int r = tl.row; r <= br.row; ++r)
    {
      for (int c = tl.col; c <= br.col; ++c)
      {
        cells.add(new GridPoint(r, c));
      }
    }

    return cells;
  }

  @Override
  protected void chooseCellSize(int memoryClass)
  {
    // pick the cell size in pixels
    cellSize = (getCellCount() <= 1024)
      ? 48
      : (memoryClass < 24)
      ? 40
      : 48;
  }

  @Override
  protected void prepare(PuzzleActivity ps)
  {
    // initialise for new solution
    Cell.setMosaicMode(false);
    Cell.setFadeMode(UserDataStore.getRingtone());

    // set cell layout
    borderWidth = ps.views.frameInsets.horizontal;

    // derive cell size
    cellRect = new Rect(0, 0, cellSize, cellSize);
    cellRect.offset(borderWidth, borderWidth);

    viewRect = new Rect(0, 0, cols * cellSize, rows * cellSize);
    viewRect.offset(borderWidth, borderWidth);
    gridRect = new Rect(viewRect);
    // gridRect is viewRect grown by the border width on every side.
    gridRect.inset(-borderWidth, -borderWidth);
  }

  @Override
  public int viewScaleLevel(PuzzleActivity ps)
  {
    int size = 0;

    // get screen size
    int minSize = ps.getMemoryClass();

    // get total number of cells
    int cellCount = getCellCount();

    // Level 0 for grids up to 1024 cells. Larger grids get higher levels, more so when the memory
    // class is below 64.
    if (cellCount > 1024) // > (32x32)
    {
      if (cellCount <= 2500) // for puzzles up to (50x50)
      {
        size = (minSize < 64) ? 1 : 0;
      }
      else if (cellCount <= 4900)  // for puzzles up to (70x70)
      {
        size = 1;
      }
      else
      {
        size = (minSize < 64) ? 2 : 1;
      }
    }

    return size;
  }

  @Override
  public float poolHeadroom(PuzzleActivity ps)
  {
    float scale = 0;

    if (viewScaleLevel(ps) != 0)
    {
      // get screen size
      int minSize = ps.getMemoryClass();

      // get total number of cells
      int cellCount = getCellCount();

      if (cellCount > 1024) // > (32x32)
      {
        if (cellCount <= 2500) // for puzzles up to (50x50)
        {
          scale = (minSize < 64) ? 1 : 0;
        }
        else
        {
          scale = (minSize < 48) ? 0.5f : 1;
        }
      }
    }

    return scale;
  }
}
