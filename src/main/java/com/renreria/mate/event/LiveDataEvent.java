package com.renreria.mate.event;

/**
 * A value posted through LiveData that is acted on once: getContentIfNotHandled hands it out
 * only the first time, so an observer attached again does not repeat the action.
 */
public class LiveDataEvent<T> {

    private final T content;
    private boolean handled;

    public LiveDataEvent(T content) {
        this.content = content;
    }

    public T getContentIfNotHandled() {
        if (handled) {
            return null;
        }
        handled = true;
        return content;
    }

    public T peekContent() {
        return content;
    }
}
