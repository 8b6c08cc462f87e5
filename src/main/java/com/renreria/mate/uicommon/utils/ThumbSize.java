package com.renreria.mate.uicommon.utils;

/** Size of the library thumbnails; the value is what the settings store (as persistence.AppPreferences.ThumbSize). */
public enum ThumbSize {
    SMALL(1),
    BIG(2);

    private final int value;

    ThumbSize(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
