package com.renreria.mate.util;

import android.graphics.RectF;

import com.renreria.mate.cloud.model.SemanticEntity;

/**
 * Maps a semantic entity's bounding box (note units) into image pixels.
 */
public class SemanticResultUtil {

    public static RectF scaleBoundingBox(SemanticEntity.BoundingBox box, float scale) {
        return new RectF(box.getX() * scale, box.getY() * scale,
                (box.getX() + box.getWidth()) * scale, (box.getY() + box.getHeight()) * scale);
    }
}
