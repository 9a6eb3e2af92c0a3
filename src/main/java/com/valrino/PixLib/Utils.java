package com.valrino.PixLib;

import android.text.TextUtils;

public class Utils {

    private Utils() { }

    /**
     * @return a / b rounded towards negative infinity
     */
    public static int floorDiv(int a, int b) {
        return Math.floorDiv(a, b);
    }

    /**
     * @return a / b rounded towards positive infinity
     */
    public static int ceilDiv(int a, int b) {
        return -Math.floorDiv(-a, b);
    }

    public static String join(String sep, Iterable<?> items) {
        return TextUtils.join(sep, items);
    }
}
