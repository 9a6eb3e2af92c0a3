/*
 * Static helpers that build packed ARGB colour ints through android.graphics.Color and measure how
 * far apart two colours are.
 */
package com.valrino.PixLib;

import android.graphics.Color;

public class ColorUtil {

    private ColorUtil() { }

    /**
     * @return the colour for components in 0..1
     */
    public static int fromFloats(float r, float g, float b, float a) {
        // Each component is scaled to 0..255 and rounded, so 0.5 gives 128.
        return Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    public static int argb(int a, int r, int g, int b) {
        return Color.argb(a, r, g, b);
    }

    public static int rgb(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

    /**
     * @return Euclidean distance of the RGB components (0..441)
     */
    public static int distance(int c1, int c2) {
        int dr = Color.red(c1) - Color.red(c2);
        int dg = Color.green(c1) - Color.green(c2);
        int db = Color.blue(c1) - Color.blue(c2);
        // Alpha is ignored; black to white gives sqrt(3 × 255²) ≈ 441.67, truncated to 441.
        return (int) Math.sqrt(dr * dr + dg * dg + db * db);
    }
}
