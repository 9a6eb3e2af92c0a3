/*
 * An LruCache keyed by Tile that creates a tile bitmap on a miss, counting entries rather than
 * bytes because sizeOf is left at its default of 1. When an entry is evicted while no thread is
 * using its bitmap, that bitmap is kept as a single spare and handed to the next miss instead of
 * allocating a new one. Any removal also resets the tile and asks its view to hide.
 */
package com.valrino.PathPixLib.grid;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.valrino.PathPixLib.GraphicsPool;
import android.util.LruCache;

class BitmapPool extends LruCache<Tile, Bitmap> {
	
	private boolean trimming = false;
	
	private int reused = 0;
	
	private Bitmap spare = null;
	
	private final Object lock = new Object();
	
	private void setSpare(Bitmap b) { 
		if (b == null) return;
		synchronized(lock) {
			spare = b;
		}
		
	}
	
	/**
	 * Hands out the spare at most once: the slot is cleared, so two misses never receive the same
	 * bitmap.
	 */
	private Bitmap takeSpare() {
		Bitmap b = null;
		synchronized(lock) {
			if (spare != null) b = spare;
			spare = null;
		}
		return b;
	}

	BitmapPool(int i) {
		super(i);
	}
	
	@Override
	protected Bitmap create(Tile item) {
		item.reset();
		Bitmap b = takeSpare();
		if (b != null) {
			reused++;
		}
		else {
			Rect bounds = GraphicsPool.obtainRect();
			item.getBounds(bounds);
			b = Bitmap.createBitmap(bounds.width(), bounds.height(), 
					Tile.BITMAP_CONFIG);
			GraphicsPool.releaseRect(bounds);
		}
		return b;
	}


	public void onFlush() {
	}

	@Override
	public void trimToSize(int newSize) {
		// A size of zero or less empties the cache, and while it runs entryRemoved does no work;
		// the spare is dropped afterwards.
		trimming = !(newSize > 0);
		super.trimToSize(newSize);
		if (trimming) synchronized (lock) {
			spare = null;
		}
		
		trimming = false;
	}
	
	
	@Override
	protected void entryRemoved(boolean evicted, Tile key, Bitmap value, Bitmap newValue) {
		if (trimming) return;
		if (evicted && value != null) {
			if (key.getBitmapUser() == Tile.BitmapUser.NONE) {
				setSpare(value);
			}
		}
		key.reset();
		key.requestRedraw();
		// LruCache passes a null newValue on removal or eviction (not on replacement), so the tile
		// is marked as no longer holding a bitmap.
		if (newValue == null) key.setReady(false);
	}

	void clearAll() {
		onFlush();
		evictAll();
		onFlush();
	}
}
