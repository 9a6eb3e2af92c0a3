/*
 * Mutable row/column pair with public fields; the constructors and set take the row first, and
 * toString prints (row,col).
 */
package com.valrino.PathPixLib;

public class GridPoint {
    public int col;
    public int row;

    public GridPoint() {
        set(0, 0);
    }

    public GridPoint(int r, int c) {
        set(r, c);
    }

    public void set(int r, int c) {
        this.row = r;
        this.col = c;
    }

    public void copyFrom(GridPoint from) {
        this.row = from.row;
        this.col = from.col;
    }

    @Override
    public String toString() {
        return "(" + this.row + "," + this.col + ")";
    }
}
