// Stand-in for Google Play services' availability check (com.google.android.gms:play-services-base),
// which no registry here serves: this host has no Play services, so it reports them missing.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
