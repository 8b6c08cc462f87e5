/*
 * Class with only an empty constructor; it holds no state and does nothing.
 */
package com.renreria.mate.util;

public class HWRRequesHandler {
    public HWRRequesHandler() {

    }
}
