/*
 * The two kinds of request passed to SettingsControllerListener.onConnectionRequest.
 */
package com.renreria.mate.settings.utils;

public enum ConnectionRequest {
    LIVE_MODE, PAIR_DEVICE
}
