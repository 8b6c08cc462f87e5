package com.renreria.mate;

import com.renreria.mate.cloud.manager.MateCloudManager;
import com.renreria.mate.cloud.manager.SyncListener;
import com.renreria.mate.persistence.DatabaseManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Consumer;

import cloud.renreria.com.wacomcloud.cloud.CloudSingletons;
import cloud.renreria.com.wacomcloud.manager.CloudTransactionListener;
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud;

/**
 * The note store's singletons outlive a test: restart gives the store as a fresh app process finds
 * it in the app's files, and await makes a store call and waits for its transaction.
 */
public final class FreshStore {

    private FreshStore() {
    }

    /** New singletons on the store kept in the app's files, with the user signed in ("" for none). */
    public static DatabaseManager restart(String userId) {
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RenreriaCloud.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudSingletons.class, "cloudStorageInstance", null);
        ReflectionHelpers.setStaticField(MateCloudManager.class, "instance", null);
        RenreriaCloud.getCloudManager(RuntimeEnvironment.getApplication(), false).setUserId(userId);
        return DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Makes the call and waits for its transaction to complete. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void await(Consumer<CloudTransactionListener> call) throws InterruptedException {
        Object locker = new Object();
        SyncListener listener = new SyncListener(locker);
        synchronized (locker) {
            call.accept(listener);
            while (!listener.isFinished()) {
                locker.wait(10000);
            }
        }
    }
}
