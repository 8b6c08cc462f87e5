/*
 * Builds a SMARTPAD asset for a user and maps each supported DeviceType to its identifying string.
 * The class holds no instance state.
 */
package com.renreria.mate.util;

import com.renreria.cloud.authentication.Asset;
import com.renreria.cloud.authentication.RenreriaUser;
import com.renreria.smartpad.enums.DeviceType;

public final class DeviceUtils {

    private static final String DISCOVERY_TYPE_VALUE = "smartpad.discovery";
    private static final String COLUMBIA_CONSUMER_TYPE_VALUE = "smartpad.columbia";
    private static final String COLUMBIA_CREATIVE_TYPE_VALUE = "smartpad.columbia_creative";
    private static final String VIPER_TYPE_VALUE = "smartpad.viper";

    private DeviceUtils() {
    }

    public static Asset createDeviceAsset(RenreriaUser user, String assetID) {
        // A null user yields null, so callers must check the result.
        if (user == null) return null;
        return new Asset.Builder(Asset.Type.SMARTPAD)
                .setAssetId(assetID)
                .setUuid(user.getId())
                .setIssuer("inkspace_app")
                .setCreationDate(System.currentTimeMillis()/1000).build();
    }



    public static String matchForAsset(DeviceType type) {
        // Switching on a null type throws NullPointerException before any case is reached.
        switch (type) {
            case DISCOVERY:
                return DISCOVERY_TYPE_VALUE;
            case COLUMBIA_CONSUMER:
                return COLUMBIA_CONSUMER_TYPE_VALUE;
            case COLUMBIA_CREATIVE:
                return COLUMBIA_CREATIVE_TYPE_VALUE;
            case VIPER:
                return VIPER_TYPE_VALUE;
            // Any DeviceType constant without its own case ends here and throws.
            default:
                throw new IllegalArgumentException("Unknown Type: " + type);
        }
    }

}
