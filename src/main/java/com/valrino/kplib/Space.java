package com.valrino.kplib;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that takes up room in a layout but never draws anything, not even a background.
 */
public final class Space extends View {


	/**
	 * Constructor that is called when inflating a space from XML. This is called
	 * when a superclass inflates a custom view.
	 * 
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public Space(Context context, AttributeSet attrs) {
		// A defStyle of 0 applies no default style beyond the theme.
		this(context, attrs, 0);
	}	     

	/**
	 * Constructor that is called when inflating a space from XML and apply a
	 * class-specific base style. This constructor of a superclass inflates a
	 * custom view and applies a base style (like
	 * {@link android.R.attr#buttonStyle} for Button)
	 * 
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle The default style to apply to this view. If 0, no style
	 *        will be applied (beyond what is included in the theme). This may
	 *        either be an attribute resource, whose value will be retrieved
	 *        from the current theme, or an explicit style resource.
	 */
	public Space(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only VISIBLE is turned into INVISIBLE. A GONE set in XML stays GONE, so it still takes
		// no room.
		if(getVisibility() == View.VISIBLE) {
			super.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Constructor that is called when a space is dynamically created.
	 * 
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 */
	public Space(Context context) {
		this(context, null);
	}

	/**
	 * UNSPECIFIED gives the content size and AT_MOST gives the smaller of the two. EXACTLY gives
	 * the spec size. For example, a content size of 0 under AT_MOST 200 gives 0.
	 */
	private static int measureDimension(int contentSize, int measureSpec) {
		int result = contentSize;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:
			result = contentSize;
			break;
		case MeasureSpec.AT_MOST:
			result = Math.min(contentSize, specSize);
			break;
		case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		}
		return result;
	}

	/**
	 * Draw the Space. Does not actually draw anything.
	 * 
	 * @param canvas The canvas on which to draw the view
	 */
	@Override
	public void draw(Canvas canvas) {
		// We don't draw here
	}

	/**
	 * Measure the space.
	 * 
	 * @param widthMeasureSpec Horizontal space requirements as imposed by the parent.
	 *                         The requirements are encoded with
	 *                         {@link android.view.View.MeasureSpec}.
	 * @param heightMeasureSpec Vertical space requirements as imposed by the parent.
	 *                          The requirements are encoded with
	 *                          {@link android.view.View.MeasureSpec}.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes come from the suggested minimum (minWidth/minHeight or the background). With
		// neither set, wrap_content measures to 0.
		setMeasuredDimension(measureDimension(getSuggestedMinimumWidth(), 
				widthMeasureSpec), measureDimension(getSuggestedMinimumHeight(), 
						heightMeasureSpec));
	}
}
