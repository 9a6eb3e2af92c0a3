package com.valrino.PathPixLib;

/**
 * Which side of a proportional view is derived from the other.
 */
public enum PropViewMode {
    WIDTH, HEIGHT, NONE
}
