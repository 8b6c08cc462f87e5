package com.renreria.mate.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps bitmaps handed back, to give them out again for the same size. A bitmap from the pool
 * keeps its old pixels: the caller draws over all of it.
 */
public class BitmapPool {

    private final LinkedList<Bitmap> pool = new LinkedList<>();

    /** Options asking for a width x height ARGB_8888 bitmap. */
    public static BitmapFactory.Options getOptions(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.outWidth = width;
        options.outHeight = height;
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    /** A pooled bitmap of options.outWidth x options.outHeight, or a new one. */
    public synchronized Bitmap getReusableBitmap(BitmapFactory.Options options) {
        Iterator<Bitmap> it = pool.iterator();
        while (it.hasNext()) {
            Bitmap bitmap = it.next();
            if (bitmap.isRecycled()) {
                it.remove();
            } else if (bitmap.getWidth() == options.outWidth && bitmap.getHeight() == options.outHeight) {
                it.remove();
                return bitmap;
            }
        }
        return Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);
    }

    public synchronized void reuseBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled() && bitmap.isMutable() && !pool.contains(bitmap)) {
            pool.add(bitmap);
        }
    }

    /** A mutable copy of bitmap, drawn into a pooled bitmap of its size. */
    public Bitmap getCopyOfBitmap(Bitmap bitmap) {
        Bitmap copy = getReusableBitmap(getOptions(bitmap.getWidth(), bitmap.getHeight()));
        copy.eraseColor(0);
        new android.graphics.Canvas(copy).drawBitmap(bitmap, 0, 0, null);
        return copy;
    }
}
