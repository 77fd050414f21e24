/*
 * Drives one Bluetooth LE sensor and keeps a static registry of such objects. Requests become
 * 10-byte command packets in doCommand and are sent through the BLE manager. Replies reach
 * OnDataReceived, which either appends flash-dump bytes to a file or dispatches on the first byte
 * to update DeviceInfo, cancel timeouts and notify listeners. Timeouts and delayed sends use the
 * handler from setHandler, while file writes and start/stop resends run on a private handler
 * thread, so registerBleManager and setHandler must come before any command. A data sync is a size
 * request followed by a data request; clock sync averages ten round-trip probes.
 */
package com.zenrino.seal.Seal;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zenrino.platysensmarlin.BLE.ZenrinoBleManager;
import com.zenrino.seal.BLE.ZenrinoBleListener;
import com.zenrino.seal.Helper.DataHelper;
import com.zenrino.seal.Helper.FileHelper;
import com.zenrino.seal.Helper.IWorkoutUploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.TimeZone;

/**
 * One instance per device; instances made by newInstance join _instances, which the static helpers
 * below walk.
 */
public class Seal implements ZenrinoBleListener {
    /**
     * Upper end of the device flash address range; getMemoryUsage divides the current address by
     * it to get a fraction of full.
     */
    public final static int MAX_FLASH_ADDRESS = 8380415;

    private final static String TAG = Seal.class.getSimpleName();
    private final static String TAG_BLE = TAG + "_BLE";
    /**
     * Idle gap allowed between flash-dump packets before sealSyncDataTimeout fires; each received
     * packet restarts it.
     */
    private final int syncDataTimeoutInterval = 3_000;
    /**
     * Wait for a CLEAR_FLASH ack before the command is resent.
     */
    private final int clearFlashTimeoutInterval = 3_000;
    private final int clearFlashMaxRetry = 5;
    /**
     * Counts down on each clear-flash timeout and is put back to clearFlashMaxRetry on an ack or
     * once retries run out, so one count is shared by every clearFlash call on this instance.
     */
    private int clearFlashRetryCount = clearFlashMaxRetry;

    // <editor-fold defaultstate="collapsed" desc="Static">
    private static LinkedHashSet<Seal> _instances = new LinkedHashSet<>();

    /**
     * Returns the live static set itself, so a caller's changes to it affect every static helper
     * here.
     */
    public static LinkedHashSet<Seal> getInstances() {
        return _instances;
    }

    private static Seal _instance = null;

    /**
     * Lazily made single instance kept apart from _instances: it is not added there, so
     * isAnyConnected, setSealListenerForAll and the other static walks never see it.
     */
    public static Seal getInstance() {
        if (_instance == null) {
            _instance = new Seal();
        }
        return _instance;
    }

    /**
     * Linear search by BluetoothDevice.equals over registered instances; returns null when none
     * matches, including after destroy has removed the instance.
     */
    public static Seal getInstanceByDevice(BluetoothDevice dev) {
        for (Seal inst : _instances) {
            if (inst.device.equals(dev)) {
                return inst;
            }
        }
        return null;
    }

    /**
     * The only path shown that puts an instance into _instances; LinkedHashSet keeps them in
     * creation order for the loops below.
     */
    public static Seal newInstance() {
        Seal s = new Seal();
        _instances.add(s);
        return s;
    }

    /**
     * Instances with no MAC address, that is never passed to connect, are skipped even if their
     * status says connected.
     */
    public static boolean isAnyConnected() {
        for (Seal seal : _instances) {
            if (seal.getMacAddress() != null && seal.getStatus() == Status.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one connected instance with a MAC address reports swimming, as last set by
     * device info page 1 or a start/stop ack.
     */
    public static boolean isAnyConnectedSwimming() {
        for (Seal seal : _instances) {
            if (seal.getMacAddress() != null && seal.getStatus() == Status.CONNECTED && seal.isSwimming()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only connected instances with a MAC address can veto, so an empty set, or one with nothing
     * connected, yields true.
     */
    public static boolean isAllConnectedSwimming() {
        for (Seal seal : _instances) {
            if (seal.getMacAddress() != null && seal.getStatus() == Status.CONNECTED && !seal.isSwimming()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Overwrites each registered instance's listener; the getInstance singleton is not reached.
     */
    public static void setSealListenerForAll(SealListener listener) {
        for (Seal seal : _instances) {
            seal.setSealListener(listener);
        }
    }

    // Runs the completion once every instance has finished its real time sync
    public static void syncAllRealTimeMillis(Runnable completion) {
        // Every flag is cleared before its sync starts, so an instance that finished an earlier
        // round counts as pending again. With no instances the completion never runs, and an
        // instance whose probes time out drops its callbacks and keeps its flag false, so the
        // completion is not run from this call.
        for (Seal seal : _instances) {
            seal.syncRealTimeDone = false;
            // Each instance's callback checks all flags; only the one that runs after the last
            // flag turns true reaches completion, e.g. with three instances the first two
            // callbacks return early and the third runs it.
            seal.syncRealTimeMillis(() -> {
                for (Seal other : _instances) {
                    if (!other.syncRealTimeDone) {
                        return;
                    }
                }
                completion.run();
            });
        }
    }

    private static Seal[] sealAtPosition = new Seal[8];
    // </editor-fold>

    // Constructor
    private Seal() {
    }

    /**
     * Values for byte 1 of REQUEST_DATA_SIZE and REQUEST_DATA_0 packets: ALL is sent with no
     * address, LAST with a big-endian start address in bytes 2 to 5.
     */
    private static class RequestDataMode {
        private static final byte REQUEST_DATA_NONE = 0;
        private static final byte REQUEST_DATA_ALL = 1;
        private static final byte REQUEST_DATA_LAST = 2;
        private static final byte REQUEST_DATA_SEQ = 3;
        private static final byte REQUEST_DATA_ACTIVITY = 4;

    }

    /**
     * Location codes stored in DeviceInfo.sensorLocation and sent in byte 4 of SET_CONFIG; each
     * value is also the index of its label in DeviceInfo.sensorLocationType.
     */
    public static class SensorLocation {
        public static final int LEFT_HAND_PALM = 0;
        public static final int RIGHT_HAND_PLAM = 1;
        public static final int LEFT_FOOT_BACK = 2;
        public static final int RIGHT_FOOT_BACK = 3;
        public static final int LEFT_FOREARM_FRONT = 4;
        public static final int RIGHT_FOREARM_FRONT = 5;
        public static final int HIP_BACK = 6;
        public static final int HEAD = 7;
        public static final int LEFT_KNEE = 8;
        public static final int RIGHT_KNEE = 9;
        public static final int LEFT_HAND_BACK = 10;
        public static final int RIGHT_HAND_BACK = 11;
        public static final int LEFT_FOOT_PALM = 12;
        public static final int RIGHT_FOOT_PALM = 13;
        public static final int LEFT_FOREARM_BACK = 14;
        public static final int RIGHT_FOREARM_BACK = 15;
    }

    /**
     * Cached device state, filled from DEVICE_INFO, CONFIG, BATTERY_INFO, UPLOAD_SIZE and
     * REMOTE_START_STOP_ACK packets; until those arrive the getters return the defaults below.
     */
    private static class DeviceInfo {
        /**
         * -1 until device info page 1 arrives; getSensorLocationString then returns null and the
         * SET_CONFIG setters clamp it to 0 with Math.max.
         */
        private int sensorLocation = -1;
        private int dataCapture = 0;
        /**
         * Raw 8-byte name field from page 1; deviceNameString holds its decoded, trimmed form.
         */
        private byte[] deviceName = {0, 0, 0, 0, 0, 0, 0, 0};
        private String deviceNameString = "";
        /**
         * Shows as "-1.-1.-1" from getFirmwareVersionString until page 1 replaces it.
         */
        private byte[] firmwareVersion = {-1, -1, -1};
        private int firmwareValue = 0;
        private int realTimeFeedback = 0;
        private String appVersion = "0.0.1";
        /**
         * Filled from device info page 2 as signed 16-bit values.
         */
        private int[] accOffset = {-1, -1, -1};
        private int[] gyroOffset = {-1, -1, -1};
        private int forceOffset = 0;
        /**
         * Bytes 1 to 5 of a CONFIG packet go into the first five slots; the rest stay zero.
         */
        private byte[] deviceConfig = {0, 0, 0, 0, 0, 0, 0, 0};
        private String macAddress = null;
        private int batteryLevel = 0;
        /**
         * Set by connect, then by device info page 1; getMemoryUsage reads it.
         */
        private int flashAddress = 0;
        /**
         * Byte count from the last UPLOAD_SIZE; OnDataReceived ends a dump once this many bytes
         * have come in.
         */
        private int dataSize = 0;
        private boolean isSwimming = false;

        /**
         * Indexed by the SensorLocation codes, so the order must match them, 0 LeftHandPalm
         * through 15 RightForearmBack.
         */
        private static final String[] sensorLocationType = {
                "LeftHandPalm",
                "RightHandPalm",
                "LeftFootBack",
                "RightFootBack",
                "LeftForearmFront",
                "RightForearmFront",
                "BackOfHip",
                "Head",
                "LeftKnee",
                "RightKnee",
                "LeftHandBack",
                "RightHandBack",
                "LeftFootPalm",
                "RightFootPalm",
                "LeftForearmBack",
                "RightForearmBack",
        };
    }

    /**
     * States held in status: CONNECTED and DISCONNECTED follow OnBleEvent, NO_DEVICE is set by
     * disconnect().
     */
    public static class Status {
        public static final byte NO_DEVICE = 0;
        public static final byte CONNECTED = 1;
        public static final byte DISCONNECTED = 2;
    }

    /**
     * Starts at 0, which is Status.NO_DEVICE.
     */
    private byte status = 0;

    // <editor-fold desc="Getter Setter">
    public void setStatus(byte status) {
        this.status = status;
    }

    public byte getStatus() {
        return this.status;
    }

    public String getMacAddress() {
        return this.mDeviceInfo.macAddress;
    }

    public int getDataSize(){
        return this.mDeviceInfo.dataSize;
    }

    /**
     * Returns the cached array itself, so writes by the caller change what later getters see.
     */
    public byte[] getFirmwareVersion() {
        return mDeviceInfo.firmwareVersion;
    }

    /**
     * Parts are signed bytes, so one above 127 prints negative; e.g. {1, 4, 12} gives "1.4.12".
     */
    public String getFirmwareVersionString() {
        return mDeviceInfo.firmwareVersion[0] +
                "." +
                mDeviceInfo.firmwareVersion[1] +
                "." +
                mDeviceInfo.firmwareVersion[2];
    }

    public String getDeviceName() {
        return mDeviceInfo.deviceNameString;
    }

    public int getSensorLocation() {
        return mDeviceInfo.sensorLocation;
    }

    /**
     * Only the palm, foot-back and forearm-front codes count; other left-side codes such as
     * LEFT_KNEE or LEFT_HAND_BACK give false, and so does -1.
     */
    public boolean isLeft() {
        return mDeviceInfo.sensorLocation == SensorLocation.LEFT_FOOT_BACK
                || mDeviceInfo.sensorLocation == SensorLocation.LEFT_HAND_PALM
                || mDeviceInfo.sensorLocation == SensorLocation.LEFT_FOREARM_FRONT;
    }

    /**
     * Mirrors isLeft with the three right-side codes; RIGHT_KNEE and the other back or palm
     * variants give false.
     */
    public boolean isRight() {
        return mDeviceInfo.sensorLocation == SensorLocation.RIGHT_FOOT_BACK
                || mDeviceInfo.sensorLocation == SensorLocation.RIGHT_HAND_PLAM
                || mDeviceInfo.sensorLocation == SensorLocation.RIGHT_FOREARM_FRONT;
    }

    /**
     * The range check keeps -1, and any code past the table, from indexing out of bounds; those
     * give null.
     */
    public String getSensorLocationString() {
        return mDeviceInfo.sensorLocation >= 0 && mDeviceInfo.sensorLocation < DeviceInfo.sensorLocationType.length ? DeviceInfo.sensorLocationType[mDeviceInfo.sensorLocation] : null;
    }

    public int getDataCapture() {
        return mDeviceInfo.dataCapture;
    }

    /**
     * Updated from bit 4 of byte 3 in page 1 and from every REMOTE_START_STOP_ACK.
     */
    public boolean isSwimming() {
        return mDeviceInfo.isSwimming;
    }

    public int getFlashAddress() {
        return mDeviceInfo.flashAddress;
    }

    /**
     * Fraction of the flash address range in use, e.g. an address of 4190207 gives about 0.5.
     */
    public float getMemoryUsage() {
        return mDeviceInfo.flashAddress / ((float) MAX_FLASH_ADDRESS);
    }

    public int getRealTimeFeedback() {
        return mDeviceInfo.realTimeFeedback;
    }

    public int getBatteryLevel() {
        return mDeviceInfo.batteryLevel;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice dev) {
        this.device = dev;
    }

    /**
     * The MAC address is stored before doCommand runs because the CONNECT_DEVICE case only
     * connects when getMacAddress is non-null.
     */
    public void connect(BluetoothDevice dev, int flashAddress) {
        this.device = dev;
        mDeviceInfo.macAddress = device.getAddress();
        // The flashAddress argument is stored as the flash address until device info page 1 overwrites
        // it.
        mDeviceInfo.flashAddress = flashAddress;
        doCommand(SealCommand.CONNECT_DEVICE, dev);
    }

    /**
     * Also stops the RSSI loop and sets NO_DEVICE at once, so the later disconnect event removes
     * this instance from _instances through destroy.
     */
    public void disconnect() {
        doCommand(SealCommand.DISCONNECT_DEVICE);
    }

    /**
     * Joins a running sync instead of starting another: a later caller's completion is chained
     * after the earlier one, e.g. calls with A then B run A then B when the single round ends. A
     * null completion leaves the existing chain alone, and only the first call sends probe 0.
     */
    public void syncRealTimeMillis(Runnable completion) {
        Log.d(TAG, "syncRealTimeMillis");

        if (syncRealTimeCompletionRunnable != null) {
            if (completion != null) {
                Runnable origCompletion = syncRealTimeCompletionRunnable;
                syncRealTimeCompletionRunnable = () -> {
                    origCompletion.run();
                    completion.run();
                };
            }
        } else {
            syncRealTimeCompletionRunnable = completion;
        }
        if (!this.isSyncingRealTime) {
            isSyncingRealTime = true;
            sendMeasureTime((byte) 0);
        }
    }

    /**
     * Sends the current clock without measuring link delay; see the SET_REAL_TIME case.
     */
    public void setRealTime() {
        doCommand(SealCommand.SET_REAL_TIME);
    }

    public void getRealTime() {
        doCommand(SealCommand.GET_REAL_TIME);
    }

    /**
     * Set true only when a measurement round finishes and sends the offset; syncAllRealTimeMillis
     * clears it before each round.
     */
    private boolean syncRealTimeDone;

    public boolean isSyncRealTimeDone() {
        return syncRealTimeDone;
    }

    public void setSyncRealTimeDone(boolean done) {
        syncRealTimeDone = done;
    }

    public void requestDataSize() {
        doCommand(SealCommand.GET_DATA_SIZE);
    }

    /**
     * Asks for the size of data from start_address; unlike syncByAddress it sets neither follow-up
     * flag itself, so the reply is not turned into a data request by this call.
     */
    public void requestDataSize(int start_address) {
        doCommand(SealCommand.GET_DATA_SIZE, start_address);
    }

    /**
     * Armed when a size request is sent for a sync; the UPLOAD_SIZE handler clears it and sends
     * the matching data request, checking syncLast first when both are set.
     */
    private boolean syncAllDataWhenReceivedDataSize = false;
    private boolean syncLastDataWhenReceivedDataSize = false;

    /**
     * Goes through SYNC_BY_ADDR with address 0, so it uses LAST mode rather than the SYNC_ALL_DATA
     * case.
     */
    public void syncAllData() {
        doCommand(SealCommand.SYNC_BY_ADDR, 0);
    }

    public void syncByAddress(int addr) {
        doCommand(SealCommand.SYNC_BY_ADDR, addr);
    }

    /**
     * Device info is requested at once and the battery 800 ms later on mHandler, which must
     * already be set.
     */
    public void requestDeviceInfo() {
        doCommand(SealCommand.GET_DEVICE_INFO);
    }

    /**
     * Only the first 8 bytes of the name's default-charset encoding are sent.
     */
    public void setName(String name) {
        doCommand(SealCommand.SET_NAME, name);
    }

    public void factoryReset() {
        doCommand(SealCommand.FACTORY_RESET);
    }

    /**
     * Each SET_CONFIG packet carries all three settings, so the two not being changed are resent
     * from cached values; byte 1 is 1 here to mark data capture as the changed one.
     */
    public void setDataCapture(boolean[] input) {
        byte data_capture = DataHelper.boolArrayToByte(input);
        // A location of -1, never read from the device, is sent as 0.
        byte sensor_location = (byte) Math.max(getSensorLocation(), 0);
        doCommand(SealCommand.SET_CONFIG,
                (byte) 1,
                data_capture,
                (byte) (getRealTimeFeedback() & 0xFF),
                (byte) (sensor_location & 0xFF));
    }

    /**
     * Byte 1 is 2 for real-time feedback; capture and location come from the cache.
     */
    public void setRealTimeFeedBack(boolean[] input) {
        byte realtime_feedback = DataHelper.boolArrayToByte(input);
        byte sensor_location = (byte) Math.max(getSensorLocation(), 0);
        doCommand(SealCommand.SET_CONFIG,
                (byte) 2,
                (byte) (getDataCapture() & 0xFF),
                realtime_feedback,
                (byte) (sensor_location & 0xFF));
    }

    /**
     * Byte 1 is 4 here; the new code is cut to its low 8 bits, and the cached location only
     * changes when the device next reports page 1.
     */
    public void setSensorLocation(int new_sensor_location) {
        doCommand(SealCommand.SET_CONFIG,
                (byte) 4,
                (byte) (getDataCapture() & 0xFF),
                (byte) (getRealTimeFeedback() & 0xFF),
                (byte) (new_sensor_location & 0xFF));
    }

    public void remoteStart() {
        doCommand(SealCommand.REMOTE_START_STOP, true);
    }

    public void remoteStop() {
        doCommand(SealCommand.REMOTE_START_STOP, false);
    }

    /**
     * Checked when a dump completes; with no sync service listener set it is cleared and
     * remoteStart is sent.
     */
    private boolean remoteStartWhenSyncDataEnd = false;

    public boolean isRemoteStartWhenSyncDataEnd() {
        return remoteStartWhenSyncDataEnd;
    }

    public void setRemoteStartWhenSyncDataEnd(boolean enabled) {
        remoteStartWhenSyncDataEnd = enabled;
    }

    /**
     * Set by callers; a data request or an empty UPLOAD_SIZE clears it, and the empty-size path
     * also sets dataReceiving while clearing it.
     */
    private boolean pendingSync = false;

    public boolean isPendingSync() {
        return pendingSync;
    }

    public void setPendingSync(boolean enabed) {
        pendingSync = enabed;
    }

    private ClearFlashAckListener clearFlashAckListener;
    private Runnable clearFlashTimeoutRunnable;

    public interface ClearFlashAckListener {
        void onClearFlashAck(boolean success);
    }

    /**
     * Stores the listener for the ACK handler in OnDataReceived, which cancels the posted timeout
     * and reports true.
     */
    public void clearFlash(ClearFlashAckListener listener) {
        clearFlashAckListener = listener;
        // A timeout resends the command up to clearFlashMaxRetry more times, 3 s apart. Each retry
        // re-enters clearFlash and posts a new timeout. When the retries run out, the listener
        // hears false.
        clearFlashTimeoutRunnable = () -> {
            Log.e(TAG_BLE, "Clear flash timeout");
            if (clearFlashRetryCount > 0) {
                clearFlashRetryCount -= 1;
                // The logged retry numbers run from 1 to clearFlashMaxRetry.
                Log.d(TAG_BLE, "Clear flash retry " + (clearFlashMaxRetry - clearFlashRetryCount));
                clearFlash(listener);
            } else {
                Log.d(TAG_BLE, "Clear flash reach max retry ");
                // The count is refilled before reporting, so the next clearFlash starts with full
                // retries.
                clearFlashRetryCount = clearFlashMaxRetry;
                clearFlashTimeoutRunnable = null;
                clearFlashAckListener = null;
                listener.onClearFlashAck(false);
            }
        };
        mHandler.postDelayed(clearFlashTimeoutRunnable, clearFlashTimeoutInterval);
        doCommand(SealCommand.CLEAR_FLASH);
    }

    /**
     * When set, the next device info page 1 tells the sync service listener the flash address
     * changed, and the flag then clears itself.
     */
    private boolean shouldReportDeviceFlashAddressUpdate = false;

    public boolean isShouldReportDeviceFlashAddressUpdate() {
        return shouldReportDeviceFlashAddressUpdate;
    }

    public void setShouldReportDeviceFlashAddressUpdate(boolean flag) {
        shouldReportDeviceFlashAddressUpdate = flag;
    }

    // </editor-fold>

    public void registerBleManager(Context context) {
        // Creates a new BLE manager with this object as its listener; call it before connect or
        // any command, since every command goes through it.
        mContext = context;
        mZenrinoBleManager = new ZenrinoBleManager(context, this);
    }


    /**
     * Receives each finished dump file; it is called on the seal handler thread.
     */
    private IWorkoutUploader uploader;

    public void setWorkoutUploader(IWorkoutUploader uploader) {
        this.uploader = uploader;
    }

    private HandlerThread handlerThread;
    private Handler sealHandler;
    private Handler mHandler;

    public void setHandler(Handler h) {
        // mHandler is the caller's handler for timeouts, delayed sends and the battery read; each
        // call here also starts another handler thread.
        mHandler = h;
        handlerThread = new HandlerThread("SealHandlerThread");
        handlerThread.start();
        // One looper thread runs posted file writes, the file close and start/stop resends in the
        // order they were posted.
        sealHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Internal commands dispatched by doCommand; each case reads its own arguments from the
     * varargs.
     */
    enum SealCommand {
        CONNECT_DEVICE,
        DISCONNECT_DEVICE,
        SET_REAL_TIME,
        SYNC_ALL_DATA,
        GET_DEVICE_INFO,
        SET_NAME,
        CLEAR_FLASH,
        FACTORY_RESET,
        SET_CONFIG,
        SYNC_BY_ADDR,
        GET_DATA_SIZE,
        GET_REAL_TIME,
        REMOTE_START_STOP,
    }

    /**
     * First byte of packets from the device, switched on in OnDataReceived when no dump is in
     * progress.
     */
    public static class SealOpCode {
        public static final byte ACK = 0;
        public static final byte PAYLOAD_PROC = 1;
        public static final byte PAYLOAD_RAW = 2;
        public static final byte BATTERY_INFO = 3;
        public static final byte STROKE_DATA = 4;
        public static final byte SWIM_START = 5;
        public static final byte SWIM_STOP = 6;
        public static final byte CONFIG = 7;
        public static final byte REAL_TIME = 8;
        public static final byte DEVICE_INFO = 9;
        public static final byte RESA = 10;
        public static final byte CAL_VALUE = 11;
        public static final byte PAYLOAD_COMPRESSED = 12;
        public static final byte UPLOAD_PROGRESS = 13;
        public static final byte UPLOAD_SIZE = 16;
        public static final byte PAYLOAD_LENGTH = 15;
        public static final byte REAL_TIME_BACK = 18;
        public static final byte REMOTE_START_STOP_ACK = 17;
    }

    /**
     * First byte of packets sent to the device; values above 127 are written as negative byte
     * casts.
     */
    public static class AppOpCode {
        public static final byte RESET = 5;
        public static final byte MEAS_TIME = 17;
        public static final byte SET_REAL_TIME = 4;
        public static final byte REQUEST_DATA_0 = (byte) (-128);
        ;
        public static final byte REQUEST_DATA_SIZE = (byte) (-127);
        ;
        public static final byte REQUEST_PAYLOAD_LENGTH = (byte) (-126);
        ;
        public static final byte REMOTE_START_STOP = (byte) (-124);
        public static final byte SET_CONFIG = 2;
        public static final byte READ_BATTERY = 3;
        public static final byte GET_DEVICE_INFO = 11;
        public static final byte REQUEST_DATA = 12;
        public static final byte SET_DEVICE_NAME = 7;
        public static final byte GET_REAL_TIME = 8;
        public static final byte GET_CONFIG = 9;
        public static final byte CAL_FORCE = 15;
        public static final byte CAL_MEMS = 16;
        public static final byte CLEAR_FLASH = 6;
        public static final byte rsv1 = 1;
        public static final byte rsvA = 10;
        public static final byte rsvD = 13;
        public static final byte rsve = 14;
        public static final byte ACC_CAL_OFFSET = 48;
        public static final byte ACC_CAL_TRANSFORM1 = 49;
        public static final byte ACC_CAL_TRANSFORM2 = 50;
        public static final byte ACC_CAL_TRANSFORM3 = 51;
        public static final byte GYRO_CAL_OFFSET = 52;
        public static final byte GYRO_CAL_TRANSFORM1 = 53;
        public static final byte GYRO_CAL_TRANSFORM2 = 54;
        public static final byte GYRO_CAL_TRANSFORM3 = 55;
    }

    private ZenrinoBleManager mZenrinoBleManager;
    private BluetoothDevice device;
    private SealListener sealListener;
    private SealSyncDataServiceListener syncDataServiceListener;

    public void setSealListener(SealListener listener) {
        sealListener = listener;
    }

    public SealListener getSealListener() {
        return sealListener;
    }

    public SealSyncDataServiceListener getSyncDataServiceListener() {
        return syncDataServiceListener;
    }

    public void setSyncDataServiceListener(SealSyncDataServiceListener listener) {
        syncDataServiceListener = listener;
    }

    private Context mContext;

    private DeviceInfo mDeviceInfo = new DeviceInfo();

    private boolean ble_service_connected;

    public void doCommand(SealCommand command, Object... args) {
        // Every command starts from a zeroed 10-byte packet with the AppOpCode in byte 0, so
        // unused bytes go out as 0. Arguments are cast to the type each case expects, and a wrong
        // type throws ClassCastException.
        byte[] command_packet = new byte[10];

        switch (command) {
            case CONNECT_DEVICE:
                Log.i(TAG, "Seal command connect device");

                if (getMacAddress() != null) {
                    mZenrinoBleManager.connect((BluetoothDevice) args[0])
                            .useAutoConnect(true)
                            .retry(5)
                            .enqueue();
                }

                break;
            case DISCONNECT_DEVICE:
                Log.i(TAG, "Seal command disconnect device");

                // With the flag cleared, the RSSI loop's next tick does not repost itself.
                readRssi = false;

                mZenrinoBleManager.disconnect().enqueue();

                // Status becomes NO_DEVICE before the disconnect event arrives; OnBleEvent uses
                // that to destroy this instance.
                setStatus(Status.NO_DEVICE);
                break;
            case SYNC_ALL_DATA:
                Log.i(TAG, "Seal command sync all data");

                // Asks for the size in ALL mode and arms the UPLOAD_SIZE handler to request all
                // data; syncLastDataAddress is zeroed to match.
                command_packet[0] = AppOpCode.REQUEST_DATA_SIZE;
                command_packet[1] = RequestDataMode.REQUEST_DATA_ALL;

                syncAllDataWhenReceivedDataSize = true;
                syncLastDataAddress = 0;

                mZenrinoBleManager.sendSealCommand(command_packet);
                break;
            case SYNC_BY_ADDR:
                Log.i(TAG, "Seal command sync by addr");
                int addr = (int) args[0];

                syncLastDataAddress = addr;

                command_packet[0] = AppOpCode.REQUEST_DATA_SIZE;
                command_packet[1] = RequestDataMode.REQUEST_DATA_LAST;
                // Address goes big-endian into bytes 2 to 5, e.g. 74565 (0x12345) gives 00 01 23
                // 45.
                command_packet[2] = (byte) ((addr >> 24) & 0xFF);
                command_packet[3] = (byte) ((addr >> 16) & 0xFF);
                command_packet[4] = (byte) ((addr >> 8) & 0xFF);
                command_packet[5] = (byte) (addr & 0xFF);

                // The UPLOAD_SIZE handler sees this flag and sends REQUEST_DATA_0 with the address
                // saved above.
                syncLastDataWhenReceivedDataSize = true;

                mZenrinoBleManager.sendSealCommand(command_packet);
                break;
            case GET_DATA_SIZE:
                command_packet[0] = AppOpCode.REQUEST_DATA_SIZE;
                Log.i(TAG, "Seal command get data size");

                // With a start address it uses LAST mode and the same layout as SYNC_BY_ADDR;
                // without one, ALL mode with bytes 2 to 9 left zero.
                if (args.length > 0) {
                    int start_address = (int) args[0];
                    command_packet[1] = RequestDataMode.REQUEST_DATA_LAST;
                    command_packet[2] = (byte) ((start_address >> 24) & 0xFF);
                    command_packet[3] = (byte) ((start_address >> 16) & 0xFF);
                    command_packet[4] = (byte) ((start_address >> 8) & 0xFF);
                    command_packet[5] = (byte) (start_address & 0xFF);
                } else {
                    command_packet[1] = RequestDataMode.REQUEST_DATA_ALL;
                }

                mZenrinoBleManager.sendSealCommand(command_packet);
                break;
            case GET_DEVICE_INFO:
                Log.i(TAG, "Seal command get device info");

                command_packet[0] = AppOpCode.GET_DEVICE_INFO;
                mZenrinoBleManager.sendSealCommand(command_packet);

                // The battery read goes out 800 ms after the device info request, on mHandler.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] cmd = new byte[10];
                        cmd[0] = AppOpCode.READ_BATTERY;
                        mZenrinoBleManager.sendSealCommand(cmd);
                    }
                }, 800);

                break;
            case SET_NAME:
                Log.i(TAG, "Seal command set name");

                String name = (String) args[0];
                // Name bytes fill bytes 1 to 8 and byte 9 stays 0; e.g. "SwimmerOne" is sent as
                // "SwimmerO", and a multi-byte character can be cut partway.
                int max_len = 8;

                command_packet[0] = Seal.AppOpCode.SET_DEVICE_NAME;

                System.arraycopy(name.getBytes(),
                        0,
                        command_packet,
                        1,
                        (name.getBytes().length > max_len ? max_len : name.getBytes().length));

                mZenrinoBleManager.sendSealCommand(command_packet);
                break;
            case GET_REAL_TIME:
                Log.i(TAG, "Seal command get real time");

                command_packet[0] = AppOpCode.GET_REAL_TIME;
                mZenrinoBleManager.sendSealCommand(command_packet);
                break;
            case CLEAR_FLASH:
                Log.i(TAG, "Seal command clear flash");

                command_packet[0] = AppOpCode.CLEAR_FLASH;
                mZenrinoBleManager.sendSealCommand(command_packet);
                break;
            case SET_CONFIG:
                Log.i(TAG, "Seal command set config");

                // Byte 1 setting being changed (1 data_capture, 2 rt_feedback, 4 sensor_location)
                // Byte 2 data_capture
                // Byte 3 rt_feedback
                // Byte 4 sensor_location

                command_packet[0] = Seal.AppOpCode.SET_CONFIG;
                // Arguments must be boxed Byte values; the setters above pass byte casts that
                // autobox to Byte, while an Integer would fail this cast.
                command_packet[1] = (Byte) args[0];
                command_packet[2] = (Byte) args[1];
                command_packet[3] = (Byte) args[2];
                command_packet[4] = (Byte) args[3];

                mZenrinoBleManager.sendSealCommand(command_packet);
                break;
            case FACTORY_RESET:
                Log.i(TAG, "Seal command factory reset");

                command_packet[0] = AppOpCode.RESET;
                mZenrinoBleManager.sendSealCommand(command_packet);
                break;
            case SET_REAL_TIME:
                Log.i(TAG, "Seal command set real time");

                if (mHandler != null) {
                    // Six packets, ids 0 to 5, go out at 0, 200, ..., 1000 ms; each reads the
                    // clock when it runs. Nothing is sent if setHandler was never called.
                    for (byte i = 0; i < 6; i++) {
                        final byte id = i;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendTime(id);
                            }
                        }, i * 200);
                    }
                }
                break;
            case REMOTE_START_STOP:
                Log.i(TAG, "Seal command remote start stop");
                boolean value = (boolean) args[0];

                command_packet[0] = AppOpCode.REMOTE_START_STOP;
                // Byte 1 is 1 for start and 0 for stop.
                command_packet[1] = (byte) (value ? 1 : 0);

                // The command is sent at once and then resent every 1 s, starting at 500 ms, up to
                // MAX_RETRY more times. REMOTE_START_STOP_ACK removes the runnable to stop the
                // resends. A new command first ends the resends of the one before it.
                sealHandler.removeCallbacks(remoteStartStopRetryRunnable);
                remoteStartStopRetries = MAX_RETRY;
                // The runnable captures command_packet and reposts itself every second while
                // retries remain.
                remoteStartStopRetryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (remoteStartStopRetries > 0) {
                            remoteStartStopRetries--;
                            sealHandler.postDelayed(this, 1000);
                            mZenrinoBleManager.sendSealCommand(command_packet);
                        } else {
                            // When the count runs out it is refilled and the runnable stops
                            // reposting.
                            remoteStartStopRetries = MAX_RETRY;
                        }
                    }
                };
                sealHandler.postDelayed(remoteStartStopRetryRunnable, 500);

                mZenrinoBleManager.sendSealCommand(command_packet);
                break;
            default:
                break;
        }
    }

    /**
     * Probes per round; ids 0 to 9 index the two arrays below.
     */
    private final int numSyncRealTimeSamples = 10;
    private boolean isSyncingRealTime = false;
    /**
     * Local send time of each probe, in ms.
     */
    private Long measuredTimestamps[] = new Long[numSyncRealTimeSamples];
    /**
     * Per-probe offset of device time minus local time, null until that probe's reply.
     */
    private Long[] offsets = new Long[numSyncRealTimeSamples];
    private Runnable measureTimeoutRunnable;
    private final int measureTimeoutInterval = 3_000;
    /**
     * Chained callbacks run when a round completes; a reset clears them, so a timed-out round
     * drops them.
     */
    private Runnable syncRealTimeCompletionRunnable;

    /**
     * Ends the round, cancels any pending probe timeout and drops the callbacks; syncRealTimeDone
     * is left as it is.
     */
    private void resetSyncRealTimeVars() {
        isSyncingRealTime = false;
        measuredTimestamps = new Long[numSyncRealTimeSamples];
        offsets = new Long[numSyncRealTimeSamples];
        if (measureTimeoutRunnable != null) {
            mHandler.removeCallbacks(measureTimeoutRunnable);
        }
        measureTimeoutRunnable = null;
        syncRealTimeCompletionRunnable = null;
    }

    /**
     * The send time is read just after the packet is handed to the manager, and each probe posts
     * its own 3 s timeout that the reply handler cancels.
     */
    private void sendMeasureTime(byte id) {
        byte[] packet = new byte[10];
        packet[0] = AppOpCode.MEAS_TIME;
        packet[1] = id;
        Log.d(TAG, "sendMeasureTime " + id);
        mZenrinoBleManager.sendSealCommand(packet);
        measuredTimestamps[id] = System.currentTimeMillis();
        measureTimeoutRunnable = () -> {
            Log.e(TAG, "measure time is timeout");
            resetSyncRealTimeVars();
        };
        mHandler.postDelayed(measureTimeoutRunnable, measureTimeoutInterval);
    }

    private void onReceiveRealTimeBack(byte[] data, long receivedTimestamp) {
        // Cancelling first keeps the round from being reset while this reply is handled; an id
        // outside 0 to 9, or one with no recorded send time, is then ignored.
        mHandler.removeCallbacks(measureTimeoutRunnable);
        byte id = data[1];
        if (id < 0 || id >= numSyncRealTimeSamples) return;
        if (measuredTimestamps[id] == null) return;
        long t0 = measuredTimestamps[id];
        if (id < numSyncRealTimeSamples) {
            int secs = DataHelper.longUnsignedAtOffset(data, 2);
            int dec = DataHelper.shortUnsignedAtOffset(data, 6);
            // Device time in ms from whole seconds plus hundredths, e.g. secs 5 and dec 37 give
            // 5370; dec is taken modulo 100, so 137 also adds 370.
            long t12 = (long) secs * 1000 + ((long) dec % 100) * 10;
            // Midpoint offset assuming equal delay each way: t0 1000, t12 1600, t3 1200 give (600
            // + 400) / 2 = 500, so the device runs 500 ms ahead.
            long offset = ((t12 - t0) + (t12 - receivedTimestamp)) / 2;
            offsets[id] = offset;
            String msg = "RealTimeBack";
            msg += " t0=" + t0;
            msg += ", t12=" + t12;
            msg += ", t3=" + receivedTimestamp;
            msg += ", delay=" + (receivedTimestamp - t0);
            msg += ", offset=" + offset;
            Log.d(TAG, msg);
        }
        // The last id closes the round; any other id sends the next probe, so probes go strictly
        // one at a time.
        if (id == numSyncRealTimeSamples - 1) {//finished all samples
            long totalOffset = 0;
            int cnt = 0;
            Long minOffset = null;
            Long maxOffset = null;
            for (Long offset : offsets) {
                if (offset != null) {
                    if (maxOffset != null) {
                        maxOffset = Math.max(offset, maxOffset);
                    } else {
                        maxOffset = offset;
                    }
                    if (minOffset != null) {
                        minOffset = Math.min(offset, minOffset);
                    } else {
                        minOffset = offset;
                    }

                    totalOffset += offset;
                    cnt += 1;
                }
            }
            long avgOffset;
            // With three or more offsets the highest and lowest are dropped before averaging, e.g.
            // 480, 500, 520, 900 gives (2400 - 900 - 480) / 2 = 510.
            if (cnt > 2) {
                avgOffset = totalOffset / cnt;
                if (maxOffset != null && minOffset != null) {
                    avgOffset = (totalOffset - maxOffset - minOffset) / (cnt - 2);
                }
                Log.d(TAG, "avgOffset " + avgOffset);
                sendRealTimeOffset(avgOffset);
                // The flag is set and the callbacks taken before the reset clears them, so they
                // still run, after the state is cleared.
                syncRealTimeDone = true;
                Runnable completion = syncRealTimeCompletionRunnable;
                resetSyncRealTimeVars();
                if (completion != null) {
                    completion.run();
                }
            } else {//not enough good samples
                // Too few offsets restart from probe 0; the stored offsets are not cleared first.
                sendMeasureTime((byte) 0);
            }
        } else {//send next sample
            sendMeasureTime((byte) (id + 1));
        }
    }

    /**
     * Packs the averaged offset, not an absolute time: 12345 ms gives secs 12 and dec 34. Division
     * truncates toward zero, so -12345 gives -12 and -34 in two's complement. Zone minutes come
     * from getRawOffset, which leaves out daylight saving, unlike getTimeZoneValue.
     */
    private void sendRealTimeOffset(long avgOffset) {
        int tzOffsetInMin = TimeZone.getDefault().getRawOffset() / 1000 / 60;
        int dec = (int) ((avgOffset / 10) % 100);
        int secs = (int) (avgOffset / 1000);
        // The seconds go big-endian in bytes 2 to 5, the hundredths in 6 to 7 and the zone minutes in
        // 8 to 9.
        byte[] packet = new byte[]{
                AppOpCode.SET_REAL_TIME,
                0,//rsv0
                (byte) ((secs >> 24) & 0xff),//set time 1
                (byte) ((secs >> 16) & 0xff),//set time 2
                (byte) ((secs >> 8) & 0xff),//set time 3
                (byte) (secs & 0xff),//set time 4
                (byte) ((dec >> 8) & 0xff),//set time 5
                (byte) (dec & 0xff),//set time 6
                (byte) ((tzOffsetInMin >> 8) & 0xff),//set time zone offset upper byte
                (byte) (tzOffsetInMin & 0xff)//set time zone offset lower byte
        };
        mZenrinoBleManager.sendSealCommand(packet);
    }

    /**
     * Absolute-time packet used by SET_REAL_TIME: id in byte 1, the first six bytes of
     * getTimeValue in 2 to 7 and the zone in 8 to 9.
     */
    private void sendTime(byte id) {
        byte[] cmd = new byte[10];
        cmd[0] = AppOpCode.SET_REAL_TIME;
        cmd[1] = id;
        System.arraycopy(getTimeValue(), 0, cmd, 2, 6);
        System.arraycopy(getTimeZoneValue(), 0, cmd, 8, 2);
        mZenrinoBleManager.sendSealCommand(cmd);
        Log.d(TAG, "sendTime");
        print_data(cmd);
    }

    /**
     * Time in hundredths of a second since the epoch, low 48 bits big-endian in value[0] to
     * value[5]; value[6] and value[7] stay 0 and sendTime copies only the first six.
     */
    public byte[] getTimeValue() {
        long time = System.currentTimeMillis() / 10;
        byte[] value = new byte[8];
        value[0] = (byte) ((time & 0xff0000000000L) >> 40);
        value[1] = (byte) ((time & 0xff00000000L) >> 32);
        value[2] = (byte) ((time & 0xff000000L) >> 24);
        value[3] = (byte) ((time & 0xff0000L) >> 16);
        value[4] = (byte) ((time & 0xff00L) >> 8);
        value[5] = (byte) (time & 0xffL);
        return value;
    }

    /**
     * Current offset in minutes including daylight saving, as a big-endian 16-bit two's-complement
     * value, e.g. +330 gives 0x01 0x4A and -300 gives 0xFE 0xD4.
     */
    public byte[] getTimeZoneValue() {
        byte[] value = new byte[2];
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        int time_zone_offset_in_min = tz.getOffset(new Date().getTime()) / 60000;
        Log.e(TAG, "tz.getDSTSavings()" + String.valueOf(tz.getDSTSavings()));
        Log.e(TAG, "time_zone_offset_in_min" + String.valueOf(time_zone_offset_in_min));


        value[0] = (byte) ((time_zone_offset_in_min & 0xff00) >> 8); //set time zone offset upper byte
        value[1] = (byte) (time_zone_offset_in_min & 0xff); //set time zone offset lower byte
        Log.e(TAG, "timezone byte " + value[0] + "," + value[1]);
        return value;
    }

    /**
     * Resend budget for start/stop; remoteStartStopRetries counts it down and each new command
     * refills it.
     */
    private final int MAX_RETRY = 5;
    private int remoteStartStopRetries = MAX_RETRY;

    private Runnable remoteStartStopRetryRunnable;

    private boolean readRssi = false;

    /**
     * The flag stops a second call from starting a second loop. The first read comes one period
     * after the call, and each tick reads before checking the flag, so one more read can follow
     * stopReadRssi.
     */
    public void startReadRssi(Handler h, int periodMillis) {
        if (!readRssi) {
            readRssi = true;
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mZenrinoBleManager.startReadRssi();
                    if (readRssi) {
                        h.postDelayed(this, periodMillis);
                    }
                }
            }, periodMillis);
        }
    }

    public void stopReadRssi() {
        readRssi = false;
    }

    /**
     * Battery updates from the manager are ignored; batteryLevel comes from BATTERY_INFO packets
     * instead.
     */
    @Override
    public void OnBatteryLevelUpdate(String deviceAddr, int battery) {
    }

    @Override
    public void OnBleEvent(String action, String macAddress, Object... args) {
        // The concatenation equals "zenrino.ble.SEAL_DISCONNECTED".
        if (action.equals("zenrino" +
                "" +
                "" +
                "" +
                ".ble.SEAL_DISCONNECTED")) {
            // A link loss on a connected device becomes DISCONNECTED; after an explicit
            // disconnect() the status is already NO_DEVICE and stays so.
            if (getStatus() == Status.CONNECTED) {
                setStatus(Status.DISCONNECTED);
            }
            if (sealListener != null) {
                sealListener.sealDidDisconnect(this);
            }
            // Only the NO_DEVICE state set by disconnect() leads here, removing the instance from
            // the static set after the listener is told.
            if (getStatus() == Status.NO_DEVICE) {
                destroy();
            }
        } else if (action.equals("zenrino.ble.SEAL_CONNECTED")) {
            setStatus(Status.CONNECTED);
            if (sealListener != null) {
                sealListener.sealDidConnect(this);
            }
        } else if (action.equals("zenrino.bl.ACTION_RSSI_CHANGE")) {
            if (sealListener != null) {
                // args[0] must be an Integer holding the RSSI.
                sealListener.sealRssiDidChange(this, (Integer) args[0]);
            }
        }
    }


    private Runnable syncDataTimeoutRunnable;
    /**
     * True while incoming packets are raw dump bytes; OnDataReceived then skips op-code parsing.
     */
    private boolean dataReceiving = false;
    private int numberOfBytesReceived = 0;

    /**
     * Each call posts a new 3 s runnable and keeps only the newest in syncDataTimeoutRunnable; on
     * expiry receiving stops and both listeners are told.
     */
    private void startSyncDataTimeout() {
        syncDataTimeoutRunnable = () -> {
            dataReceiving = false;
            if (sealListener != null) {
                sealListener.sealSyncDataTimeout(Seal.this);
            }
            if (syncDataServiceListener != null) {
                syncDataServiceListener.sealSyncDataTimeout(Seal.this);
            }
        };
        mHandler.postDelayed(syncDataTimeoutRunnable, syncDataTimeoutInterval);
    }

    private void stopSyncDataTimeout() {
        mHandler.removeCallbacks(syncDataTimeoutRunnable);
    }

    /**
     * File and stream for the current dump, replaced at each data request.
     */
    private File raw_file;
    private FileOutputStream raw_fos;

    @Override
    public void OnDataReceived(String macAddress, byte[] data, long timeStamp) {
        print_data(data);
        // In dump mode the first byte is not read as an op code, so every packet, whatever it
        // starts with, counts as data.
        if (dataReceiving) {
            stopSyncDataTimeout();
            // Restarting the timer per packet makes the timeout measure gaps between packets, not
            // the total time.
            startSyncDataTimeout();
            // Writes are posted to the single seal thread, keeping them in arrival order and off
            // the caller's thread.
            sealHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "append file size = " + data.length);
                    // A failed write discards the file, so no incomplete dump is saved.
                    if (!FileHelper.fileWriteRaw(data, raw_fos)) {
                        FileHelper.fileWriteCancel(raw_file, raw_fos);
                    }
                }
            });
            numberOfBytesReceived += data.length;
            // Any count at or past the size ends the dump, e.g. dataSize 1000 with 20-byte packets
            // ends on the 50th packet.
            if (numberOfBytesReceived >= mDeviceInfo.dataSize) {
                stopSyncDataTimeout();

                long now = System.currentTimeMillis();
                int unix_time_in_sec = (int) (now / 1000L);
                // Local copies let the posted close use this dump's file and stream even if a new
                // request replaces the fields first.
                File rawFile = raw_file;
                FileOutputStream rawFos = raw_fos;
                byte sensor_location = (byte) Math.max(getSensorLocation(), 0);

                // The file is closed on the seal handler thread too, after the writes posted
                // before it, this packet's included.
                sealHandler.post(() -> {
                    File file = FileHelper.fileWriteEnd(mContext, unix_time_in_sec, now, rawFile, rawFos);
                    // null when the dump was discarded or could not be saved: nothing to upload.
                    if (file == null) {
                        return;
                    }

                    Log.d(TAG, "file path = " + file.getPath());

                    uploader.onWorkoutUpdate(this, file, unix_time_in_sec, now, sensor_location);
                });

                // Auto-start is skipped whenever a sync service listener is set.
                if (syncDataServiceListener == null && remoteStartWhenSyncDataEnd) {
                    remoteStartWhenSyncDataEnd = false;
                    remoteStart();
                }
            }
            // Progress is reported for every packet, the final one included, after the completion
            // work is queued.
            if (sealListener != null) {
                Log.d(TAG, "numberOfBytesReceived=" + numberOfBytesReceived + " mDeviceInfo.dataSize=" + mDeviceInfo.dataSize);
                sealListener.sealSyncDataProgress(this, numberOfBytesReceived, mDeviceInfo.dataSize);
            }
            if (syncDataServiceListener != null) {
                syncDataServiceListener.sealSyncDataProgress(this, numberOfBytesReceived, mDeviceInfo.dataSize);
            }
        } else {
            byte op_code = data[0];
            switch (op_code) {
                case SealOpCode.PAYLOAD_COMPRESSED:
                    break;
                case SealOpCode.UPLOAD_SIZE:
                    // The device's byte count for the requested range; a non-zero size opens a new
                    // raw file and sends REQUEST_DATA_0 only if a sync flag is armed.
                    mDeviceInfo.dataSize = DataHelper.longUnsignedAtOffset(data, 1);
                    byte[] packet = new byte[10];
                    if (mDeviceInfo.dataSize > 0) {
                        if (syncLastDataWhenReceivedDataSize) {
                            syncLastDataWhenReceivedDataSize = false;
                            packet[0] = AppOpCode.REQUEST_DATA_0;
                            packet[1] = RequestDataMode.REQUEST_DATA_LAST;
                            // Uses the address saved when the size request was sent, so the data
                            // request matches it.
                            int addr = syncLastDataAddress;
                            packet[2] = (byte) ((addr >> 24) & 0xFF);
                            packet[3] = (byte) ((addr >> 16) & 0xFF);
                            packet[4] = (byte) ((addr >> 8) & 0xFF);
                            packet[5] = (byte) (addr & 0xFF);

                            // The counter is reset and dump mode entered before the request goes
                            // out, so the first reply packet is already counted.
                            dataReceiving = true;
                            numberOfBytesReceived = 0;

                            raw_file = FileHelper.fileWriteStart(mContext, "raw_data");
                            try {
                                raw_fos = new FileOutputStream(raw_file);
                            } catch (FileNotFoundException e) {
                            }

                            // An address sync arms the idle timeout before sending; the all-data
                            // branch below leaves the first data packet to arm it.
                            startSyncDataTimeout();
                            mZenrinoBleManager.sendSealCommand(packet);
                            pendingSync = false;
                        } else if (syncAllDataWhenReceivedDataSize) {
                            syncAllDataWhenReceivedDataSize = false;
                            packet[0] = AppOpCode.REQUEST_DATA_0;
                            packet[1] = RequestDataMode.REQUEST_DATA_ALL;

                            dataReceiving = true;
                            numberOfBytesReceived = 0;

                            raw_file = FileHelper.fileWriteStart(mContext, "raw_data");
                            try {
                                raw_fos = new FileOutputStream(raw_file);
                            } catch (FileNotFoundException e) {
                            }

                            mZenrinoBleManager.sendSealCommand(packet);
                            pendingSync = false;
                        }
                    } else {
                        // An empty device reports progress 0 of 0; with pendingSync, dataReceiving
                        // is set here, but the check at the end of this call clears it again since
                        // 0 >= 0.
                        syncAllDataWhenReceivedDataSize = false;
                        numberOfBytesReceived = 0;
                        if (pendingSync) {
                            dataReceiving = true;
                            pendingSync = false;
                        }
                        if (sealListener != null) {
                            sealListener.sealSyncDataProgress(this, 0, 0);
                        }
                        if (syncDataServiceListener != null) {
                            syncDataServiceListener.sealSyncDataProgress(this, 0, 0);
                        }
                    }
                    break;
                case SealOpCode.PAYLOAD_PROC:
                    break;
                case SealOpCode.PAYLOAD_RAW:
                    break;
                case SealOpCode.BATTERY_INFO:
                    Log.d(TAG_BLE, "BATTERY_INFO");
                    // data[1] is a signed byte passed to voltToPercent and rounded, e.g. 35 gives
                    // about 21.7, stored as 22.
                    mDeviceInfo.batteryLevel = (int) Math.round(voltToPercent(data[1]));

                    break;
                case SealOpCode.PAYLOAD_LENGTH:
                    break;
                case SealOpCode.UPLOAD_PROGRESS:
                    int n_uploaded = DataHelper.longUnsignedAtOffset(data, 1);
                    int n_total = DataHelper.longUnsignedAtOffset(data, 5);
                    // Logging only; a total of 0 prints NaN or Infinity rather than throwing,
                    // since the division is in double.
                    Log.i(TAG_BLE, String.format("Upload progress: %d/%d (%.1f)", n_uploaded, n_total, n_uploaded / (double) n_total));
                    break;
                case SealOpCode.ACK:
                    // Byte 1 names the command being acknowledged.
                    byte repeat_op_code = data[1];
                    switch (repeat_op_code) {
                        case Seal.SealOpCode.CONFIG:
                            break;
                        case AppOpCode.CLEAR_FLASH:
                            // An ack with no clear pending is ignored; otherwise the timeout is
                            // cancelled, the retry count refilled and the listener told true once.
                            if (clearFlashAckListener != null) {
                                if (clearFlashTimeoutRunnable != null) {
                                    mHandler.removeCallbacks(clearFlashTimeoutRunnable);
                                    clearFlashTimeoutRunnable = null;
                                }
                                clearFlashRetryCount = clearFlashMaxRetry;
                                clearFlashAckListener.onClearFlashAck(true);
                                clearFlashAckListener = null;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case SealOpCode.REAL_TIME:
                    // Only logged: seal_millis is built as in onReceiveRealTimeBack, from the
                    // seconds at byte 5 and the hundredths at byte 3.
                    int sys_cnt = DataHelper.shortUnsignedAtOffset(data, 3);
                    long seal_time = DataHelper.longUnsignedAtOffset(data, 5);
                    long system_time = System.currentTimeMillis();
                    Log.d(TAG, "seal time = " + seal_time + " sys_cnt = " + sys_cnt);
                    long seal_millis = seal_time * 1000L + sys_cnt % 100 * 10;
                    Log.d(TAG, "seal time = " + seal_millis);
                    Log.d(TAG, "system time = " + system_time);
                    Log.d(TAG, "seal date = " + new Date(seal_millis).toString());
                    Log.d(TAG, "system date = " + new Date(system_time).toString());
                    break;
                case SealOpCode.REMOTE_START_STOP_ACK:
                    sealHandler.removeCallbacks(remoteStartStopRetryRunnable);
                    // A non-zero byte 1 means swimming; the resends stop whatever its value.
                    mDeviceInfo.isSwimming = data[1] != 0;
                    break;
                case SealOpCode.DEVICE_INFO:
                    Log.d(TAG_BLE, "DEVICE_INFO");
                    byte page = data[1];
                    switch (page) {
                        // Page 1 layout: byte 2 location, byte 3 capture in the low nibble and
                        // swimming in bit 4, bytes 4 to 11 name, flash address from 12, firmware
                        // 16 to 18, feedback 19.
                        case 0x01:
                            mDeviceInfo.sensorLocation = data[2];
                            mDeviceInfo.dataCapture = data[3] & 0x0F;
                            mDeviceInfo.isSwimming = (data[3] & 0x10) != 0;
                            System.arraycopy(data, 4, mDeviceInfo.deviceName, 0, 8);
                            Log.d(TAG, "Device Name Array:");
                            print_data(mDeviceInfo.deviceName);
                            try {
                                // Trimming strips the zero padding of names shorter than 8 bytes,
                                // since String.trim removes chars up to U+0020, NUL included.
                                mDeviceInfo.deviceNameString = new String(mDeviceInfo.deviceName, "UTF-8").trim();
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                                mDeviceInfo.deviceNameString = new String(mDeviceInfo.deviceName).trim();
                            }
                            mDeviceInfo.flashAddress = DataHelper.longUnsignedAtOffset(data, 12);
                            System.arraycopy(data, 16, mDeviceInfo.firmwareVersion, 0, 3);
                            // Bytes are signed, so {1, 2, 3} gives 65536 + 512 + 3 = 66051, while
                            // a part above 127 counts as negative.
                            mDeviceInfo.firmwareValue = (data[16] * 256 * 256) + (data[17] * 256) + data[18];
                            mDeviceInfo.realTimeFeedback = data[19];
                            if (syncDataServiceListener != null && shouldReportDeviceFlashAddressUpdate) {
                                shouldReportDeviceFlashAddressUpdate = false;
                                syncDataServiceListener.onDeviceFlashAddressUpdated(this);
                            }
                            break;
                        case 0x02:
                            // Page 2: accelerometer offsets at bytes 2, 4, 6, gyro at 8, 10, 12
                            // and force at 14; other page numbers are ignored.
                            for (int i = 0; i < 3; i++) {
                                mDeviceInfo.accOffset[i] = DataHelper.shortSignedAtOffset(data, 2 + (2 * i));
                                mDeviceInfo.gyroOffset[i] = DataHelper.shortSignedAtOffset(data, 8 + (2 * i));
                            }
                            mDeviceInfo.forceOffset = DataHelper.shortSignedAtOffset(data, 14);
                            break;
                    }
                    break;
                case SealOpCode.CONFIG:
                    Log.d(TAG_BLE, "CONFIG");
                    // The whole byte is stored here, unlike the low-nibble mask used for page 1.
                    mDeviceInfo.dataCapture = data[2];
                    System.arraycopy(data, 1, mDeviceInfo.deviceConfig, 0, 5);
                    break;
                case SealOpCode.RESA:
                    break;
                case SealOpCode.CAL_VALUE:
                    break;
                case SealOpCode.REAL_TIME_BACK:
                    onReceiveRealTimeBack(data, timeStamp);
                    break;
                case SealOpCode.STROKE_DATA:
                    break;
                case SealOpCode.SWIM_START:
                    break;
                case SealOpCode.SWIM_STOP:
                    break;
                default:
                    break;
            }
        }
        // Listeners see every packet, raw dump bytes included.
        if (sealListener != null) {
            sealListener.sealDidReceiveData(this, data);
        }

        // Dump mode ends here, after the listeners ran, once the count reaches the size.
        if (dataReceiving && numberOfBytesReceived >= mDeviceInfo.dataSize) {
            dataReceiving = false;
        }

    }

    /**
     * Scales the raw reading to a voltage figure, then maps it with one of two lines split at 657;
     * only the top is capped at 100, so low readings can give negative percents. E.g. 40 gives
     * about 751 and is capped to 100.
     */
    private double voltToPercent(double read) {
        double volt = read * 0.22875 / 0.012184;

        double percent;
        if (volt >= 657.0) {
            percent = 100 - (748.0 - volt) * 0.9438 + 7.5;
            percent = Math.min(100, percent);//for limit at 100
        } else {
            percent = 100 - (681.0 - volt) * 0.153 + -92.5;
            percent = Math.min(100, percent);//for limit at 100
        }

        return percent;
    }

    /**
     * Hex dump to the log, e.g. {0x0B, -1} logs "0B FF ".
     */
    public void print_data(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            builder.append(String.format("%02X ", data[i]));
        }
        Log.d(TAG_BLE, builder.toString());

    }

    private int syncLastDataAddress = 0;

    /**
     * The flash address the latest data request started from.
     */
    public int getSyncLastDataAddress() {
        return syncLastDataAddress;
    }

    public boolean isDataReceiving() {
        return dataReceiving;
    }

    /**
     * Same value as getDataSize.
     */
    public int getNumberOfBytesToBeReceived() {
        return mDeviceInfo.dataSize;
    }

    public int getNumberOfBytesReceived() {
        return numberOfBytesReceived;
    }

    /**
     * Only removes this instance from the static set, so the static helpers and
     * getInstanceByDevice stop seeing it.
     */
    public void destroy() {
        _instances.remove(this);
    }
}
