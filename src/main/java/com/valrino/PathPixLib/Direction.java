/*
 * Grid directions for square cells: four cardinal sides plus a self and a nowhere value, with
 * lookups for the opposite side, validity, index and a bit flag.
 */
package com.valrino.PathPixLib;

import java.util.EnumSet;

enum Direction implements GridDirection<Direction>
{
  dirLeft,
  dirUp,
  dirRight,
  dirDown,
  dirSelf,
  dirNowhere;

  public static final EnumSet<Direction> CARDINALS =
    EnumSet.of(Direction.dirLeft, Direction.dirUp, Direction.dirRight, Direction.dirDown);

  @Override
  public GridDirection opposite()
  {
    Direction oppDir = this;
    // dirSelf and dirNowhere match no case and come back unchanged.
    switch (this)
    {
      case dirLeft:
        oppDir = Direction.dirRight;
        break;
      case dirUp:
        oppDir = Direction.dirDown;
        break;
      case dirRight:
        oppDir = Direction.dirLeft;
        break;
      case dirDown:
        oppDir = Direction.dirUp;
        break;
    }
    return oppDir;
  }

  @Override
  public boolean isValid()
  {
    switch (this)
    {
      case dirLeft:
      case dirUp:
      case dirRight:
      case dirDown:
        return true;
      default:
        return false;
    }
  }

  @Override
  public int getIndex()
  {
    return this.ordinal();
  }

  @Override
  public int getBitmask()
  {
    // Each value gets its own bit, so sides can be ORed into one flag set: dirLeft is 1, dirUp 2,
    // dirRight 4, dirDown 8.
    return 1 << this.ordinal();
  }
}
