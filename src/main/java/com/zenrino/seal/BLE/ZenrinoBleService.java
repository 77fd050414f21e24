package com.zenrino.seal.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a given Bluetooth LE device.
 */
public class ZenrinoBleService extends Service {
    private final static String TAG = ZenrinoBleService.class.getSimpleName();
    private boolean request_data_enable = false;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Only one GATT connection is tracked; connect() to another address closes it and replaces this
     * reference.
     */
    BluetoothGatt mBluetoothGatt;
    private ZenrinoBleListener mZenrinoBleListener;

    private Handler battery_monitor;
    private static int BATTERY_UPDATE_TIME = 2000;

    // Reschedules itself on the battery monitor handler
    Runnable battery_checking = new Runnable() {
        @Override
        public void run() {
            // Posting the runnable starts a loop that repeats every BATTERY_UPDATE_TIME ms (2000)
            // until its callbacks are removed.
            battery_monitor.postDelayed(battery_checking, BATTERY_UPDATE_TIME);
        }
    };

    public final static String ACTION_BATTERY_CHANGE = "zenrino.ble.ACTION_BATTERY_CHANGE";
    public final static String ACTION_RSSI_CHANGE = "zenrino.bl.ACTION_RSSI_CHANGE";
    public final static String ACTION_DATA_AVAILABLE = "zenrino.ble.ACTION_DATA_AVAILABLE";
    public final static String SEAL_DISCONNECTED = "zenrino.ble.SEAL_DISCONNECTED";
    public final static String SEAL_CONNECTED = "zenrino.ble.SEAL_CONNECTED";
    public final static String SEAL_SERVICES_DISCOVERED = "zenrino.ble.SEAL_SERVICES_DISCOVERED";

    private static final long SCAN_PERIOD = 5000;
    private boolean mScanning;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Class used for the clinet Binder.
     * Because we know this service always runs in the same process as its clients,
     * we don't need to deal with IPC
     */
    public class LocalBinder extends Binder {
        public ZenrinoBleService getService() {
            return ZenrinoBleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The GATT is closed when the clients unbind; the superclass returns false, so onRebind is not
     * called later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly. In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the inizialization is successful.
     */
    public boolean initialize() {

        // Get a reference to BluetoothAdapter through BluetoothManager
        if (mBluetoothManager == null) {
            // The manager is fetched once and kept; the adapter is read again on every call.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.d(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.d(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(String address) {
        Log.i(TAG, "Number of addresses received: " + address);

        // initialize() must have returned true before connecting.
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized.");
            return false;
        }
        // test if all bd_addr are not null
        if (address == null) {
            Log.w(TAG, "Unspecified address(es).");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(address)) {
            // Reuses the existing GATT object for the same address and clears its service cache so
            // services are found again.
            mBluetoothGatt.connect();
            refreshDeviceCache(mBluetoothGatt);
            return true;
        }

        // Another device: the GATT of the one before is closed, so it stops reconnecting.
        close();

        // get BluetoothDevice from Bluetooth Adapter
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d(TAG, "Device with address: " + address + " not found, unable to connect");
        } else {
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            mBluetoothGatt = device.connectGatt(ZenrinoBleService.this, false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Log.d(TAG, "GATT state:" + newState);
                    // SEAL_CONNECTED is reported only after service discovery succeeds, not on
                    // link up.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.d(TAG, "Connected to GATT server of: " + gatt.getDevice().getAddress());
                        // Attempts to discover services after successful connection.
                        gatt.discoverServices();

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // notify the listener of the disconnection
                        doEvent(SEAL_DISCONNECTED, gatt.getDevice().getAddress());

                        // attempt to reconnect it
                        refreshDeviceCache(gatt);
                        // Every disconnect, including one asked for by disconnect(), is followed
                        // by a reconnect on the same object, so only close() ends the link.
                        gatt.connect();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Notifications can be enabled only once services are known.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        doEvent(SEAL_CONNECTED, gatt.getDevice().getAddress());
                        enableDataNotification(gatt);

                    } else {
                        Log.d(TAG, "onServicesDiscovered received: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if(characteristic.getUuid().toString().equals(ZenrinoGattAttributes.BATTERY_LEVEL)) {
                        }
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // UUID.toString() gives lowercase hex, so the constants must be lowercase to
                    // match.
                    String CharacteristicStr =characteristic.getUuid().toString();
                    if(CharacteristicStr.equals(ZenrinoGattAttributes.BATTERY_LEVEL)) {

                    } else if (CharacteristicStr.equals(ZenrinoGattAttributes.GYROSCOPE_MEASUREMENT)) {
                        // regular swimming data
                        final byte[] data = characteristic.getValue();
                        // The timestamp is the phone's receive time in ms, not a time from the
                        // device.
                        dataReceived(gatt.getDevice().getAddress(), data, System.currentTimeMillis());
                        Log.d(TAG, "onCharacteristicChanged");
                    }
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        // The RSSI value is passed as the single extra event argument.
                        doEvent(ACTION_RSSI_CHANGE, gatt.getDevice().getAddress(), rssi);
                    }
                }
            });

            Log.d(TAG, "Device with address: " + address + " connecting");
            refreshDeviceCache(mBluetoothGatt);
        }

        return true;
    }

    /**
     * Each byte is written as an unsigned decimal followed by a space, e.g. {0x01, 0xFF} gives "1
     * 255 ".
     */
    private String byte2string(byte[] b) {
        int tmp;
        String str = "";

        for(int i=0; i<b.length; i++){
            // Masking turns a signed byte such as -1 into 255.
            tmp = 0xFF & b[i];
            str += String.valueOf(tmp);
            str += " ";
        }

        return str;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     * @param address The device address to disconnect.
     */
    public void disconnect(String address) {
        // Address must not be null; a different address is ignored.
        if(mBluetoothGatt!= null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
            // The GATT object is kept, so the reconnect in onConnectionStateChange follows.
            mBluetoothGatt.disconnect();
            Log.i(TAG, mBluetoothGatt.getDevice().getName() + ": " + mBluetoothGatt.getDevice().getAddress() + " has been disconnected");
        }
    }

    public void disconnect() {

        if(mBluetoothGatt!= null) {
            mBluetoothGatt.disconnect();
            Log.i(TAG, mBluetoothGatt.getDevice().getName() + ": " + mBluetoothGatt.getDevice().getAddress() + " has been disconnected");
        }
    }

    /**
     * Retrieves the RSSI for the existing connection.
     * It should be noted that reading the RSSI is not possible if a connection has not been established yet.
     * The result is reported asynchronously through the
     * {@code BluetoothGattCallback#onReadRemoteRssi(android.bluetooth.BluetoothGatt, int, int)}
     */
    public void readRssi() {
        if (mBluetoothGatt != null) {
            // The result arrives in onReadRemoteRssi and is forwarded as ACTION_RSSI_CHANGE.
            mBluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     * @param address The device address whose GATT server should be closed.
     */

    public void close(String address) {
        // A closed GATT cannot be reused; clearing the field makes the next connect() create a new
        // one.
        if(mBluetoothGatt!= null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
            mBluetoothGatt.close();
            Log.i(TAG, mBluetoothGatt.getDevice().getName() + ": " + mBluetoothGatt.getDevice().getAddress() + " GATT server has been closed");
            mBluetoothGatt = null;
        }
    }

    public void close() {
        if(mBluetoothGatt!= null) {
            mBluetoothGatt.close();
            Log.i(TAG, mBluetoothGatt.getDevice().getName() + ": " + mBluetoothGatt.getDevice().getAddress() + " GATT server has been closed");
            mBluetoothGatt = null;
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param gatt The GATT object of the BLE device of interest.
     * @param serviceUuid The UUID of the GATT service that we are interested in.
     * @param characteristicID The UUID of the <b>READ</b> characteristic we want to read from.
     */
    private void readCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicID) {

        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service != null) {
            Log.d(TAG, "service != null");
        }

        BluetoothGattCharacteristic c = service.getCharacteristic(characteristicID);
        if (c != null) {
            Log.d(TAG, "characteristic != null");
        }
        gatt.readCharacteristic(c);
    }

    /**
     * Enables or disables notifications/indications for a given characteristic.
     *
     * @param gatt The GATT object of the BLE device of interest.
     * @param serviceUuid The UUID of the GATT service that we are interested in.
     * @param characteristicID The UUID of the characteristic we want to read from.
     * @param enabled If true, enable notification.  False to disable.
     */
    private void setCharacteristicNotification(BluetoothGatt gatt,
                                               UUID serviceUuid,
                                               UUID characteristicID,
                                               boolean enabled) {

        BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicID);
        // Enabling locally only routes notifications to the callback; the device starts sending
        // once the configuration descriptor below is written.
        gatt.setCharacteristicNotification(characteristic, enabled);

        // 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(ZenrinoGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (enabled) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        // The write is asynchronous and returns false while another GATT operation is still
        // pending.
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Returns false when the GATT, service or characteristic is missing; true only means the write
     * was queued.
     */
    public boolean writeCharacteristic(BluetoothGatt gatt, UUID serviceID, UUID characteristicID, byte[] value){
        if (gatt == null) {
            Log.e(TAG, "lost connection");
            return false;
        }
        BluetoothGattService service = gatt.getService(serviceID);
        if (service == null) {
            Log.e(TAG, "service not found!");
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicID);
        if (characteristic == null) {
            Log.e(TAG, "char not found!");
            return false;
        }
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * A single listener is kept; passing null clears it.
     */
    public void setZenrinoBleListener(ZenrinoBleListener listener) {
        if(listener != null) {
            mZenrinoBleListener = listener;
        } else {
            mZenrinoBleListener = null;
        }

    }

    /**
     * Events are dropped silently when no listener is set.
     */
    private void doEvent(String name, String address, Object... args) {
        if (mZenrinoBleListener != null) {
            mZenrinoBleListener.OnBleEvent(name, address, args);
        }
    }

    private void batteryLevelUpdate(String address, int batteryLevel) {
        if (mZenrinoBleListener != null) {
            mZenrinoBleListener.OnBatteryLevelUpdate(address, batteryLevel);
        }
    }

    private void dataReceived(String address, byte[] gyro, long timestamp) {
        if (mZenrinoBleListener != null) {
            mZenrinoBleListener.OnDataReceived(address, gyro, timestamp);
        }
    }

    /**
     * Called after a successful service discovery, with the GATT whose services were discovered.
     */
    private void enableDataNotification(BluetoothGatt gatt) {
        if (gatt != null) {
            setCharacteristicNotification(gatt, UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_SERVICE),
                    UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_MEASUREMENT), true);
        } else {
            Log.e(TAG, "gatt is null, cannot enable data notification");
        }
    }

    /**
     * The caller must make sure a GATT connection exists; this method does not check.
     */
    private void disableDataNotification() {
        setCharacteristicNotification(mBluetoothGatt, UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_SERVICE),
                UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_MEASUREMENT), false);
    }

    public boolean sendSealCommand(final byte[] command) {
        if (mBluetoothGatt != null) {
            // Commands go to the DEVICE_NAME_REWRITE characteristic inside the gyroscope service.
            return writeCharacteristic(mBluetoothGatt, UUID.fromString(ZenrinoGattAttributes.GYROSCOPE_SERVICE),
                    UUID.fromString(ZenrinoGattAttributes.DEVICE_NAME_REWRITE), command);
        } else {
            Log.e(TAG, "mBluetoothGatt is null, cannot sned marlin command");
        }

        return false;
    }

    // Forces a refresh of the cached GATT services through the hidden refresh() method
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        // refresh() is looked up by reflection; a missing method, a null GATT or a failed call all
        // end in false.
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return ((Boolean) refresh.invoke(gatt)).booleanValue();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }
}
