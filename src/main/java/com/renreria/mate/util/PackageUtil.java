/*
 * Checks whether either of two fixed packages is installed by requesting its PackageInfo. A
 * NameNotFoundException is treated as not installed.
 */
package com.renreria.mate.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtil {


    private final static String GOOGLE_PHOTOS_PACKAGE_NAME = "com.google.android.apps.photos";
    private final static String GOOGLE_GALLERY_PACKAGEN_NAME = "com.google.android.gallery3d";


    public static boolean isGooglePhotosInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // GET_ACTIVITIES also loads the activity list, but only the null check on the result
            // is used.
            PackageInfo info = packageManager.getPackageInfo(GOOGLE_PHOTOS_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            return info != null;

        } catch (PackageManager.NameNotFoundException e) {
            // The package manager throws this exception when the package is absent, so it maps to
            // false.
            return false;
        }
    }

    public static boolean isGoogleGalleryInstalled(Context context){
        PackageManager packageManager = context.getPackageManager();
        try {
            // Same lookup as isGooglePhotosInstalled, with the gallery package name.
            PackageInfo info = packageManager.getPackageInfo(GOOGLE_GALLERY_PACKAGEN_NAME, PackageManager.GET_ACTIVITIES);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
