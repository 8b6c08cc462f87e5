package com.renreria.mate.util;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * The library's item animator: the default moves, changes, adds and removes, whose move and change
 * callbacks subclasses hook into.
 */
public class MateItemAnimator extends DefaultItemAnimator {
}
