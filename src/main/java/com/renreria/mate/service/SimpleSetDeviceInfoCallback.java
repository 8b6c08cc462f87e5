package com.renreria.mate.service;

import com.renreria.smartpad.callbacks.SetSmartPadInfoCallback;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.SmartPadError;

/**
 * Simple implementation to reduce clutter when creating callback objects.
 */
class SimpleSetDeviceInfoCallback implements SetSmartPadInfoCallback {
    /**
     * Implementation for a successful set of the device name.
     */
    @Override
    public void onDeviceNameSet() {
        /** not necessary at the moment **/
    }

    /**
     * Implementation for a successful set of the date-time.
     */
    @Override
    public void onDateTimeSet() {
        /** not necessary at the moment **/
    }

    /**
     * Implementation for a successful completion of the delete-all operation.
     */
    @Override
    public void onAllFilesDeleted() {
        /** not necessary at the moment **/
    }

    /**
     * Implementation for a successful completion of the reset-to-defaults operation.
     */
    @Override
    public void onResetToDefaultsCompleted() {
        /** not necessary at the moment **/
    }

    /**
     * Implementation for a successful completion of setting a parameter.
     */
    @Override
    public void onParamSet() {
        /** not necessary at the moment **/
    }

    /**
     * Implementation for a successful completion of switching device's mode.
     */
    @Override
    public void onModeSwitched(DeviceMode deviceMode) {
        /** not necessary at the moment **/
    }

    /**
     * Implementation for failure in setting a value.
     */
    @Override
    public void onError(SmartPadError sparkError) {
        /** not necessary at the moment **/
    }

}
