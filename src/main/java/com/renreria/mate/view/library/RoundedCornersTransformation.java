/*
 * Picasso transformation that draws the source image into a new square bitmap of previewViewSize
 * pixels. The image is rotated by the given degrees about its centre and scaled so that its width
 * fills the square.
 */
package com.renreria.mate.view.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

class RoundedCornersTransformation implements Transformation {

    private int rotation;
    private int previewViewSize;

    RoundedCornersTransformation(int previewViewSize, int rotation) {
        this.previewViewSize = previewViewSize;
        this.rotation = rotation;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // The scale comes from the width only. A 400x600 source with a 200 px preview gets a
        // factor of 0.5, so with no rotation the square shows the top 200x200 of the scaled image.
        float scale = (float)previewViewSize / width;

        float yTransalte = 0;
        Matrix matrix = new Matrix();
        if (rotation == 90 || rotation == 270) {
            // A quarter turn about the centre puts the rotated image's top edge (height-width)/2
            // from y 0; shifting back by that amount lines it up. Integer division drops an odd
            // half pixel.
            yTransalte = (height - width) / 2;
        }

        matrix.postRotate(rotation, width / 2f, height / 2f);
        matrix.postTranslate(0, -yTransalte);
        matrix.postScale(scale, scale);

        Bitmap output = Bitmap.createBitmap(previewViewSize, previewViewSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.setMatrix(matrix);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawBitmap(source, 0, 0, paint);
        // Picasso expects a transformation that returns a new bitmap to recycle its input, so the
        // canvas is detached and the source is released here.
        canvas.setBitmap(null);
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // The key includes both size and rotation, so Picasso caches a separate result for each
        // pair.
        return "RoundedTransformation(previewViewSize =" + previewViewSize + ", rotation=" + rotation + ")";
    }
}
