/*
 * Mutable closed float interval; set() stores min then max as given, without swapping them.
 */
package com.valrino.PixLib;

/**
 * A closed interval [min, max].
 */
public class FloatRange {

    public float min;
    public float max;

    public FloatRange() { }

    public void set(float a, float b) {
        min = a;
        max = b;
    }

    public float clamp(float v) {
        // With min 0 and max 1, clamp(1.5) returns 1.
        return Math.max(min, Math.min(max, v));
    }

    public float span() {
        return max - min;
    }

    public boolean contains(float v) {
        return v >= min && v <= max;
    }
}
