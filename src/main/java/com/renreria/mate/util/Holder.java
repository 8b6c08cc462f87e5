package com.renreria.mate.util;

/** Holds one value, handed in at construction. */
public class Holder<T> {

    private final T value;

    public Holder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
