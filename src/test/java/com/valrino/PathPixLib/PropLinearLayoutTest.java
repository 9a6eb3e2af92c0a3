/*
 * Checks how PropLinearLayout sizes a side that its FrameLayout parent leaves open. With no
 * attributes, the open height takes the width from its layout params. With sizeMode set to height,
 * the open width takes the height from its layout params.
 */
package com.valrino.PathPixLib;

import android.content.Context;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PropLinearLayoutTest
{
    @Test
    public void anOpenSideInAFrameTakesItsSizeFromTheLayoutParams()
    {
        Context context = RuntimeEnvironment.getApplication();
        // A size of 0 with UNSPECIFIED gives the view no bound at all, so the expected sizes can
        // only come from the layout params.
        int open = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        PropLinearLayout wide = new PropLinearLayout(context);
        wide.setLayoutParams(new FrameLayout.LayoutParams(120, FrameLayout.LayoutParams.WRAP_CONTENT));
        wide.measure(open, open);
        // The params fix the width at 120 and the height is WRAP_CONTENT, so the 120 measured here
        // comes from the width.
        assertEquals(120, wide.getMeasuredHeight());

        PropLinearLayout tall = new PropLinearLayout(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.sizeMode, "height").build());
        tall.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 90));
        // The width is capped at 500 but not fixed, and the height is open. The expected 90 is the
        // params' height, not anything derived from the 500 cap.
        tall.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), open);
        assertEquals(90, tall.getMeasuredWidth());
    }
}
