package com.renreria.cloud.models;

/**
 * A tag given to notes, by name.
 */
public class Tag {
    private final String name;

    public Tag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
