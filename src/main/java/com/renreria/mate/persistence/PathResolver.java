package com.renreria.mate.persistence;

import android.content.Context;
import android.net.Uri;

import com.renreria.mate.util.RasterCacheUtils;

import java.io.File;
import java.util.UUID;

/**
 * Where the app's note files live. A uri without a scheme is a path in the app's files directory.
 */
public class PathResolver {

    private static PathResolver instance;

    private final Context context;

    public static synchronized PathResolver getInstance(Context context) {
        if (instance == null) {
            instance = new PathResolver(context.getApplicationContext());
        }
        return instance;
    }

    private PathResolver(Context context) {
        this.context = context;
    }

    public Uri getThumbUri(String noteIdentifier) {
        return Uri.fromFile(RasterCacheUtils.getThumbFile(context, noteIdentifier));
    }

    /**
     * Gives an older local note files of its own, named by a new random id: its vectors file and
     * raster image in the files directory, its thumbnail among the thumbnails.
     */
    public void setUris(Note note) {
        String name = UUID.randomUUID().toString();
        note.setVectorsUri(Uri.parse(name + ".will"));
        note.setRasterUri(Uri.parse(name + ".png"));
        note.setThumbUri(getThumbUri(name));
        getFile(note.getThumbUri()).getParentFile().mkdirs();
    }

    public File getFile(Uri uri) {
        String path = uri.getPath();
        if (uri.getScheme() == null && path != null && !path.startsWith(context.getFilesDir().getPath())) {
            return new File(context.getFilesDir(), path);
        }
        return new File(path);
    }

    public String getAbsolutePath(Uri uri) {
        return getFile(uri).getAbsolutePath();
    }

    public Uri getAbsoluteUri(Uri uri) {
        return Uri.fromFile(getFile(uri));
    }
}
