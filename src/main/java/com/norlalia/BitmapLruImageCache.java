/*
 * In-memory bitmap cache for the Volley ImageLoader, keyed by request URL. Each entry is weighed
 * by its bitmap's byte count, so maxSize is a byte budget and the least recently used bitmaps are
 * evicted first.
 */
package com.norlalia;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of bitmaps for the Volley ImageLoader, sized in bytes
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
