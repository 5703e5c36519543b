/*
 * Caches bitmaps built from resource drawables, keyed by resource id and target size, and holds
 * them only through weak references so unused bitmaps can be collected. getBitmap checks the cache
 * first; on a miss it loads the drawable and stores the unscaled bitmap under size 0x0. When a
 * size is requested, it also stores a scaled copy under its real size. refreshCache rebuilds every
 * live entry from its resource and swaps the new pixels into the existing objects, so holders of
 * cached bitmaps see the updated content. Every access to the map is synchronized on the map
 * itself.
 */
package com.obtatec.navil.ui.framework;

import android.annotation.SuppressLint;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class LauncherIconCache {

    private static final int INITIAL_ICON_CACHE_CAPACITY = 50;
    public static final String LOG_TAG = "LauncherIconCache";
    public static final boolean DEBUG = false;

    /**
     * genKey packs width, height and resource id into one long key. The values are weak
     * references, so an entry may point at a collected bitmap until a scan prunes it.
     */
    private final HashMap<Long, WeakReference<PortableBitmap>> mCache;

    public LauncherIconCache() {
        mCache = new HashMap<Long, WeakReference<PortableBitmap>>(INITIAL_ICON_CACHE_CAPACITY);
    }

    public void dispose() {
        clear();
    }

    public void clear() {
        synchronized (mCache) {
            this.mCache.clear();
        }
    }

    public CDrawable getDrawable(int resId) {
        return new CDrawable(getBitmap(resId));
    }

    public PortableBitmap getBitmap(int resId) {
        return getBitmap(resId, 0, 0);
    }

    /**
     * Bypasses the cache entirely. A 0x0 request returns the drawable's bitmap at its own size;
     * any other request is scaled only when the sizes differ.
     */
    public static PortableBitmap getBitmapByForce(int resId, int width, int height) {
        CDrawable dr = G.getDrawableByFullRes(G.sRes, resId);
        // 不缓存原始shape，为了避免scale时的不精确性，每次都重新获取CDrawable到bitmap
        PortableBitmap portableBitmap = dr.getBitmap();
        int bmpWidth = portableBitmap.getWidth();
        int bmpHeight = portableBitmap.getHeight();
        if (bmpWidth != width || bmpHeight != height) {
            if (!(width == 0 && height == 0)) {
                portableBitmap = PortableBitmap.createScaledBitmap(portableBitmap, width,
                        height, true);
            }
        }
        return portableBitmap;
    }
    
    public PortableBitmap getBitmap(int resId, int width, int height) {
        // The lookup uses the requested size, so a plain getBitmap(resId) finds only the unscaled
        // entry stored under 0x0.
        PortableBitmap portableBitmap = getCachedBitmap(resId, width, height);
        if (portableBitmap != null) {
            return portableBitmap;
        }
        CDrawable dr = G.getDrawableByFullRes(G.sRes, resId);
        portableBitmap = dr.getBitmap();
        portableBitmap.setResId(resId);
        // The unscaled bitmap is keyed 0x0 whatever its real size, which is how a later request
        // for width 0 and height 0 finds it.
        putBitmapIntoCache(resId, portableBitmap, 0, 0);
        if (!(width == 0 && height == 0)) {
            Debug.asserts(width > 0 && height > 0, "invalid width or height to scale");
            int bitmapWidth = portableBitmap.getWidth();
            int bitmapHeight = portableBitmap.getHeight();
            if (bitmapWidth != width || bitmapHeight != height) {
                portableBitmap = PortableBitmap.createScaledBitmap(portableBitmap, width,
                        height, true);
            }
            portableBitmap.setResId(resId);
            // Keyed by the bitmap's actual size. When no scaling was needed, the same object sits
            // under both this key and 0x0.
            putBitmapIntoCache(resId, portableBitmap);
        }
        return portableBitmap;
    }
    
    public static long genKey(long width, long height, long resid) {
        // Width fills bits 48 and up, height bits 32 to 47 and the id the low 32 bits. For
        // example, 48, 32, 5 gives (48<<48)+(32<<32)+5. Width and height must fit in 16 bits to
        // decode back correctly.
        return (width << 48) + (height << 32) + resid;
    }

    private void putBitmapIntoCache(int resId, PortableBitmap bmp) {
        putBitmapIntoCache(resId, bmp, bmp.getWidth(), bmp.getHeight());
    }

    private void putBitmapIntoCache(int resId, PortableBitmap bmp, int width, int height) {
        long key = genKey(width, height, resId);
        
        synchronized (mCache) {
            mCache.put(key, new WeakReference<PortableBitmap>(bmp));
        }
    }
    
    private static int[] extractKey(long key) {
        int[] ret = new int[3];
        // Reverses genKey. For the key above, key>>32 is (48<<16)+32, which gives width 48 and
        // height 32, and the low 32 bits give id 5.
        long dimen = key >> 32;
        int bitmapWidth = (int)((dimen & 0xFFFF0000) >> 16);
        int bitmapHeight = (int)(dimen & 0x0000FFFF);
        int resId = (int)key;
        ret[0] = bitmapWidth;
        ret[1] = bitmapHeight;
        ret[2] = resId;
        return ret;
    }
    
    public void refreshCache() {
        synchronized (mCache) {
            Iterator<Map.Entry<Long, WeakReference<PortableBitmap>>> iterator = mCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, WeakReference<PortableBitmap>> entry = iterator.next();
                WeakReference<PortableBitmap> weakPortableBitmap = entry.getValue();
                PortableBitmap portableBitmap = weakPortableBitmap.get();
                // Entries whose bitmaps were collected are dropped during the same pass.
                if (portableBitmap == null) {
                    iterator.remove();
                    continue;
                }
                // Entries stored under 0x0 are rebuilt at the drawable's own size, since
                // getBitmapByForce skips scaling for a 0x0 request.
                refreshPortableBitmap(entry.getKey(), portableBitmap);
            }
        }
    }
    
    private void refreshPortableBitmap(long key, PortableBitmap portableBitmap) {
        int[] val = extractKey(key);
        PortableBitmap tmp = getBitmapByForce(val[2], val[0], val[1]);
        portableBitmap.swap(tmp); // 交换像素，防止bitmap被重新创建
        tmp.recycle();
    }
    
    private PortableBitmap getCachedBitmap(int resId, int width, int height) {
        synchronized (mCache) {
            // Scans every entry in turn rather than using a keyed get, and prunes cleared
            // references along the way.
            Iterator<Map.Entry<Long, WeakReference<PortableBitmap>>> iterator = mCache
                    .entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, WeakReference<PortableBitmap>> entry = iterator.next();
                WeakReference<PortableBitmap> weakPortableBitmap = entry.getValue();
                PortableBitmap bitmap = weakPortableBitmap.get();
                if (bitmap == null) {
                    iterator.remove();
                    continue;
                }
                
                long key = entry.getKey();
                int[] val = extractKey(key);
                if (val[2] == resId && val[0] == width && val[1] == height) {
                    return bitmap;
                }
            }

            return null;
        }
    }
    
}
