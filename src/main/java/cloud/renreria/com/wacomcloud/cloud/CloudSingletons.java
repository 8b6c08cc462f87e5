/*
 * Holds one lazily created CloudStorage for the process: the first call's context, roots and devel
 * flag build it, and every later call returns that same instance and ignores its arguments.
 */
package cloud.renreria.com.wacomcloud.cloud;

import android.content.Context;

import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.List;

public class CloudSingletons {
  private static CloudStorage cloudStorageInstance = null;

  private CloudSingletons() {
    // nothing to do
  }

  public static CloudStorage getCloudStorageInstance(Context context, List<Payload> roots,
                                                     boolean devel) {
    if (cloudStorageInstance == null) {
      cloudStorageInstance = new CloudStorage(context, roots, devel);
    }

    return cloudStorageInstance;
  }
}
