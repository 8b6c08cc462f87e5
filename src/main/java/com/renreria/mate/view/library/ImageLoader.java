package com.renreria.mate.view.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.util.RasterCacheUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the library thumbnails of notes into their item views, one after another on a background
 * thread. A note without a thumbnail gets it drawn from its strokes first. Each request is marked
 * on its image view, so a result for a request that was cancelled or replaced is dropped.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    private ImageLoader(Context context) {
        this.context = context;
    }

    /**
     * Shows the thumbnail of the note in the item's img_file_thumb, drawn for its size x size
     * pixels and turned by the note's orientation; a request names the turn and the note's
     * thumbnail file, so another turn or a thumbnail drawn again is loaded again.
     */
    public void library(View itemView, String noteId, String templateId, int size, float degrees) {
        ImageView imageView = itemView.findViewById(R.id.img_file_thumb);
        String request = noteId + "@" + degrees + "@" + RasterCacheUtils.getThumbFile(context, noteId).lastModified();
        if (request.equals(imageView.getTag(R.id.img_file_thumb)) && imageView.getDrawable() != null) {
            return;
        }
        imageView.setTag(R.id.img_file_thumb, request);
        imageView.setImageResource(R.drawable.library_item_placeholder);
        executor.execute(() -> {
            Bitmap bitmap = loadThumbnail(noteId, size);
            mainHandler.post(() -> {
                if (bitmap != null && request.equals(imageView.getTag(R.id.img_file_thumb))) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
    }

    public void cancelRequest(ImageView imageView) {
        imageView.setTag(R.id.img_file_thumb, null);
    }

    private Bitmap loadThumbnail(String noteId, int size) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        Note note = databaseManager.findNoteById(noteId);
        if (note == null) {
            return null;
        }
        note = databaseManager.loadFullNote(note);
        // The note's thumbnail file, which the other screens and the cloud use, is kept drawn: its
        // date names the request.
        if (!RasterCacheUtils.getThumbFile(context, noteId).exists() && !RasterCacheUtils.generateThumbnail(context, note)) {
            return null;
        }
        return RasterCacheUtils.getThumbnail(context, note, size);
    }
}
