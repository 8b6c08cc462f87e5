/*
 * Decodes serialized ink data or lists of strokes into android Path outlines, and renders strokes
 * into bitmaps for export. Both getPaths overloads hand a Callable to a single-thread executor and
 * block on its Future, so callers get the result synchronously while all path building runs one
 * task at a time on one low-priority worker. Each path goes through a BoundaryBuilder, and
 * createPath turns the resulting boundary into one Path. StrokeRenderer is a builder: set
 * dimensions, orientation, background, strokes, format and output, then call render or getBitmap.
 * It shares this renderer's BitmapPool, so rendered bitmaps go back to the pool for reuse.
 */
package com.renreria.mate.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.renreria.ink.boundary.Boundary;
import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.ink.rasterization.StrokePaint;
import com.renreria.ink.serialization.InkDecoder;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.edit.OffscreenCanvas;
import com.renreria.mate.tools.ToolConfig;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class VectorDataRenderer {

    private static final String TAG = VectorDataRenderer.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Shared instance, created lazily by getInstance under a lock on the class.
     */
    private static VectorDataRenderer instance;

    private final Paint renderPaint;
    /**
     * The same pool is handed to every StrokeRenderer built by this instance, and render puts each
     * compressed bitmap back into it.
     */
    private final BitmapPool bitmapPool = new BitmapPool();
    private final Context context;

    /**
     * Top of Bitmap.compress's 0 to 100 quality scale; the PNG format ignores it.
     */
    private static final int BITMAP_EXPORT_COMPRESS_QUALITY = 100;

    /**
     * Holds a single worker thread, so the callables that write strokeIndex never run at the same
     * time, and path requests finish in the order they were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        // Numbers each thread this factory creates, giving names such as "VectorDataRenderer 1".
        int cnt = 1;

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName(TAG + " " + cnt++);
            // Priority 3 is below Thread.NORM_PRIORITY (5), so rendering yields to normal-priority
            // threads.
            t.setPriority(3);
            return t;
        }
    });


    /**
     * The context passed on the first call is the one kept; later calls return the same instance
     * and ignore their argument.
     */
    public static VectorDataRenderer getInstance(Context context) {
        if (instance == null) {
            synchronized (VectorDataRenderer.class) {
                if (instance == null) {
                    instance = new VectorDataRenderer(context);
                }
            }
        }
        return instance;
    }

    public VectorDataRenderer(Context context) {
        this.context = context;
        renderPaint = ToolConfig.getStrokePathPaint();
    }

    private int cnt = 1;


    /**
     * 1-based number of the path being decoded: reset to 1 for each decode of raw data and raised
     * after each path, so after n paths it holds n + 1.
     */
    int strokeIndex = 0;

    /**
     * Blocks the caller until the worker finishes. Returns null for null data, or when the wait is
     * interrupted or decoding throws (the exception is printed). Returns an empty list if the data
     * holds no paths.
     */
    public List<Path> getPaths(final byte[] vectorData) {
        if (vectorData != null) {
            Future<List<Path>> futurePaths = executor.submit(getCreatePathsCallable(vectorData));
            try {
                return futurePaths.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private Callable<List<Path>> getCreatePathsCallable(final byte[] vectorData) {
        return new Callable<List<Path>>() {

            @Override
            public List<Path> call() throws Exception {
                final LinkedList<Path> paths = new LinkedList<>();

                if (vectorData != null) {
                    final BoundaryBuilder boundaryBuilder = ToolConfig.createBoundaryBuilder();

                    // The raw bytes are copied into a direct little-endian buffer because
                    // InkDecoder reads from a ByteBuffer.
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vectorData.length);
                    byteBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    // put leaves the position at the end of the data; the next line rewinds it to
                    // 0 so the decoder starts at the first byte.
                    byteBuffer.put(vectorData);
                    ((Buffer) byteBuffer).position(0);

                    // Every path in this data is outlined with this one paint width.
                    final StrokePaint strokePaint = ToolConfig.getStrokePaint();

                    final InkDecoder decoder = new InkDecoder(byteBuffer);

                    // iterate the paths
                    strokeIndex = 1;

                    // Each successful decodeNextPath exposes the current path's sample buffer,
                    // sample count, stride and its ts and tf values. The loop stops when it
                    // returns false.
                    while (decoder.decodeNextPath()) {
                        // Add the decoded sample points to the boundaryBuilder with the stroke paint width
                        FloatBuffer decodedPathData = decoder.getDecodedPathData();
                        boundaryBuilder.addPath(decodedPathData, decoder.getDecodedPathSize(), decoder.getDecodedPathStride(), strokePaint.getWidth(), decoder.getDecodedPathTs(), decoder.getDecodedPathTf());

                        // compute the connected parts of the path
                        Boundary boundary = boundaryBuilder.getBoundary(true);

                        // Each decoded path yields exactly one Path, added in decode order.
                        Path path = createPath(boundary);

                        paths.add(path);
                        strokeIndex++;
                    }
                }
                return paths;
            }
        };
    }

    /**
     * Walks the boundary's parts. For each part it moves to the first point of the first segment,
     * then draws a line to the second point of every segment. For example, segments (a,b),(b,c)
     * give moveTo a, lineTo b, lineTo c. Only elements 0 and 1 of each array are read, parts are
     * not closed, and an empty boundary gives an empty Path.
     */
    private Path createPath(Boundary boundary) {

        Path path = new Path();
        path.reset();
        Iterator<Iterable<PointF[]>> it1 = boundary.iterator();
        // One scratch pair is reused for every segment instead of allocating points per segment.
        PointF[] line = new PointF[]{new PointF(), new PointF()};
        while (it1.hasNext()) {
            Iterable<PointF[]> quads = it1.next();
            // Reset for each part, so each part starts a new subpath with moveTo.
            boolean sharedEndPart = true;
            Iterator<PointF[]> it2 = quads.iterator();
            while (it2.hasNext()) {
                PointF[] quad = it2.next();


                line[0].set(quad[0]);
                line[1].set(quad[1]);

                if (sharedEndPart) {
                    sharedEndPart = false;
                    path.moveTo(line[0].x, line[0].y);
                }
                path.lineTo(line[1].x, line[1].y);
            }
        }
        return path;
    }

    /**
     * Same blocking as the raw-data overload. A null list makes the callable throw, which reaches
     * here as an ExecutionException, so null is returned.
     */
    public List<Path> getPaths(final List<Stroke> strokes) {
        Future<List<Path>> futurePaths = executor.submit(getCreatePathsCallable(strokes));
        List<Path> paths = null;

        try {
            paths = futurePaths.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return paths;
    }

    /**
     * One BoundaryBuilder and one paint width serve the whole list. Each stroke supplies its own
     * points, size, stride and start and end values.
     */
    private Callable<List<Path>> getCreatePathsCallable(final List<Stroke> strokes) {
        return new Callable<List<Path>>() {

            @Override
            public List<Path> call() throws Exception {
                final LinkedList<Path> paths = new LinkedList<>();

                final BoundaryBuilder boundaryBuilder = ToolConfig.createBoundaryBuilder();
                final StrokePaint strokePaint = ToolConfig.getStrokePaint();
                // iterate the paths
                for (Stroke stroke : strokes) {
                    boundaryBuilder.addPath(stroke.getPoints(), stroke.getSize(), stroke.getStride(), strokePaint.getWidth(), stroke.getStartValue(), stroke.getEndValue());
                    // compute the connected parts of the path
                    Boundary boundary = boundaryBuilder.getBoundary(true);

                    Path path = createPath(boundary);
                    paths.add(path);
                }

                return paths;
            }
        };

    }

    /**
     * Returns null if path building failed or produced no path.
     */
    public Path getPath(Stroke stroke) {
        List<Path> paths = getPaths(Collections.singletonList(stroke));
        if (paths != null && paths.size() > 0) return paths.get(0);

        return null;
    }

    /**
     * Each call returns a fresh builder with default settings.
     */
    public StrokeRenderer createStrokeRenderer() {
        return new StrokeRenderer(bitmapPool, context);
    }

    public static class StrokeRenderer {
        private List<Stroke> strokes;
        private BitmapPool bitmapPool;
        private OutputStream output;
        private Bitmap.CompressFormat exportImageType;
        private int targetWidth;
        private int targetHeight;
        private int noteWidth;
        private int noteHeight;
        private int noteOrientation;
        private int noteBackground;
        /**
         * Stays 1 unless target dimensions are set; initializeBitmap then sets it to target width
         * over note width.
         */
        private float scale;
        private Context context;

        /**
         * -1 marks a dimension, orientation or background that was never set.
         */
        private StrokeRenderer(BitmapPool bitmapPool, Context context) {
            this.bitmapPool = bitmapPool;
            noteWidth = -1;
            noteHeight = -1;
            targetWidth = -1;
            targetHeight = -1;
            noteOrientation = -1;
            noteBackground = -1;
            scale = 1.0f;
            this.context = context;
        }

        public StrokeRenderer setNoteDimensions(int noteWidth, int noteHeight) {
            this.noteWidth = noteWidth;
            this.noteHeight = noteHeight;
            return this;
        }

        public StrokeRenderer setTargetDimensions(int targetWidth, int targetHeight) {
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            return this;
        }

        public StrokeRenderer setNoteOrientation(int noteOrientation) {
            this.noteOrientation = noteOrientation;
            return this;
        }

        public StrokeRenderer setBackground(int noteBackground) {
            this.noteBackground = noteBackground;
            return this;
        }

        public StrokeRenderer setRenderStrokes(List<Stroke> strokes) {
            this.strokes = strokes;
            return this;
        }

        public StrokeRenderer setImageType(Bitmap.CompressFormat exportImageType) {
            this.exportImageType = exportImageType;
            return this;
        }

        public StrokeRenderer setOutput(OutputStream output) {
            this.output = output;
            return this;
        }

        /**
         * Needs setOutput first. Writes in the chosen format (JPEG by default) at quality 100,
         * then returns the bitmap to the pool, so it must not be used after this. The stream is
         * not closed here.
         */
        public void render() {
            Bitmap bitmap = getBitmap();

            bitmap.compress(exportImageType, BITMAP_EXPORT_COMPRESS_QUALITY, output);
            bitmapPool.reuseBitmap(bitmap);
        }

        /**
         * The caller owns the returned pooled bitmap. initializeBitmap overwrites targetWidth,
         * targetHeight and scale, so those fields hold the effective values afterwards.
         */
        public Bitmap getBitmap(){
            if (exportImageType == null) {
                exportImageType = Bitmap.CompressFormat.JPEG;
            }
            if (noteOrientation == -1) { // default orientation
                noteOrientation = 0;
            }

            // Must run before the transformation is built, because it computes the scale that
            // getNoteTransformation uses.
            Bitmap noteBitmap = initializeBitmap();
            Matrix noteTransformationMatrix = new Matrix();
            OrientationUtils.getNoteTransformation(noteOrientation, noteWidth, noteHeight, scale, noteTransformationMatrix);

            OffscreenCanvas canvas = new OffscreenCanvas(context);
            // After initializeBitmap the canvas size matches the bitmap. Strokes are drawn through
            // the note matrix, copied into noteBitmap over the background, and then the canvas is
            // disposed.
            canvas.init(targetWidth, targetHeight);
            canvas.renderStrokeData(strokes, noteTransformationMatrix);
            canvas.getDrawingImage(noteBitmap, noteBackground);
            canvas.dispose();

            return noteBitmap;
        }

        /**
         * With targets set, a landscape orientation swaps them. For example, target 800x600
         * becomes 600x800, and with a note width of 1200 the scale is 600/1200 = 0.5. Without
         * targets, the bitmap takes the note size and the scale stays 1.
         */
        private Bitmap initializeBitmap() {
            if (targetWidth > 0 && targetHeight > 0) {
                boolean inLandscape = OrientationUtils.isInLandscape(noteOrientation);
                if (inLandscape) {
                    int tmp = targetHeight;
                    targetHeight = targetWidth;
                    targetWidth = tmp;
                }
                // Only the width sets the scale; the height is not checked against the note's
                // aspect ratio.
                scale = targetWidth / (float) noteWidth;
            } else {
                targetWidth = noteWidth;
                targetHeight = noteHeight;
            }

            BitmapFactory.Options options = BitmapPool.getOptions(targetWidth, targetHeight);
            return bitmapPool.getReusableBitmap(options);
        }
    }

    /**
     * Pool of Path objects. Acquire never returns null, and reuse clears a path before storing it.
     */
    private static class PathPool extends ObjectPool<Path> {

        /**
         * Create new ObjectPool with predefined capacity
         *
         * @param maxCapacity max object count this pool can store
         */
        public PathPool(int maxCapacity) {
            super(maxCapacity);
        }

        @Override
        public Path acquire() {
            Path path = super.acquire();
            // When the base pool yields null, a fresh Path is created instead.
            if (path == null) {
                path = new Path();
            }
            return path;
        }

        @Override
        public boolean reuse(Path path) {
            boolean reused = false;
            try {
                // Reset before pooling, so a path taken from the pool holds no old geometry. reuse
                // reports false if the base pool declines the path or an IllegalStateException is
                // thrown.
                path.reset();
                reused = super.reuse(path);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return reused;
        }
    }

}
