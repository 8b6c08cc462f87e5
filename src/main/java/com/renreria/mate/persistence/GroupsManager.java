package com.renreria.mate.persistence;

import com.renreria.cloud.models.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cloud.renreria.com.wacomcloud.manager.GroupsHolder;

/**
 * Keeps the groups of notes in the note store, beside its tags: a group's name and its notes'
 * identifiers, one a line.
 */
public class GroupsManager {
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_DOCUMENTS = "documents";

    private final GroupsHolder holder;

    GroupsManager(GroupsHolder holder) {
        this.holder = holder;
    }

    public synchronized List<Group> getGroups() {
        List<Group> groups = new ArrayList<>();
        for (Map<String, String> attributes : holder.getGroups()) {
            String documents = attributes.get(KEY_DOCUMENTS);
            groups.add(new Group(attributes.get(KEY_ID), attributes.get(KEY_NAME), documents == null || documents.isEmpty()
                    ? Collections.emptyList() : Arrays.asList(documents.split("\n"))));
        }
        return groups;
    }

    public synchronized Group findGroupById(String id) {
        for (Group group : getGroups()) {
            if (group.getId().equals(id)) return group;
        }
        return null;
    }

    /**
     * Adds the group, or replaces the stored one with the same id.
     */
    public synchronized void saveGroup(Group group) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(KEY_ID, group.getId());
        attributes.put(KEY_NAME, group.getName());
        attributes.put(KEY_DOCUMENTS, String.join("\n", group.getDocuments()));
        holder.setGroup(group.getId(), attributes);
    }
}
