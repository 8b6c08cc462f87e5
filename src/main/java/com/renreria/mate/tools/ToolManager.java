/*
 * Declares the tool kinds PEN, ERASER and SELECTION as a nested enum.
 */
package com.renreria.mate.tools;

public class ToolManager {

    public enum ToolType {
        PEN,
        ERASER,
        SELECTION,
    }

}
