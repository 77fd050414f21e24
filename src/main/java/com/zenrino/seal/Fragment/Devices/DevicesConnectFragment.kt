/*
 * Scan results collect in foundDevices, and refreshList merges them with the live Seal instances
 * and the stored addresses into rows, which both the adapter and the click handler index. A tap
 * either builds and connects a new Seal or opens the device info of a connected one. The scan runs
 * from onStart, once location is granted, until onStop; onResume registers this screen as every
 * Seal's listener. Seal callbacks post list refreshes to the UI thread and pass the event on to
 * the device info screen only while it is visible.
 */
package com.zenrino.seal.Fragment.Devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrino.platysensmarlin.BLE.ZenrinoBleManager
import com.zenrino.seal.Helper.SealWorkoutUploader
import com.zenrino.seal.Helper.SystemHelper
import com.zenrino.seal.R
import com.zenrino.seal.Seal.Seal
import com.zenrino.seal.Seal.SealListener
import com.zenrino.seal.Settings.DeviceSetting
import unnamed.onItemClick

/**
 * The devices screen. It scans for Seals while shown, lists them with the connected and the
 * remembered ones, connects the one tapped and opens the device info of a connected one. It
 * listens to every Seal while shown and passes their events on to the device info it opened.
 */
class DevicesConnectFragment : Fragment(), SealListener {

    /**
     * Main-thread handler given to every Seal this screen connects.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var deviceInfoFragment: DeviceInfoFragment? = null
    /**
     * Non-null only while a scan runs, so startScan and stopScan can be called more than once.
     */
    private var scanner: BluetoothLeScanner? = null

    /** What the scan found, by device address. */
    private val foundDevices = LinkedHashMap<String, ScanResult>()
    /**
     * Replaced as a whole by refreshList, never changed in place; a click's position indexes the
     * latest list.
     */
    private var rows: List<DeviceRow> = emptyList()
    private var adapter: DeviceListAdapter? = null

    /**
     * stopScan must get this same object. A repeat result for an address replaces the stored
     * record but keeps the address's first place in the map.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            foundDevices[result.device.address] = result
            refreshList()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_devices_connect, container, false)
        val list = view.findViewById<RecyclerView>(R.id.device_list)!!
        list.layoutManager = LinearLayoutManager(context)
        list.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        adapter = DeviceListAdapter()
        list.adapter = adapter
        list.onItemClick { _, position, _ -> onDeviceClick(rows[position]) }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Scanning for BLE devices needs location: it starts once the permission is granted.
        SystemHelper.checkLocationEnabled(requireContext())
        SystemHelper.checkLocation(requireActivity()) {
            startScan()
            null
        }
    }

    override fun onResume() {
        super.onResume()
        // Seals that exist now get this listener; ones made later in connect get it there.
        Seal.setSealListenerForAll(this)
        // Back from device info: events are no longer passed on.
        deviceInfoFragment = null
        refreshList()
    }

    override fun onStop() {
        stopScan()
        super.onStop()
    }

    private fun bluetoothAdapter(): BluetoothAdapter? =
        (context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private fun startScan() {
        if (scanner != null) return
        // Without an adapter or scanner, nothing starts and scanner stays null, so the next
        // onStart tries again.
        val scanner = bluetoothAdapter()?.bluetoothLeScanner ?: return
        // Only devices that advertise the Seal's service are reported.
        val sealFilter = ScanFilter.Builder().setServiceUuid(ParcelUuid(ZenrinoBleManager.GYROSCOPE_SERVICE)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(sealFilter), settings, scanCallback)
        this.scanner = scanner
    }

    private fun stopScan() {
        scanner?.stopScan(scanCallback)
        scanner = null
    }

    /** Connected Seals first, then the remembered addresses, then what the scan found. */
    private fun refreshList() {
        // Nothing to do while detached.
        val context = context ?: return
        // getOrPut leaves a row already placed as it is, so an address appears once, with its Seal
        // if it has one. For example, connected A, stored [A, B] and found [B, C] give rows A
        // (with its Seal), B, C.
        val byAddress = LinkedHashMap<String, DeviceRow>()
        for (seal in Seal.getInstances()) {
            // A Seal without an address gets no row.
            seal.macAddress?.let { byAddress[it] = DeviceRow(it, seal) }
        }
        for (address in DeviceSetting(context).cacheSealAddresses) {
            byAddress.getOrPut(address) { DeviceRow(address, null) }
        }
        for (address in foundDevices.keys) {
            byAddress.getOrPut(address) { DeviceRow(address, null) }
        }
        rows = byAddress.values.toList()
        adapter?.notifyDataSetChanged()
    }

    private fun onDeviceClick(row: DeviceRow) {
        val seal = row.seal
        if (seal == null) {
            connect(row.address)
        } else if (seal.status == Seal.Status.CONNECTED) {
            openDeviceInfo(seal)
        }
    }

    private fun connect(address: String) {
        val context = requireContext().applicationContext
        // A stored address that this scan has not seen is looked up through the adapter; without
        // an adapter the tap is ignored.
        val device = foundDevices[address]?.device ?: bluetoothAdapter()?.getRemoteDevice(address) ?: return
        val deviceSetting = DeviceSetting(context)

        // Handler, uploader and listener are all set before connect is called.
        val seal = Seal.newInstance()
        seal.registerBleManager(context)
        seal.setHandler(handler)
        seal.setWorkoutUploader(SealWorkoutUploader(context))
        seal.setSealListener(this)
        // Until the Seal reports its flash address, it is taken to be where the last sync ended.
        seal.connect(device, deviceSetting.getCacheSealSyncAddress(address))

        // Storing the address keeps the device listed after the scan stops.
        deviceSetting.insertCacheSealAddress(address)
        refreshList()
    }

    private fun openDeviceInfo(seal: Seal) {
        val fragment = DeviceInfoFragment.newInstance(seal, this)
        deviceInfoFragment = fragment
        parentFragmentManager.beginTransaction()
            .replace(R.id.content_frame, fragment, DeviceInfoFragment::class.java.simpleName)
            .addToBackStack(DeviceInfoFragment::class.java.simpleName)
            .commit()
    }

    /** Called by device info once it has disconnected the Seal, which is then forgotten. */
    fun didRemoveDeviceFromDeviceInfoFragment(seal: Seal) {
        // A Seal with no address is not forgotten; the list is only refreshed. Dropping the scan
        // result hides the row until the scan reports the device again.
        seal.macAddress?.let { address ->
            context?.let { DeviceSetting(it).removeCacheSealAddress(address) }
            foundDevices.remove(address)
        }
        refreshList()
    }

    /** Device info listens to its Seal only through this screen, while it is shown. */
    private fun shownDeviceInfo(): SealListener? =
        deviceInfoFragment?.takeIf { it.isVisible }?.sealListener

    override fun sealDidConnect(seal: Seal) {
        // A newly connected Seal gets its clock set, then tells its name and settings.
        seal.syncRealTimeMillis { seal.requestDeviceInfo() }
        // refreshList changes the adapter, so it runs on the UI thread.
        activity?.runOnUiThread { refreshList() }
        shownDeviceInfo()?.sealDidConnect(seal)
    }

    override fun sealDidDisconnect(seal: Seal) {
        activity?.runOnUiThread { refreshList() }
        shownDeviceInfo()?.sealDidDisconnect(seal)
    }

    override fun sealDidReceiveData(seal: Seal, data: ByteArray) {
        // Only a device info packet outside a data sync can change what a row shows, so only it
        // refreshes the list.
        if (!seal.isDataReceiving && data[0] == Seal.SealOpCode.DEVICE_INFO) {
            activity?.runOnUiThread { refreshList() }
        }
        shownDeviceInfo()?.sealDidReceiveData(seal, data)
    }

    override fun sealSyncDataProgress(seal: Seal, current: Int, total: Int) {
        shownDeviceInfo()?.sealSyncDataProgress(seal, current, total)
    }

    override fun sealSyncDataTimeout(seal: Seal) {
        shownDeviceInfo()?.sealSyncDataTimeout(seal)
    }

    /**
     * A null seal means the address is only stored or found, with no Seal object.
     */
    private class DeviceRow(val address: String, val seal: Seal?)

    private class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(R.id.textName)!!
        val address: TextView = view.findViewById<TextView>(R.id.textAddress)!!
        val state: TextView = view.findViewById<TextView>(R.id.textState)!!
    }

    private inner class DeviceListAdapter : RecyclerView.Adapter<DeviceViewHolder>() {
        /**
         * The adapter reads the outer rows and foundDevices, so it is an inner class.
         */
        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            DeviceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.device_connect_item, parent, false))

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val row = rows[position]
            // The name the Seal reports, else the one it advertises.
            holder.name.text = row.seal?.deviceName?.takeIf { it.isNotEmpty() }
                ?: foundDevices[row.address]?.scanRecord?.deviceName
                ?: getString(R.string.Seal)
            holder.address.text = row.address
            // NO_DEVICE reads as connecting; a row without a Seal, or with any other status, reads
            // as not connected.
            holder.state.setText(when (row.seal?.status) {
                Seal.Status.CONNECTED -> R.string.device_state_connected
                Seal.Status.NO_DEVICE -> R.string.device_state_connecting
                else -> R.string.device_state_not_connected
            })
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = DevicesConnectFragment()
    }
}
