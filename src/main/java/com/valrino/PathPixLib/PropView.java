/*
 * A plain View that takes one dimension from its parent and derives the other from an aspect ratio
 * read from the PropSet XML attributes. The attributes are read at construction. onMeasure either
 * defers to View or calls setMeasuredDimension with the computed pair. Unlike the similar layout
 * classes, an exact spec of size 0 is not treated as fixed.
 */
package com.valrino.PathPixLib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PropView extends View {
	
	/**
	 * Width over height; the default of 4.0 gives a height of 100 px for a width of 400 px.
	 */
	private float aspectRatio   = 4.0f;
	private PropViewMode sizeMode = PropViewMode.WIDTH;
	
	int offsetX = 0;
	int offsetY = 0;
	
	public PropView(Context context, AttributeSet attributes) {
		super(context, attributes);
		readAttributes(attributes);
	}
	
	public PropView(Context context, AttributeSet attributes, int defStyle) {
		super(context, attributes, defStyle);
		readAttributes(attributes);
	}

    public PropView(Context context) {
        super(context);
    }
	
	private void readAttributes(AttributeSet attributes) {

	    TypedArray attr = getContext().obtainStyledAttributes(attributes, R.styleable.PropSet);

	    aspectRatio = attr.getFloat(R.styleable.PropSet_aspectRatio, aspectRatio);
	   	// Only the values 1 to 3 change sizeMode; if the attribute is missing, the default WIDTH
	   	// stays.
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
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSize  = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Both sides must be exact and above zero to skip the ratio. For example, an exact height
		// of 0 still sends the view through the adjustment path.
		if(((widthSize > 0) && (heightSize > 0) && 
				(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)    && 
				(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY))  || 
				sizeMode == PropViewMode.NONE) { // no adjustments
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else { // some adjustments
			int chosenWidth;
			int chosenHeight;
			switch (sizeMode) {
			case WIDTH:
				// An UNSPECIFIED width falls back to a positive layout width, else 100 px.
				if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
					ViewGroup.LayoutParams params = this.getLayoutParams();
					if(params != null && params.width > 0) {
						chosenWidth = params.width;
					} else {
						chosenWidth = 100; // Default
					}
				} else {
					chosenWidth = widthSize;
				}
				// Example: width 300 and ratio 4.0 give round(75.0) = 75.
				chosenHeight = Math.round(chosenWidth / aspectRatio);
				// A bound of 0 is ignored here. So width 300 with an exact height of 0 still
				// yields a height of 75.
				if(heightSize > 0 && chosenHeight > heightSize && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
					chosenHeight = heightSize;
				}
				break;
			case HEIGHT:
				if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
					ViewGroup.LayoutParams params = this.getLayoutParams();
					if(params != null && params.height > 0) {
						chosenHeight = params.height;
					} else {
						chosenHeight = 100; // Default
					}
				} else {
					chosenHeight = heightSize;
				}
				chosenWidth  = Math.round(chosenHeight * aspectRatio);
				// The same rule as for height: a zero width bound leaves the derived width
				// unclamped.
				if(widthSize > 0 && chosenWidth > widthSize && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
					chosenWidth = widthSize;
				}
				break;
			default:
				return;
			}
			// Records the pair computed by the WIDTH or HEIGHT branch as the view's measured size.
			setMeasuredDimension(chosenWidth, chosenHeight);
		}
	}
}
