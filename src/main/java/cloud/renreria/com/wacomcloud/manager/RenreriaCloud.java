/*
 * Lazily creates one process-wide CloudManager and returns that same instance to every caller,
 * through either overload.
 */
package cloud.renreria.com.wacomcloud.manager;

import android.content.Context;

public class RenreriaCloud {
    private static final String DEFAULT_USER_NAME = "AndroidTestUser";

    private static volatile CloudManager instance;
    private static final Object locker = new Object();

    private RenreriaCloud() {
    }

    public static CloudManager getCloudManager(Context context, boolean staging) {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // manager, and the locked second check stops two threads from both creating one. The
        // arguments of any later call are ignored.
        if (instance == null) {
            synchronized (locker) {
                if (instance == null) {
                    instance = new CloudManagerImpl(context, staging);
                }
            }
        }
        return instance;
    }

    public static CloudManager getCloudManager(Context context, CloudConfig config) {
        return getCloudManager(context, config.isStaging());
    }
}
