/*
 * A Button that sizes itself from one axis and a width-to-height ratio read from the PropSet XML
 * attributes, then sets its text size to a fraction of the height it ends up with. The attributes
 * are read once, at construction, and stored in fields. onMeasure then uses those fields on every
 * layout pass, so the font follows any later change in the button's height.
 */
package com.valrino.PathPixLib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;

public class PropButton extends Button {
	
	/**
	 * Width divided by height; with the default 4.0, a width of 400 px gives a height of 100 px.
	 */
	private float aspectRatio   = 4.0f;
	/**
	 * Text size as a fraction of the measured height, applied in pixels at the end of each measure
	 * pass.
	 */
	private float textRatio     = 0.33f;
	/**
	 * Chooses the axis taken from the parent: WIDTH derives height from width, HEIGHT derives
	 * width from height, NONE leaves measuring to Button.
	 */
	private PropViewMode sizeMode = PropViewMode.WIDTH;
	
	public PropButton(Context context, AttributeSet attributes) {
		super(context, attributes);
		readAttributes(attributes);
	}
	
	public PropButton(Context context, AttributeSet attributes, int defStyle) {
		super(context, attributes, defStyle);
		readAttributes(attributes);
	}

    /**
     * No attributes are read here, so the field defaults apply.
     */
    public PropButton(Context context) {
        super(context);
    }
	
	private void readAttributes(AttributeSet attributes) {

	    TypedArray attr = getContext().obtainStyledAttributes(attributes, R.styleable.PropSet);

	    aspectRatio          = attr.getFloat(R.styleable.PropSet_aspectRatio, aspectRatio);
	    textRatio            = attr.getFloat(R.styleable.PropSet_fontRatio, textRatio);
	    // Only the values 1 to 3 are mapped; an absent attribute (0) or any other value keeps the
	    // current sizeMode.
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

		// Recycling must wait until every attribute has been read from the TypedArray.
		attr.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// When the parent fixes both sides there is no free axis to derive, so Button measures
		// normally.
		if((widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) || sizeMode == PropViewMode.NONE) { // no adjustments
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else { // some adjustments
			int chosenWidth;
			int chosenHeight;
			switch (sizeMode) {
			case WIDTH:
				// An UNSPECIFIED spec carries no usable size, so a positive layout width is used
				// if set, otherwise 100 px.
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
				chosenHeight = Math.round(chosenWidth / aspectRatio);
				// Example: width 400 with AT_MOST height 80 gives a ratio height of 100, clamped
				// to 80.
				if(chosenHeight > heightSize && heightMode != MeasureSpec.UNSPECIFIED) {
					chosenHeight = heightSize;
				}
				setMeasuredDimension(chosenWidth, chosenHeight);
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
				chosenWidth  = Math.round(chosenHeight * aspectRatio);
				if(chosenWidth > widthSize && widthMode != MeasureSpec.UNSPECIFIED) {
					chosenWidth = widthSize;
				}
				setMeasuredDimension(chosenWidth, chosenHeight);
				break;
			default:
				break;
			}
		}
        // Runs on both branches; a measured height of 80 with the default ratio gives 80 × 0.33 =
        // 26.4 px text.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getMeasuredHeight()*textRatio);
	}
}
