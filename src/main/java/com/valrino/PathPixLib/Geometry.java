/*
 * Holds one process-wide grid geometry and the direction set, "no direction" value and side count
 * that go with it. setGeometry must run first, because every getter logs a fatal error while the
 * geometry is still NONE. Once RECT or HEX has been chosen, later setGeometry calls are ignored.
 * Until then, the three fields below hold NoDirection values.
 */
package com.valrino.PathPixLib;

import com.valrino.logging.Log2;

//<editor-fold defaultstate="collapsed" desc="enum Geometry">
public enum Geometry {
    RECT, HEX, NONE;

    private static Geometry current = NONE;
    private static GridDirection noDirection = NoDirection.dirNoWhere;
    private static GridDirection[] directions = NoDirection.values();
    private static int sides = 0;

    public static GridDirection directionAt(int index) {
        if(current == Geometry.NONE) Log2.fatal("illegal geometry: " + current);
        // An out-of-range index, such as -1 or directions.length, returns the geometry's
        // no-direction value instead of throwing.
        return (index < 0 || index >= directions.length) ? noDirection : directions[index];
    }

    public static Geometry getGeometry() {
        if(current == Geometry.NONE) Log2.fatal("illegal geometry: " + current);
        return current;
    }

    public static void setGeometry(Geometry geometry) {
        // the geometry can only be set once
        if(current != Geometry.NONE || geometry == null) return;

        current = geometry;
        // If NONE is passed, current stays NONE and a fatal error is logged, so a later call can
        // still pick RECT or HEX.
        switch(current) {
            case NONE:
                noDirection = NoDirection.dirNoWhere;
                directions = NoDirection.values();
                sides = 0;
                Log2.fatal("illegal geometry: " + geometry);
                break;
            case RECT:
                noDirection = Direction.dirNowhere;
                directions = Direction.values();
                // sides is set by hand here, while getDirectionCount reports directions.length,
                // the constant count of the chosen enum.
                sides = 4;
                break;
            case HEX:
                noDirection = HexDirection.dirNowhere;
                directions = HexDirection.values();
                sides = 6;
                break;
        }
    }

    public static GridDirection getNoDirection() {
        if(current == Geometry.NONE) Log2.fatal("illegal geometry: " + current);
        return noDirection;
    }

    public static int getSides() {
        if(current == Geometry.NONE) Log2.fatal("illegal geometry: " + current);
        return sides;
    }

    public static int getDirectionCount() {
        if(current == Geometry.NONE) Log2.fatal("illegal geometry: " + current);
        return directions.length;
    }
}
//</editor-fold>
