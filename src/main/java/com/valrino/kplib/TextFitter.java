package com.valrino.kplib;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Fits text into a box of a given width, using StaticLayout to wrap it.
 */
public class TextFitter {

    private final TextPaint paint;
    private final int width;
    private final Layout.Alignment align;

    /**
     * @param paint copied; the caller's paint is not changed
     * @param width wrapping width in px (callers may pass a negative width after padding)
     */
    public TextFitter(TextPaint paint, int width, Layout.Alignment align) {
        this.paint = new TextPaint(paint);
        this.width = Math.max(0, width);
        this.align = align;
    }

    /**
     * @return the largest text size up to maxSize at which the wrapped text is no taller than maxHeight
     */
    public float findFittingSize(String text, float maxSize, int maxHeight) {
        if (layout(text, maxSize, Integer.MAX_VALUE).getHeight() <= maxHeight) {
            return maxSize;
        }
        float lo = 1f, hi = maxSize;
        while (hi - lo > 0.5f) {
            float mid = (lo + hi) / 2;
            if (layout(text, mid, Integer.MAX_VALUE).getHeight() <= maxHeight) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * @return how many lines at textSize fit in height, at least one
     */
    public int maxLines(float textSize, int height) {
        paint.setTextSize(textSize);
        int lineHeight = Math.max(1, paint.getFontMetricsInt(null));
        return Math.max(1, height / lineHeight);
    }

    /**
     * @return text, cut and ended with an ellipsis if it wraps to more than maxLines lines at textSize
     */
    public CharSequence fitText(String text, float textSize, int maxLines) {
        StaticLayout layout = layout(text, textSize, maxLines);
        int last = layout.getLineCount() - 1;
        int end = layout.getEllipsisCount(last) > 0
                ? layout.getLineStart(last) + layout.getEllipsisStart(last)
                : layout.getLineEnd(last);
        return end < text.length() ? text.substring(0, end).trim() + "\u2026" : text;
    }

    private StaticLayout layout(String text, float textSize, int maxLines) {
        paint.setTextSize(textSize);
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(align)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
    }
}
