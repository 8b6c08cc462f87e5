package com.renreria.mate.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.smartpad.enums.DeviceType;

/**
 * A Parcelable wrapper for supported BLE peripherals information.
 */
public class DetectedDeviceHolder implements Parcelable {
    /**
     * Creator from parcelable constant.
     */
    public static final Creator CREATOR = new Creator<DetectedDeviceHolder>() {
        @Override
        public DetectedDeviceHolder createFromParcel(Parcel source) {
            return new DetectedDeviceHolder(source);
        }

        @Override
        public DetectedDeviceHolder[] newArray(int size) {
            return new DetectedDeviceHolder[size];
        }
    };
    /**
     * Type for discovery string.
     */
    private static final String TYPE_DISCOVERY = "DISCOVERY";
    /**
     * Type for Columbia string.
     */
    private static final String TYPE_COLUMBIA = "COLUMBIA";
    private final String deviceName;
    private final String deviceAddress;
    private final DeviceType deviceType;

    /**
     * Constructor that gets arguments for each attribute.
     */
    public DetectedDeviceHolder(String deviceName, String deviceAddress, DeviceType deviceType) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.deviceType = deviceType;
    }

    /**
     * Constructor that gets arguments from Parcel.
     */
    public DetectedDeviceHolder(Parcel p) {
        // Reads the three-element array that writeToParcel writes, in the order name, address,
        // type tag. Both sides must keep this order.
        String[] props = new String[3];
        p.readStringArray(props);
        deviceName = props[0];
        deviceAddress = props[1];
        // Any tag other than DISCOVERY maps to COLUMBIA_CONSUMER, so other DeviceType values come
        // back as COLUMBIA_CONSUMER after a parcel round trip. writeToParcel never writes a null
        // tag.
        deviceType = props[2].equals(TYPE_DISCOVERY) ? DeviceType.DISCOVERY : DeviceType.COLUMBIA_CONSUMER;
    }

    /**
     * Get the device's name.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Get the device's address.
     */
    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * Get device's type. (discovery or columbia)
     */
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only DISCOVERY keeps its own tag. Every other type, null included, is written as
        // COLUMBIA.
        dest.writeStringArray(new String[]{
            deviceName,
            deviceAddress,
            deviceType == DeviceType.DISCOVERY ? TYPE_DISCOVERY : TYPE_COLUMBIA
        });
    }
}
