/*
 * Renders a list of paths with one paint onto pooled bitmaps at two fixed sizes, a full image and
 * a proportional thumbnail, and writes each as a PNG to the file that the path resolver maps from
 * a Uri. A single shared instance computes all sizes and the thumbnail scale once from the
 * Context. generateThumbnail scales the caller's paths in place, so when both methods get the same
 * list, generateRasterImage must run first.
 */
package com.renreria.mate.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.util.Log;

import com.renreria.mate.R;
import com.renreria.mate.persistence.PathResolver;
import com.renreria.mate.util.BitmapPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Generates a thumbnail and raster image from the supplied path data.
 */
@Deprecated
public class ImageGeneration {

    private final int thumbWidth, thumbHeight;
    private final Matrix thumbTransform = new Matrix(), pathTransform = new Matrix();
    private BitmapPool bitmapPool = new BitmapPool();
    private int imageWidth, imageHeight;
    private PathResolver pathResolver;

    private static ImageGeneration instance;

    /**
     * Gets or creates the singleton instance.
     */
    public static ImageGeneration getInstance(Context context) {
        // The null check is repeated under the class lock so threads racing on the first call
        // build only one instance.
        if (instance == null) {
            synchronized (ImageGeneration.class) {
                if (instance == null) {
                    instance = new ImageGeneration(context);
                }
            }
        }

        return instance;
    }

    private ImageGeneration(Context context) {
        pathResolver = PathResolver.getInstance(context);

        // image dimensions
        Resources res = context.getResources();
        final float dpi = res.getDisplayMetrics().density;
        // Density-scaled with rounding; at density 2.0 this gives 1184 by 1680 pixels.
        imageWidth = (int) (592F * dpi + 0.5F);
        imageHeight = (int) (840F * dpi + 0.5F);

        // thumbnail dimensions
        thumbWidth = context.getResources().getDimensionPixelSize(R.dimen.library_item_big_size);
        // Integer division runs before the 0.5 is added, so this truncates; a width of 300 gives
        // 252000 / 592 = 425.
        thumbHeight = (int) (thumbWidth * 840 / 592 + 0.5F);

        // thumbnail transform
        float thumbScale = (float) thumbWidth / imageWidth;
        // Maps full-image coordinates onto the thumbnail, e.g. 300 / 1184 ≈ 0.253.
        thumbTransform.setScale(thumbScale, thumbScale, 0, 0);

        // path transform
        pathTransform.setScale(dpi, dpi, 0, 0);
    }

    /**
     * Generates a full size image from the original path data.
     */
    public boolean generateRasterImage(List<Path> paths, Paint paint, Uri imageUri) {
        boolean saved = false;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 1;
        opt.outWidth = imageWidth;
        opt.outHeight = imageHeight;
        // The wanted size reaches the pool through the Options fields.
        Bitmap imageBmp = bitmapPool.getReusableBitmap(opt);

        Canvas canvas = new Canvas(imageBmp);

        for (Path path : paths) {
            // Paths are drawn as given, in list order.
            canvas.drawPath(path, paint);
        }

        try {
            FileOutputStream fos = new FileOutputStream(new File(pathResolver.getAbsolutePath(imageUri)));
            imageBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            // Reached only when both compress and close finish without an IOException.
            saved = true;
        } catch (IOException e) {
            Log.e("ImageGeneration", "Raster image file generation failed!");
        }

        // The bitmap goes back to the pool whether or not the write worked.
        bitmapPool.reuseBitmap(imageBmp);

        return saved;
    }

    /**
     * Generates a thumbnail from the original path data.
     */
    public boolean generateThumbnail(List<Path> paths, Paint paint, Uri thumbUri) {
        boolean saved = false;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 1;
        opt.outWidth = thumbWidth;
        opt.outHeight = thumbHeight;
        Bitmap thumbBmp = bitmapPool.getReusableBitmap(opt);

        Canvas canvas = new Canvas(thumbBmp);

        for (Path path : paths) {
            // Path.transform changes the caller's Path object itself.
            path.transform(thumbTransform);
            canvas.drawPath(path, paint);
        }

        try {
            FileOutputStream fos = new FileOutputStream(new File(pathResolver.getAbsolutePath(thumbUri)));
            thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            saved = true;
        } catch (IOException e) {
            Log.e("ImageGeneration", "Thumbnail file generation failed!");
        }

        bitmapPool.reuseBitmap(thumbBmp);

        return saved;
    }
}
