package com.renreria.mate.host;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.renreria.mate.model.Stroke;
import com.renreria.mate.model.StrokeSerializer;
import com.renreria.mate.persistence.SQLPersistenceManager;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data an older version (2.3.5, with the older note store) left on the phone, which the app
 * finds when it is updated over that install: its settings name it as the version last run, and
 * each page file of a folder is one of its notes, a row of the store's notes.db with its strokes
 * in a vectors file written by the store's own serializer.
 */
final class OlderInstall {

    static final String PROPERTY = "mate.olderInstall";

    private OlderInstall() {
    }

    static void install(Context app, File folder) throws Exception {
        app.getSharedPreferences(app.getPackageName() + ".pref", Context.MODE_PRIVATE).edit()
                .putString("whatsNewVersion", "2.3.5").commit();
        // The store's own code makes its database, as the older version did.
        SQLPersistenceManager.getInstance(app);
        SQLiteDatabase database = app.openOrCreateDatabase("notes.db", Context.MODE_PRIVATE, null);
        File[] pages = folder.listFiles((dir, name) -> name.endsWith(".txt"));
        Arrays.sort(pages);
        for (File page : pages) {
            String name = page.getName().replace(".txt", "");
            List<Stroke> strokes = new ArrayList<>();
            for (String line : Files.readAllLines(page.toPath(), StandardCharsets.UTF_8)) {
                if (line.isBlank()) continue;
                String[] points = line.trim().split("\\s+");
                float[] values = new float[points.length * 3];
                for (int i = 0; i < points.length; i++) {
                    String[] xyw = points[i].split(",");
                    for (int j = 0; j < 3; j++) values[i * 3 + j] = Float.parseFloat(xyw[j]);
                }
                strokes.add(new Stroke(FloatBuffer.wrap(values), 3, 0, 1));
            }
            new StrokeSerializer().serialize(Uri.fromFile(new File(app.getFilesDir(), name + ".will")), strokes);
            ContentValues row = new ContentValues();
            row.put("creation_date", page.lastModified());
            row.put("last_modified_date", page.lastModified());
            row.put("flags", 0);
            row.put("vectors_uri", name + ".will");
            row.put("raster_uri", name + ".png");
            row.put("thumb_uri", name + "_thumb.png");
            database.insert("note", null, row);
        }
        database.close();
        System.out.println("[host] an older version's install: " + pages.length + " notes in its store");
    }
}
