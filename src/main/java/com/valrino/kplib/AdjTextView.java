/*
 * A TextView that rescales its text whenever its size changes. It passes the inner width and
 * height, after padding, and the largest text size seen so far to a TextFitter built with centered
 * alignment, then applies the returned size in pixels.
 */
package com.valrino.kplib;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AdjTextView extends TextView {
	
	/**
	 * Starts at 0 and only ever rises, so fitting always begins from the largest size seen.
	 * Earlier reductions therefore don't stack.
	 */
	private float baseTextSize = 0.0f;

	public AdjTextView(Context context) {
		super(context);
	}
	
	public AdjTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdjTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    private void fitTextToSize(int width, int height) {

        // In the layout editor this returns early and the text size is left as set.
        if(isInEditMode()) {
        	return;
        }
        
        String text = getText().toString();
        
        if(baseTextSize < getTextSize()) {
        	baseTextSize = getTextSize();
        }
        
        // Padding is removed so the fit uses only the area where text can be drawn.
        int availableWidth = width - getPaddingLeft() - getPaddingRight();
        int availableHeight = height - getPaddingBottom() - getPaddingTop();
        
        TextFitter fitter = new TextFitter(getPaint(), availableWidth, Layout.Alignment.ALIGN_CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fitter.findFittingSize(text, baseTextSize, availableHeight));
    }
    
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {

        // Fitting happens only on a real change and before super, so the new text size is already
        // set when the base class handles the change.
        if(w != oldw || h != oldh){
        	fitTextToSize(w, h);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }
}
