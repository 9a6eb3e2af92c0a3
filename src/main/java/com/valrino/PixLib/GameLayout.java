package com.valrino.PixLib;

import android.content.Context;
import android.widget.AbsoluteLayout;

/**
 * An absolute layout that draws itself: children are placed at pixel positions.
 */
public class GameLayout extends AbsoluteLayout {

    public GameLayout(Context context) {
        super(context);
        // a ViewGroup skips onDraw unless told otherwise
        setWillNotDraw(false);
    }
}
