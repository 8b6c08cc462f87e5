/*
 * Keeps decoded bitmaps in memory, keyed by Uri, in an LRU cache sized to one eighth of the heap
 * limit and measured in kilobytes. When an entry is evicted for space, its bitmap goes to the
 * BitmapPool unless its Uri was marked non-reusable. A bitmap replaced by a new put also goes to
 * the pool. A list of priority Uris is touched after most operations, so those entries stay most
 * recently used and are evicted last. Cache access is synchronized on the LruCache object, while
 * the priority list and the non-reusable set are synchronized collections.
 */
package com.renreria.mate.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BitmapCache {

    private final BitmapPool bitmapPool = new BitmapPool();

    private final LruCache<Uri,Bitmap> memoryCache;

    private final List<Uri> cachePriorityItems = Collections.synchronizedList(new ArrayList<Uri>());

    // Bitmaps that shouldn't be added to the bitmap pool when evicted
    private final Set<Uri> nonReusableItems = Collections.synchronizedSet(new HashSet<Uri>());


    public BitmapCache() {
        // The heap limit is converted to kilobytes so it matches the units returned by sizeOf. For
        // example, a 256 MB limit gives 262144 KB, and the cache size becomes 32768 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        int cacheSize = maxMemory / 8;

        memoryCache = new LruCache<Uri, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Uri key, Bitmap bitmap) {

                // The size must be in kilobytes to match cacheSize. If it returned bytes, the
                // cache would hold about 1024 times less than intended.
                return bitmap.getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, Uri key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);

                // evicted is true only when an entry is dropped for space, including by evictAll.
                // Explicit remove and put replacement pass false, so those bitmaps are not pooled
                // here.
                if (evicted && !nonReusableItems.contains(key)) {
                    bitmapPool.reuseBitmap(oldValue);
                }
            }
        };
    }

    public BitmapPool getBitmapPool() {
        return bitmapPool;
    }

    public void cacheBitmap (Uri uri, Bitmap bitmap) {
        cacheBitmap(uri, bitmap, true);
    }

    public void cacheBitmap(Uri uri, Bitmap bitmap, boolean reuseOnEvict) {
        if (uri != null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                Bitmap oldImage;

                synchronized (memoryCache) {
                    oldImage = memoryCache.put(uri, bitmap);
                }

                // Put replacement does not count as an eviction, so the old bitmap is pooled by
                // hand. The old bitmap is skipped when the same instance is stored again, so a
                // bitmap still in use is not pooled.
                if (oldImage != bitmap && !nonReusableItems.contains(uri)) {
                    bitmapPool.reuseBitmap(oldImage);
                }

                // The mark is added after the put, and only clearCache removes it. A later put
                // with reuseOnEvict true does not make the Uri reusable again.
                if (!reuseOnEvict) {
                    nonReusableItems.add(uri);
                }

                refreshCachePriorityItems();
            }
        }
    } // cacheBitmap

    public Bitmap getCachedBitmap (Uri uri) {
        Bitmap image = null;

        if (uri != null) {
            synchronized (memoryCache) {
                // The entry is removed rather than read, so the caller takes ownership. Because
                // removal passes evicted false, the bitmap is not put into the pool.
                image = memoryCache.remove(uri);
            }

            if (image != null && image.isRecycled()) {
                image = null;
            }

            refreshCachePriorityItems();
        }

        return image;
    } // getCachedBitmap

    public void updateCache() {
        refreshCachePriorityItems();
    }

    public void clearCache () {
        synchronized (memoryCache) {
            memoryCache.evictAll();
        }

        // Cleared after evictAll, so bitmaps marked non-reusable stay out of the pool.
        nonReusableItems.clear();

        clearCachePriorityItems();
    }

    public void clearCachePriorityItems () {
        cachePriorityItems.clear();
    }

    public void removeCachePriorityItem (Uri uri) {
        if (uri != null) {
            cachePriorityItems.remove(uri);
        }
    }

    /**
     * The list allows duplicates, and removeCachePriorityItem removes only the first match. A Uri
     * added twice needs two removals.
     */
    public void addCachePriorityItem (Uri uri) {
        if (uri != null) {
            cachePriorityItems.add(uri);

            refreshCachePriorityItems();
        }
    } // addCachePriorityItem

    /**
     * The cached bitmap stays in the cache, and the caller gets a separate copy made through the
     * pool.
     */
    public Bitmap getCopyOfCachedBitmap (Uri uri) {
        Bitmap bitmap = null;

        if (uri != null) {
            synchronized (memoryCache) {
                Bitmap image = memoryCache.get(uri);

                if (image != null && !image.isRecycled()) {
                    bitmap = bitmapPool.getCopyOfBitmap(image);
                }
            }
        }

        // This runs even when uri is null, unlike in getCachedBitmap.
        refreshCachePriorityItems();

        return bitmap;
    } // getCopyOfCachedBitmap

    public boolean isBitmapCached (Uri uri) {
        boolean result = false;

        if (uri != null) {
            // The lookup counts as an access, so a hit also moves this entry to most recently
            // used.
            synchronized (memoryCache) {
                Bitmap image = memoryCache.get(uri);

                if (image != null && !image.isRecycled()) {
                    result = true;
                }
            }
        }

        return result;
    } // isBitmapCached

    public boolean removeFromCache (Uri uri) {
        boolean result = false;

        if (uri != null) {
            synchronized (memoryCache) {
                // The removed bitmap is not pooled. The method returns true only if an entry
                // existed and was not recycled.
                Bitmap image = memoryCache.remove(uri);

                if (image != null && !image.isRecycled()) {
                    result = true;
                }
            }
        }

        return result;
    } // removeFromCache


    // Touches priority items so the LRU cache keeps them as most recently used
    private void refreshCachePriorityItems () {
        // Iterating a synchronized list requires holding its own lock, or a concurrent add or
        // remove could break the loop.
        synchronized (cachePriorityItems) {
            for (Uri priorityItem : cachePriorityItems) {
                memoryCache.get(priorityItem);
            }
        }
    }

} // class BitmapCache
