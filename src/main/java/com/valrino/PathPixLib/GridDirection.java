/*
 * Contract for one grid direction: its opposite, validity, index and bitmask.
 */
package com.valrino.PathPixLib;

public interface GridDirection<DIR extends Enum<DIR>> {
    GridDirection opposite();
    boolean isValid();
    int getIndex();
    int getBitmask();
}
