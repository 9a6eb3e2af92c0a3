package com.valrino.PathPixLib;

/**
 * Direction enum holding only the "no direction" value
 */
enum NoDirection implements GridDirection<NoDirection> {

    dirNoWhere;

    /**
     * Returns the opposite direction
     *
     * @return The opposite
     */
    @Override
    public GridDirection opposite() {
        return NoDirection.dirNoWhere;
    }

    /**
     * Always false, so a missing direction fails any isValid check without a comparison to
     * dirNoWhere.
     */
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
        // No bits set, so OR-ing it into a side mask leaves the mask unchanged.
        return 0;
    }


}
