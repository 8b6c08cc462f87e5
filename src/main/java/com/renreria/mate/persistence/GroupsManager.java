package com.renreria.mate.persistence;

import android.content.Context;

import com.renreria.cloud.models.Group;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the groups of notes in a JSON file of the app's files directory.
 */
public class GroupsManager {
    private final File file;
    private final List<Group> groups = new ArrayList<>();

    GroupsManager(Context context) {
        file = new File(context.getFilesDir(), "groups.json");
        if (file.exists()) {
            try {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    JSONArray ids = item.getJSONArray("documents");
                    List<String> documents = new ArrayList<>(ids.length());
                    for (int j = 0; j < ids.length(); j++) {
                        documents.add(ids.getString(j));
                    }
                    groups.add(new Group(item.getString("id"), item.getString("name"), documents));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Unreadable groups file " + file, e);
            }
        }
    }

    public synchronized List<Group> getGroups() {
        return new ArrayList<>(groups);
    }

    public synchronized Group findGroupById(String id) {
        for (Group group : groups) {
            if (group.getId().equals(id)) return group;
        }
        return null;
    }

    /**
     * Adds the group, or replaces the stored one with the same id, and writes the file.
     */
    public synchronized void saveGroup(Group group) {
        Group stored = findGroupById(group.getId());
        if (stored == null) {
            groups.add(group);
        } else {
            groups.set(groups.indexOf(stored), group);
        }
        try {
            JSONArray array = new JSONArray();
            for (Group g : groups) {
                array.put(new JSONObject().put("id", g.getId()).put("name", g.getName())
                        .put("documents", new JSONArray(g.getDocuments())));
            }
            Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Could not write groups file " + file, e);
        }
    }
}
