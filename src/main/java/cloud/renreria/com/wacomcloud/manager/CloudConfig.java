package cloud.renreria.com.wacomcloud.manager;

/**
 * Settings the app hands to {@link RenreriaCloud#getCloudManager(android.content.Context, CloudConfig)}.
 */
public class CloudConfig {
    private final boolean staging;

    public CloudConfig(boolean staging) {
        this.staging = staging;
    }

    /**
     * True to sync with the staging host instead of production.
     */
    public boolean isStaging() {
        return staging;
    }
}
