/*
 * A LinearLayout that fixes its own size from one axis and an aspect ratio read from the PropSet
 * XML attributes. It then measures its children inside that box. The attributes are stored in
 * fields at construction. onMeasure turns them into exact measure specs and hands those to
 * LinearLayout, so the children see a fixed box rather than the parent's looser limits.
 */
package com.valrino.PathPixLib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PropLinearLayout extends LinearLayout {
	
	/**
	 * Width over height; the default of 1.0 gives a square, for example 300 × 300.
	 */
	private float aspectRatio   = 1.0f;
	private PropViewMode sizeMode = PropViewMode.WIDTH;
	
	int offsetX = 0;
	int offsetY = 0;
	
	public PropLinearLayout(Context context, AttributeSet attributes) {
		super(context, attributes);
		readAttributes(attributes);
	}
	
	public PropLinearLayout(Context context, AttributeSet attributes, int defStyle) {
		super(context, attributes, defStyle);
		readAttributes(attributes);
	}

    public PropLinearLayout(Context context) {
        super(context);
    }
	
	private void readAttributes(AttributeSet attributes) {

	    TypedArray attr = getContext().obtainStyledAttributes(attributes, R.styleable.PropSet);

	    aspectRatio = attr.getFloat(R.styleable.PropSet_aspectRatio, aspectRatio);
	   	// Values 1 to 3 select a mode; 0 (absent) or any other value keeps the default WIDTH.
	   	switch (attr.getInt(R.styleable.PropSet_sizeMode, 0)) {
    	case 1:
    		sizeMode = PropViewMode.WIDTH;
    		break;
    	case 2:
    		sizeMode = PropViewMode.HEIGHT;
    		break;
    	case 3:
    		sizeMode = PropViewMode.NONE;
    		break;
    	}	    

		attr.recycle();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Both sides exact, or mode NONE, means nothing to derive, so LinearLayout receives the
		// parent's specs unchanged.
		if((widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) || sizeMode == PropViewMode.NONE) { // no adjustments
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else { // some adjustments
			int chosenWidth;
			int chosenHeight;
			switch (sizeMode) {
			case WIDTH:
				// UNSPECIFIED gives no usable width, so a positive layout width is used, else 100
				// px.
				if(widthMode == MeasureSpec.UNSPECIFIED) {
					ViewGroup.LayoutParams params = this.getLayoutParams();
					if(params != null && params.width > 0) {
						chosenWidth = params.width;
					} else {
						chosenWidth = 100; // Default
					}
				} else {
					chosenWidth = widthSize;
				}
				// Example: width 300 with ratio 1.5 gives round(200.0) = 200 for the height.
				chosenHeight = Math.round(chosenWidth / aspectRatio);
				// The derived height may exceed an AT_MOST or EXACTLY bound from the parent; it is
				// cut to that bound, and the ratio is then not kept.
				if(chosenHeight > heightSize && heightMode != MeasureSpec.UNSPECIFIED) {
					chosenHeight = heightSize;
				}
				break;
			case HEIGHT:
				if(heightMode == MeasureSpec.UNSPECIFIED) {
					ViewGroup.LayoutParams params = this.getLayoutParams();
					if(params != null && params.height > 0) {
						chosenHeight = params.height;
					} else {
						chosenHeight = 100; // Default
					}
				} else {
					chosenHeight = heightSize;
				}
				// Example: height 200 with ratio 1.5 gives a width of 300, clamped to widthSize
				// unless the width spec is UNSPECIFIED.
				chosenWidth  = Math.round(chosenHeight * aspectRatio);
				if(chosenWidth > widthSize && widthMode != MeasureSpec.UNSPECIFIED) {
					chosenWidth = widthSize;
				}
				break;
			default:
				chosenWidth = widthSize;
				chosenHeight = heightSize;
			}
			
			// Rebuilding both specs as EXACTLY makes LinearLayout size itself to the chosen box
			// and lay out its children within it.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(chosenWidth, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(chosenHeight, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
