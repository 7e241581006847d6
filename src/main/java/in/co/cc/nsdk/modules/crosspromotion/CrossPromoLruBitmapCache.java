package in.co.cc.nsdk.modules.crosspromotion;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/*
    Memory cache for the campaign images, sized in KB to an eighth of the app's heap
 */

public class CrossPromoLruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public CrossPromoLruBitmapCache() {
        // The max is in KB: a 256 MB heap gives 268435456 / 1024 / 8 = 32768 KB.
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    @Override
    protected int sizeOf(String url, Bitmap bitmap) {
        // Must use the same KB unit as the max. A 100x100 ARGB_8888 bitmap is 400 bytes a row ×
        // 100 = 40000 bytes, so 39 KB. Bitmaps under 1 KB count as 0.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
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
