/*
 * Callbacks through which the BLE service reports named events, battery levels and gyroscope
 * packets.
 */
package com.zenrino.seal.BLE;

public interface ZenrinoBleListener {
    void OnBleEvent(String name, String address, Object... args);
    void OnBatteryLevelUpdate(String address, int batteryLevel);
    void OnDataReceived(String address, byte[] gyro, long timestamp);
}
