package com.renreria.mate;

// Holds the app's C2D_MESSAGE permission name.
public final class Manifest {
    /**
     * The lowercase nested class lets code write Manifest.permission.C2D_MESSAGE.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.renreria.mate.permission.C2D_MESSAGE";
    }
}
