/*
 * Draws the puzzle picture in two layers on every onDraw: first the fragment's insets, then every
 * cell in PICTURE state. It finds the active activity and its fragment through statics and draws
 * nothing if either is null.
 */
package com.valrino.PathPixLib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draw the full underlying canvas
 */
class PathPixView extends View {


    public PathPixView(Context context) {
        super(context);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        PuzzleActivity myActivity = PuzzleActivity.getActiveInstance();
        if (myActivity != null) {
            PuzzleFragment fragment = PuzzleActivity.getFragment();
            // Insets are drawn before cells, so the cells paint over them.
            if (fragment != null) {
                // Layer 1
                fragment.drawInsets(canvas, myActivity.views.pictureInsets);

                // Layer 2
                fragment.drawCells(canvas, Cell.CellState.PICTURE);
            }
        }
    }

}
