package com.zenrino.seal.BLE;

/**
 * GATT UUIDs of the Seal, in lower case because they are compared with UUID.toString().
 */
public class ZenrinoGattAttributes {
    /** The Seal's own service: GYROSCOPE_MEASUREMENT notifies, DEVICE_NAME_REWRITE takes commands. */
    public static final String GYROSCOPE_SERVICE = "5a0e0001-5ea1-4c7e-8a5e-7a3e00000001";
    public static final String GYROSCOPE_MEASUREMENT = "5a0e0002-5ea1-4c7e-8a5e-7a3e00000001";
    public static final String DEVICE_NAME_REWRITE = "5a0e0003-5ea1-4c7e-8a5e-7a3e00000001";

    /** Standard Bluetooth Battery Level characteristic. */
    public static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    /** Standard Client Characteristic Configuration descriptor. */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
