/*
 * Carries a puzzle view's mode, zoom matrix, last touch point and orientation across restarts.
 * fromBundle and saveToBundle handle instance state. write and fromStream handle the save file in
 * a fixed order: mode name ending in a zero byte, scale, x and y translation, touch x and y, then
 * an orientation byte. Once set, a pending zoom is what both writers record until setTouchPoint
 * clears it.
 */
package com.valrino.PathPixLib;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;

import com.valrino.PixLib.ScaleMatrix;

class ViewState
{
	private PuzzleView.Mode mode;
	private final ScaleMatrix zoom = new ScaleMatrix(0);
	private ScaleMatrix pendingZoom = null;
	private final PointF touchPoint = new PointF();
	/**
	 * True only for state read from a save file; bundle restores leave it false.
	 */
	private boolean fromSave;
	private boolean landscape;

	ViewState()
	{
		reset();
	}

	static ViewState fromBundle(final Bundle savedInstanceState)
	{
		final ViewState state = new ViewState();
		if(savedInstanceState != null)
		{
			final String modestr = savedInstanceState.getString("mode");
			if(modestr != null)
			{
				// A mode that does not parse keeps the whole default state, skipping the stored
				// zoom and touch point.
				final PuzzleView.Mode mode = PuzzleView.Mode.parse(modestr, null);
				if(mode != null)
				{
					state.mode = mode;
					final float scale = savedInstanceState.getFloat("scale", 0);
					state.zoom.setScale(scale);
					final float dx = savedInstanceState.getFloat("transx", 0);
					final float dy = savedInstanceState.getFloat("transy", 0);
					state.zoom.postTranslate(dx, dy);
					final float mx = savedInstanceState.getFloat("touchx", 0);
					final float my = savedInstanceState.getFloat("touchy", 0);
					state.touchPoint.set(mx, my);
					state.fromSave = false;
				}
			}
		}
		return state;
	}

	static ViewState fromStream(final DataFileReader data)
	{
		ViewState state = new ViewState();
		if(data != null)
		{
			// a zero header size means the older format that stores only the mode
			if(data.getHeaderVersion() == 0)
				state = readLegacy(data);
			else
			{
				// Reads the mode name up to a zero byte. At most 31 bytes form the name, because
				// the loop stops after the 32nd read even without a terminator.
				final byte tmp[] = new byte[32];
				int i = 0;
				while(true)
				{
					tmp[i] = data.readByte();
					// Each read error returns the state as filled so far, so a truncated file
					// keeps its earlier fields.
					if(data.hasError())
						return state;
					if(tmp[i] == 0 || i + 1 >= tmp.length)
						break;
					++i;
				}
				final String modestr = new String(tmp, 0, i);
				final PuzzleView.Mode mode = PuzzleView.Mode.parse(modestr, null);
				if(mode == null)
					return state;
				else
					state.mode = mode;
				final float scale = data.readFloat();
				if(data.hasError())
					return state;
				state.zoom.setScale(scale);
				final float dx = data.readFloat();
				if(data.hasError())
					return state;
				final float dy = data.readFloat();
				if(data.hasError())
					return state;
				state.zoom.postTranslate(dx, dy);
				final float mx = data.readFloat();
				if(data.hasError())
					return state;
				final float my = data.readFloat();
				if(data.hasError())
					return state;
				state.touchPoint.set(mx, my);
				final byte orientation = data.readByte();
				if(data.hasError())
					return state;
				// Any byte other than 'L' counts as portrait.
				state.landscape = (orientation == 'L');
				state.fromSave = true;
			}
		}
		return state;
	}

	/**
	 * Legacy saves hold only the mode name, so zoom, touch point and orientation keep their
	 * defaults.
	 */
	private static ViewState readLegacy(final DataFileReader data)
	{
		final ViewState state = new ViewState();
		if(data == null)
			return state;
		final byte tmp[] = new byte[32];
		int i = 0;
		while(true)
		{
			tmp[i] = data.readByte();
			if(data.hasError())
				return state;
			if(tmp[i] == 0 || i + 1 >= tmp.length)
				break;
			++i;
		}
		final String modestr = new String(tmp, 0, i);
		final PuzzleView.Mode mode = PuzzleView.Mode.parse(modestr, null);
		if(mode == null)
			return state;
		state.mode = mode;
		state.fromSave = true;
		return state;
	}

	PointF getTouchPoint(final PointF point)
	{
		// Fills the caller's point and returns it, so touchPoint itself is never handed out.
		point.set(touchPoint);
		return point;
	}

	ScaleMatrix getZoom(final ScaleMatrix zoom)
	{
		zoom.set(this.zoom);
		return zoom;
	}

	void reset()
	{
		mode = PuzzleView.Mode.VIEW;
		zoom.setScale(0);
		touchPoint.set(0.0f, 0.0f);
		fromSave = false;
		landscape = false;
	}

	void setZoomMatrix(final Matrix m)
	{
		zoom.set(m);
	}

	/**
	 * pendingZoom is not copied and keeps its current value.
	 */
	void copyFrom(final ViewState other)
	{
		mode = other.mode;
		zoom.set(other.zoom);
		touchPoint.set(other.touchPoint);
		fromSave = other.fromSave;
		landscape = other.landscape;
	}

	void setMode(final PuzzleView.Mode mode)
	{
		this.mode = mode;
	}

	boolean write(final PuzzleActivity activity, final BinaryFileWriter data)
	{
		// Returns false at the first failed write; the field order must match what fromStream
		// reads.
		if(!data.writeBytes(mode.name()))
			return false;
		if(!data.writeByte((byte) 0))
			return false;
		final ScaleMatrix zoom = pendingZoom != null ? pendingZoom : this.zoom;
		final PointF point = new PointF();
		// decompose returns the scale and places the translation in point.
		final float scale = zoom.decompose(point);
		if(!data.writeFloat(scale))
			return false;
		if(!data.writeFloat(point.x))
			return false;
		if(!data.writeFloat(point.y))
			return false;
		if(!data.writeFloat(touchPoint.x))
			return false;
		if(!data.writeFloat(touchPoint.y))
			return false;
		// Orientation is taken from the display at write time, not from the stored flag.
		landscape = activity.display.isLandscape();
		return data.writeByte(landscape ? (byte) 'L' : (byte) 'P');
	}

	PuzzleView.Mode getMode()
	{
		return mode;
	}

	void setPendingZoom(final Matrix t)
	{
		pendingZoom = new ScaleMatrix(t);
	}

	public void setTouchPoint(final PointF tp)
	{
		touchPoint.set(tp);
		// A new touch point discards any pending zoom, so later writes fall back to zoom.
		pendingZoom = null;
	}

	void saveToBundle(final Bundle bundle)
	{
		// Orientation is not stored here. fromBundle keeps the defaults whenever the stored mode
		// text does not parse.
		bundle.putString("mode", mode == null ? "null" : mode.name());
		final ScaleMatrix zoom = pendingZoom != null ? pendingZoom : this.zoom;
		final PointF point = new PointF();
		bundle.putFloat("scale", zoom.decompose(point));
		bundle.putFloat("transx", point.x);
		bundle.putFloat("transy", point.y);
		bundle.putFloat("touchx", touchPoint.x);
		bundle.putFloat("touchy", touchPoint.y);
	}

	boolean isFromSave()
	{
		return fromSave;
	}

	@Override
	public String toString()
	{
		return "" + (mode == null ? "null" : mode.name()) + ": " + zoom + "; " + touchPoint + "; "
			+ (landscape ? "landscape" : "portrait") + ";" + (fromSave ? "  from savefile" : "");
	}
}
