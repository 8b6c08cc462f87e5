package com.renreria.mate.util;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.model.InkspaceTag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tags of a set of notes.
 */
public class TagUtils {

    /**
     * Each tag the notes carry, with the number of the notes that carry it.
     */
    public static List<InkspaceTag> extractTags(List<Note> notes) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Note note : notes) {
            for (String tag : note.getTags()) {
                Integer count = counts.get(tag);
                counts.put(tag, count == null ? 1 : count + 1);
            }
        }
        List<InkspaceTag> tags = new ArrayList<>(counts.size());
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            tags.add(new InkspaceTag(entry.getKey(), entry.getValue()));
        }
        return tags;
    }
}
