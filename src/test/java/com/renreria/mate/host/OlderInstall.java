package com.renreria.mate.host;

import android.content.Context;

import com.renreria.mate.model.Stroke;
import com.renreria.mate.model.StrokeSerializer;
import com.renreria.mate.persistence.Note;
import com.renreria.mate.persistence.PathResolver;
import com.renreria.mate.persistence.Persistence;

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
 * each page file of a folder is one of its notes, written by the older store's own code (a row of
 * notes.db, its strokes in a vectors file).
 */
final class OlderInstall {

    static final String PROPERTY = "mate.olderInstall";

    private OlderInstall() {
    }

    static void install(Context app, File folder) throws Exception {
        app.getSharedPreferences(app.getPackageName() + ".pref", Context.MODE_PRIVATE).edit()
                .putString("whatsNewVersion", "2.3.5").commit();
        PathResolver paths = PathResolver.getInstance(app);
        File[] pages = folder.listFiles((dir, name) -> name.endsWith(".txt"));
        Arrays.sort(pages);
        for (File page : pages) {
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
            // The older store's own code keeps the note: its files, then its row in notes.db.
            Note note = new Note(page.lastModified(), 0);
            paths.setUris(note);
            new StrokeSerializer().serialize(paths.getAbsoluteUri(note.getVectorsUri()), strokes);
            Persistence.getManager(app).save(note);
        }
        System.out.println("[host] an older version's install: " + pages.length + " notes in its store");
    }
}
