/*
 * Callback that receives a single int top position to scroll to.
 */
package com.renreria.mate.listener;

public interface ScrollEventListener {
    void scrollTo(int top);
}
