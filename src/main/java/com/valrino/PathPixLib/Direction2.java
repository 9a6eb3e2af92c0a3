package com.valrino.PathPixLib;

/**
 * Direction enum holding only the "no direction" value
 */
enum Direction2 implements Direction3<Direction2> {

    dirNoWhere;

    /**
     * Returns the opposite direction
     *
     * @return The opposite
     */
    @Override
    public Direction3 opposite() {
        return Direction2.dirNoWhere;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    /**
     * @return index of this direction
     */
    @Override
    public int getIndex() {
        return ordinal();
    }

    /**
     * @return bitmask of this direction
     */
    @Override
    public int getBitmask() {
        return 0;
    }


}
