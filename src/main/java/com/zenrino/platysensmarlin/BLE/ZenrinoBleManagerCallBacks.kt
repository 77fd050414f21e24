/*
 * Adds RSSI and raw data events to the Nordic BleManagerCallbacks so that ZenrinoBleManager can
 * forward them.
 */
package com.zenrino.platysensmarlin.BLE

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.BleManagerCallbacks

interface ZenrinoBleManagerCallBacks : BleManagerCallbacks {
    fun onRssiChanged(address: String, rssi: Int)
    fun onDataReceived(device: BluetoothDevice, data: ByteArray?, timestamp: Long)
}
