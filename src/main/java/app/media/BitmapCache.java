/*
 * Holds bitmaps keyed by long values in a capacity-bounded LruCache.
 */
package app.media;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {
	public LruCache<Long, Bitmap> cache;

	public BitmapCache(int capacity) {
		cache = new LruCache<>(capacity);
	}
}
