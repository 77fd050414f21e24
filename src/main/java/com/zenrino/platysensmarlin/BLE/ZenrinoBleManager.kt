/*
 * Connects to a gyroscope device over BLE through the Nordic BleManager and turns its GATT events
 * into string-tagged calls on a ZenrinoBleListener. After service discovery, GattCallback stores
 * the measurement and name-rewrite characteristics, and initialize then subscribes to measurement
 * notifications. Each notified or read value reaches the listener with the device address and a
 * local timestamp. Commands go out through the stored write characteristic, and RSSI reads come
 * back as ACTION_RSSI_CHANGE events.
 */
package com.zenrino.platysensmarlin.BLE

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.zenrino.seal.BLE.ZenrinoBleListener
import com.zenrino.seal.BLE.ZenrinoGattAttributes
import java.util.UUID
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.ble.callback.RssiCallback

class ZenrinoBleManager(context: Context, listener: ZenrinoBleListener) :
        BleManager(context) {


    companion object {
        @JvmField val GYROSCOPE_SERVICE: UUID = UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_SERVICE)
        @JvmField val GYROSCOPE_MEASUREMENT: UUID = UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_MEASUREMENT)
        @JvmField val DEVICE_NAME_REWRITE: UUID = UUID.fromString(ZenrinoGattAttributes.DEVICE_NAME_REWRITE)


        /**
         * Action strings passed as the first argument of listener.OnBleEvent.
         */
        const val SEAL_CONNECTED:String = "zenrino.ble.SEAL_CONNECTED"
        const val SEAL_DISCONNECTED: String = "zenrino.ble.SEAL_DISCONNECTED"
        const val ACTION_RSSI_CHANGE = "zenrino.bl.ACTION_RSSI_CHANGE"


    }

    /**
     * Filled in by isRequiredServiceSupported and nulled by onServicesInvalidated, so both are
     * null before discovery and after services are lost.
     */
    var txCharacteristic: BluetoothGattCharacteristic? = null
    var rxCharacteristic: BluetoothGattCharacteristic? = null


    /**
     * Translates library events into listener calls, keyed by the device address. Connecting,
     * bonding, battery and error events are accepted but not forwarded.
     */
    private val mCallbacks: ZenrinoBleManagerCallBacks = object: ZenrinoBleManagerCallBacks {
            override fun onDataReceived(device: BluetoothDevice, data: ByteArray?, timestamp: Long) {
                listener.OnDataReceived(device.address, data, timestamp)
            }

            override fun onDeviceReady(device: BluetoothDevice) {
                listener.OnBleEvent(SEAL_CONNECTED, device.address)

            }

            override fun onDeviceDisconnected(device: BluetoothDevice) {
                listener.OnBleEvent(SEAL_DISCONNECTED, device.address)
            }

            // A link loss is reported with the same SEAL_DISCONNECTED action as a normal
            // disconnect, so the listener cannot tell them apart.
            override fun onLinkLossOccurred(device: BluetoothDevice) {
                listener.OnBleEvent(SEAL_DISCONNECTED, device.address)
            }

            override fun onRssiChanged(address: String, rssi: Int) {
                listener.OnBleEvent(ACTION_RSSI_CHANGE, address, rssi)
            }

            override fun onDeviceConnecting(device: BluetoothDevice) {
            }

            override fun onBatteryValueReceived(device: BluetoothDevice, value: Int) {
            }

            override fun onBondingRequired(device: BluetoothDevice) {
            }

            override fun shouldEnableBatteryLevelNotifications(device: BluetoothDevice): Boolean {
                return true
            }

            override fun onDeviceNotSupported(device: BluetoothDevice) {
            }

            override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
            }

            override fun onDeviceDisconnecting(device: BluetoothDevice) {
            }

            override fun onBonded(device: BluetoothDevice) {
            }

            override fun onServicesDiscovered(device: BluetoothDevice,optionalServicesFound: Boolean) {
            }

            override fun onBondingFailed(device: BluetoothDevice) {
            }

            override fun onDeviceConnected(device: BluetoothDevice) {
            }

        }

    /**
     * Registers the listener bridge so that the library's connection events reach mCallbacks.
     */
    init {
        setGattCallbacks(mCallbacks)
    }

    override fun shouldAutoConnect(): Boolean {
        return true
    }

    // BleManager asks for it in its constructor, before this class's properties are set.
    override fun getGattCallback() : BleManagerGattCallback {
        return GattCallback()
    }

    private inner class GattCallback : BleManagerGattCallback() {
        override fun initialize() {
            super.initialize()

            // The timestamp is the phone's clock when the value arrives, not a time sent by the
            // device.
            val callback = DataReceivedCallback { device, data ->
                mCallbacks.onDataReceived(device, data.value, System.currentTimeMillis())
            }

            setNotificationCallback(rxCharacteristic).with(callback)
            readCharacteristic(txCharacteristic).enqueue()
            // The initial value read from the measurement characteristic goes through the same
            // callback, so the listener sees it as an ordinary data event.
            readCharacteristic(rxCharacteristic).with(callback).enqueue()
            enableNotifications(rxCharacteristic).enqueue()


        }

        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            val service = gatt.getService(GYROSCOPE_SERVICE)
            var writeRequest = false
            if (service != null) {
                rxCharacteristic = service.getCharacteristic(GYROSCOPE_MEASUREMENT)
                txCharacteristic = service.getCharacteristic(DEVICE_NAME_REWRITE)

                val txProperties = txCharacteristic?.properties ?: 0

                // For example, properties 0x0A (read plus write) masked with PROPERTY_WRITE (0x08)
                // give 0x08, so the test passes. A missing characteristic gives 0, so it fails.
                writeRequest = (txProperties and BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
            }

            // Rejecting the device here means initialize never runs with null characteristics.
            return rxCharacteristic != null && txCharacteristic != null && writeRequest
        }

        override fun onServicesInvalidated() {
            rxCharacteristic = null
            txCharacteristic = null
        }

    }

    /**
     * Does nothing if no write characteristic has been found yet or if it was cleared.
     */
    fun sendSealCommand(command: ByteArray) {
        txCharacteristic?.let {
            writeCharacteristic(it, command).enqueue()
        }
    }
    /**
     * Reads RSSI once per call; the result reaches the listener via onRssiChanged.
     */
    fun startReadRssi() {
        this.readRssi().with(object: RssiCallback {
            override fun onRssiRead(device: BluetoothDevice, rssi: Int) {
                mCallbacks.onRssiChanged(device.address, rssi)
            }
        }).enqueue()
    }

}
