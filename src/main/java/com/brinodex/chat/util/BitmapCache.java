package com.brinodex.chat.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.squareup.picasso.LruCache;

import java.util.Locale;

/**
 * A single process-wide Picasso LruCache, created on first use and reached only through the static
 * helpers.
 */
public class BitmapCache extends LruCache
{
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes in total across all cached bitmaps.
     */
    private static final int CACHE_SIZE = 16 * 1024 * 1024;
    private static final Object gLock = new Object();
    private static BitmapCache gCache;
    
    public static Bitmap getImage(String key)
    {
        return getCache().getBitmap(key);
    }
    
    public static void setImage(String key, Bitmap bitmap)
    {
        getCache().setBitmap(key, bitmap);
    }
    
    /**
     * Returns a bitmap cache key. (No image size key fragment is added.)
     * @param prefix The prefix for the key.
     * @return The cache key, or an empty string if prefix was empty.
     */
    public static String makeKey(String prefix)
    {
        return makeKey(prefix, null);
    }
    
    /**
     * Returns a bitmap cache key.
     * @param prefix The prefix for the key.
     * @param image The image(s) that will be cached with this key.
     * @return The cache key, or null if the given image has an invalid size.
     */
    public static String makeKey(String prefix, Bitmap image)
    {
        int width = 0;
        int height = 0;
        if (image != null) {
            height = image.getHeight();
            width = image.getWidth();
            // A bitmap with a zero or negative edge yields null, not a key without a size part.
            if (height <= 0 || width <= 0) return null;
        }
        return makeKey(prefix, width, height);
    }
    
    public static String makeKey(String prefix, int width, int height)
    {
        String szKey = "";
        if (!TextUtils.isEmpty(prefix)) {
            // Locale.US keeps keys identical whatever the device locale is, so lookups still
            // match.
            szKey = prefix.toLowerCase(Locale.US);
        }
        // Example: "Avatar" at 64x48 gives "avatar:64x48", no prefix gives "64x48", and a
        // non-positive size gives the prefix alone.
        if (width > 0 && height > 0) {
            if (!szKey.isEmpty()) szKey += ":";
            szKey += String.valueOf(width) + 'x' + String.valueOf(height);
        }
        return szKey;
    }
    
    private BitmapCache()
    {
        super(CACHE_SIZE);
    }
    
    private synchronized Bitmap getBitmap(String key)
    {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(key)) {
            bitmap = get(key);
        }
        return bitmap;
    }
    
    private synchronized void setBitmap(String key, Bitmap bitmap)
    {
        // A null bitmap or an empty key is ignored without any error.
        if ((bitmap != null) && !TextUtils.isEmpty(key)) set(key, bitmap);
    }
    
    private static BitmapCache getCache()
    {
        // The lock makes concurrent first callers share one instance.
        synchronized (gLock) {
            if (gCache == null) {
                gCache = new BitmapCache();
            }
            return gCache;
        }
    }
}
