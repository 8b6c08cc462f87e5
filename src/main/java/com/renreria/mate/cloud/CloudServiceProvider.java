/*
 * Hands out the ZushiCloudService singleton as the app's CloudService.
 */
package com.renreria.mate.cloud;

import android.content.Context;

/**
 * The app's one CloudService.
 */
public class CloudServiceProvider {
    public static CloudService getCloudService(Context context) {
        return ZushiCloudService.getInstance(context);
    }
}
