package com.renreria.mate.util;

/**
 * An event that carries one value.
 */
public class Holder<T> {

    private final T value;

    public Holder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
