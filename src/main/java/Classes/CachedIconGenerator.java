/*
 * Keeps rendered icon bitmaps in an LruCache sized to half the heap, keyed by the text last given
 * to makeIcon(CharSequence). The no-arg makeIcon renders and stores a new bitmap only when that
 * text misses the cache.
 */
package Classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.google.maps.android.ui.IconGenerator;

class CachedIconGenerator extends IconGenerator {
    private final android.util.LruCache<String, Bitmap> mBitmapsCache;
    private String mText;

    public CachedIconGenerator(Context context) {
        super(context);
        // Heap limit in KiB, matching sizeOf; a 256 MiB heap gives 262144, so the cache holds up
        // to 131072 KiB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 2;
        mBitmapsCache = new LruCache<String, Bitmap>(cacheSize) {
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @Override
    public Bitmap makeIcon(CharSequence text) {
        // The text is copied into a String so the cache key stays fixed if the caller reuses a
        // mutable CharSequence.
        mText = new StringBuilder(text.length()).append(text).toString();
        return super.makeIcon(text);
    }

    @Override
    public Bitmap makeIcon() {
        Bitmap icon = mBitmapsCache.get(mText);
        if (icon == null) {
            icon = super.makeIcon();
            mBitmapsCache.put(mText, icon);
        }
        Log.d("count ", Integer.toString(mBitmapsCache.size()));
        return icon;
    }
}
