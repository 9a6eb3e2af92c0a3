/*
 * Rounds floats down or up to int, so floor(-1.5f) gives -2.
 */
package com.valrino.PixLib;

public class MathUtil {

    private MathUtil() { }

    public static int floor(float v) {
        return (int) Math.floor(v);
    }

    public static int ceil(float v) {
        return (int) Math.ceil(v);
    }
}
