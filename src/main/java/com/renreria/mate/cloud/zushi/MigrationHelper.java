package com.renreria.mate.cloud.zushi;

import android.content.Context;

import com.renreria.nimbus.authentication.NimbusAuthenticator;

import java.util.HashSet;
import java.util.Set;

/**
 * Ties the notes of the legacy (pre-Nimbus) account to the local ones.
 */
public class MigrationHelper {

    /** The legacy account's ids are the local note ids. */
    public static Set<Long> getMigratedLocalIDs(Context context, Set<Long> serverIds) {
        return new HashSet<>(serverIds);
    }

    /** The legacy account last signed in on this device, or null. */
    public static String getLastLoggedInUserId(Context context) {
        return NimbusAuthenticator.INSTANCE.getLegacyUserId();
    }
}
