package com.renreria.mate.model;

import android.net.Uri;

import com.renreria.ink.serialization.InkDecoder;
import com.renreria.ink.serialization.InkEncoder;
import com.renreria.ink.utils.Utils;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.tools.ToolConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a note's strokes as an ink data file (the vectors file of the older local
 * notes).
 */
public class StrokeSerializer extends DataDeserializer<Stroke> {

    /** The strokes in the data; none for null data. */
    @Override
    protected List<Stroke> deserialize(ByteBuffer vectorData) {
        List<Stroke> strokes = new ArrayList<>();
        if (vectorData == null) return strokes;
        InkDecoder decoder = new InkDecoder(vectorData);
        while (decoder.decodeNextPath()) {
            strokes.add(new Stroke(decoder.getDecodedPathData(), decoder.getDecodedPathStride(),
                    decoder.getDecodedPathTs(), decoder.getDecodedPathTf()));
        }
        return strokes;
    }

    /** The strokes of the file at uri as strokes of layer, drawn with the default pen. */
    public List<com.renreria.mate.cloud.manager.Stroke> deserialize(Uri uri, Layer layer) {
        List<com.renreria.mate.cloud.manager.Stroke> strokes = new ArrayList<>();
        for (Stroke stroke : deserialize(uri)) {
            FloatBuffer points = stroke.getPoints();
            strokes.add(new StrokeBuilder().setParent(layer)
                    .setInterval(stroke.getStartValue(), stroke.getEndValue())
                    .setPaintIndex(ToolConfig.VECTOR_TOOL)
                    .setColor(ToolConfig.DEFAULT_STROKE_COLOR)
                    .setWidth(Float.NaN)
                    .setStride(stroke.getStride())
                    .setPoints(points)
                    .setPointsSize(points.limit())
                    .build());
        }
        return strokes;
    }

    /** Writes strokes to the file at uri; false if it can't. */
    public boolean serialize(Uri uri, List<Stroke> strokes) {
        InkEncoder encoder = new InkEncoder();
        for (Stroke stroke : strokes) {
            encoder.encodePath(stroke.getPoints(), stroke.getPoints().limit(), stroke.getStride(),
                    stroke.getStartValue(), stroke.getEndValue());
        }
        ByteBuffer data = encoder.getEncodedData();
        try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
            out.getChannel().write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
