package com.renreria.mate.util;

import com.renreria.mate.app.BuildConfig;

public final class Utils {

    private Utils() {
    }

    /** The Montblanc flavours carry "montblanc" in their name (as in AlertDialogExtensions). */
    public static boolean isMontblancVariant() {
        return BuildConfig.FLAVOR.contains("montblanc");
    }
}
