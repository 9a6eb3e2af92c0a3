/*
 * Puts sep between the items' string forms, via TextUtils.join.
 */
package com.valrino.PixLib;

import android.text.TextUtils;

public class StringUtil {

    private StringUtil() { }

    public static String join(String sep, Object[] items) {
        return TextUtils.join(sep, items);
    }
}
