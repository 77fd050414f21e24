package com.zenrino.seal

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.zenrino.platysensmarlin.BLE.ZenrinoBleManager
import com.zenrino.seal.BLE.ZenrinoGattAttributes
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Test stand-in for a Seal sensor, on Robolectric's Bluetooth shadows. It advertises the Seal
 * service to LE scans, offers the GATT service with the notify (rx) and write (tx)
 * characteristics ZenrinoBleManager looks for, and answers each command packet the app writes
 * with the notifications Seal.java parses. It is no model of the sensor's firmware.
 *
 * GATT callbacks reach the app through the main looper, as a phone's Bluetooth stack hands them
 * over; tests idle the main looper to let the exchange run.
 */
class SealDevice(val address: String = "5E:A1:00:00:00:01", var name: String = "Seal") {
    var sensorLocation = 6
    var dataCapture = 0b0011
    var realTimeFeedback = 0
    var swimming = false
    var firmware = byteArrayOf(2, 0, 7)
    /** The battery reading the Seal sends; 38 is 75 % to the app. */
    var batteryReading: Byte = 38
    /** What the Seal has recorded; its flash address is the length. */
    var flash = ByteArray(0)
    /** When false, a request for the data is left unanswered. */
    var sendsData = true
    /** How many of the next device info requests go unanswered, as when the link drops them. */
    var infoMisses = 0
    /** The Seal's clock minus the phone's. */
    var clockOffsetMillis = 0L
    /** Every command packet the app wrote, in order. */
    val commands = mutableListOf<ByteArray>()

    private val main = Handler(Looper.getMainLooper())
    private val rx = BluetoothGattCharacteristic(ZenrinoBleManager.GYROSCOPE_MEASUREMENT,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString(ZenrinoGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val tx = BluetoothGattCharacteristic(ZenrinoBleManager.DEVICE_NAME_REWRITE,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val service = BluetoothGattService(ZenrinoBleManager.GYROSCOPE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(rx)
        addCharacteristic(tx)
    }
    private var link: Pair<BluetoothGatt, BluetoothGattCallback>? = null

    val device: BluetoothDevice

    init {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /** Lets LE scans started from now on find the Seal, by its service and name. */
    fun advertise() {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(ZenrinoBleManager.GYROSCOPE_SERVICE.leastSignificantBits)
            .putLong(ZenrinoBleManager.GYROSCOPE_SERVICE.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos())
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).addScanResult(result)
    }

    /** A connection the app opened: the Seal takes it once the app has the gatt in hand. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(rx)
        shadow.setGattCallback(Relay(app))
        link = gatt to app
        main.post { shadow.notifyConnection(address) }
    }

    /** Hands each callback to the app on the main looper, and answers each command written. */
    private inner class Relay(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            main.post { app.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            main.post { app.onServicesDiscovered(gatt, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            main.post { app.onDescriptorWrite(gatt, descriptor, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val packet = characteristic.value.copyOf()
            commands += packet
            main.post {
                app.onCharacteristicWrite(gatt, characteristic, status)
                answer(packet)
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            main.post { app.onReadRemoteRssi(gatt, rssi, status) }
        }
    }

    private fun notify(packet: ByteArray) {
        val (gatt, app) = link ?: return
        main.post {
            rx.value = packet
            app.onCharacteristicChanged(gatt, rx)
        }
    }

    private fun packet(vararg bytes: Int) = ByteArray(20).also { bytes.forEachIndexed { i, b -> it[i] = b.toByte() } }

    private fun ByteArray.putLe(offset: Int, value: Long, size: Int) {
        for (i in 0 until size) this[offset + i] = (value shr (8 * i)).toByte()
    }

    private fun ByteArray.beInt(offset: Int) = ByteBuffer.wrap(this, offset, 4).int

    private fun ByteArray.beShort(offset: Int) = ByteBuffer.wrap(this, offset, 2).short.toInt()

    /** The address a data request starts at: given with mode 2, the start of the flash with mode 1. */
    private fun ByteArray.start() = if (this[1].toInt() == 2) beInt(2) else 0

    private fun answer(command: ByteArray) {
        when (command[0].toInt() and 0xFF) {
            11 -> if (infoMisses > 0) infoMisses-- else { // device info: page 1, then page 2 (sensor offsets)
                notify(packet(9, 1, sensorLocation, (dataCapture and 0x0F) or (if (swimming) 0x10 else 0)).also {
                    name.toByteArray().copyInto(it, 4, 0, minOf(8, name.toByteArray().size))
                    it.putLe(12, flash.size.toLong(), 4)
                    firmware.copyInto(it, 16)
                    it[19] = realTimeFeedback.toByte()
                })
                notify(packet(9, 2))
            }
            3 -> notify(packet(3, batteryReading.toInt()))
            0x81 -> notify(packet(16).also { it.putLe(1, maxOf(0, flash.size - command.start()).toLong(), 4) })
            0x80 -> if (sendsData) {
                flash.copyOfRange(minOf(command.start(), flash.size), flash.size).toList().chunked(20).forEach { notify(it.toByteArray()) }
            }
            7 -> {
                name = String(command, 1, 8).trimEnd('\u0000')
                notify(packet(0, 7))
            }
            2 -> { // mask of what changes: 1 data capture, 2 real-time feedback, 4 location
                val mask = command[1].toInt()
                if (mask and 1 != 0) dataCapture = command[2].toInt()
                if (mask and 2 != 0) realTimeFeedback = command[3].toInt()
                if (mask and 4 != 0) sensorLocation = command[4].toInt()
                notify(packet(7, mask, dataCapture, realTimeFeedback, sensorLocation))
            }
            6 -> {
                flash = ByteArray(0)
                notify(packet(0, 6))
            }
            5 -> notify(packet(0, 5))
            0x84 -> {
                swimming = command[1].toInt() != 0
                notify(packet(17, if (swimming) 1 else 0))
            }
            8 -> { // hundredths at 3, seconds at 5
                val now = System.currentTimeMillis() + clockOffsetMillis
                notify(packet(8).also { it.putLe(3, now % 1000 / 10, 2); it.putLe(5, now / 1000, 4) })
            }
            0x11 -> { // one clock sample: seconds at 2, hundredths at 6
                val now = System.currentTimeMillis() + clockOffsetMillis
                notify(packet(18, command[1].toInt()).also { it.putLe(2, now / 1000, 4); it.putLe(6, now % 1000 / 10, 2) })
            }
            4 -> { // the measured offset, which the Seal takes off its clock
                clockOffsetMillis -= command.beInt(2) * 1000L + command.beShort(6) * 10L
                notify(packet(0, 4))
            }
        }
    }
}
