/*
 * A Picasso transformation that draws the loaded image over an opaque white fill, so transparent
 * pixels come out white in the returned ARGB_8888 copy.
 */
package com.renreria.mate.adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

public class AddImageBackground implements Transformation{

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, 0, 0, paint);
        canvas.setBitmap(null);
        // Picasso expects the input to be recycled when a transformation returns a different
        // bitmap.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso uses this key to cache transformed results.
        return "PreviewImageTransformation";
    }
}
