package com.renreria.cloud.authentication;

/**
 * Listener triggered by register asset net operations
 */
public interface RegisterAssetListener extends UserOperationErrorListener {

    /**
     * Called when the asset was registered
     */
    void onAssetRegistered();
}
