/*
 * Shows one Seal's details as a fixed list of rows and lets the user act on some rows: rename it,
 * change its position, pick data capture options, sync or clear its memory, or factory reset it.
 * deviceInfoList holds one entry per DeviceInfoField, indexed by ordinal. updateDeviceInfoList
 * fills it from the seal's cached fields, and the adapter draws the same array. touchDevice asks
 * the seal for fresh info, and sealListener redraws the list when DEVICE_INFO or BATTERY_INFO
 * packets arrive. Sync and clear-flash actions report through a progress dialog, and the last
 * synced flash address is cached per MAC address in DeviceSetting.
 */
package com.zenrino.seal.Fragment.Devices

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amazonaws.mobilehelper.util.ViewHelper
import com.google.android.material.transition.Hold
import com.zenrino.seal.CustomTypes.CustomProgressDialog
import com.zenrino.seal.Helper.DataHelper
import com.zenrino.seal.Helper.FileHelper
import com.zenrino.seal.Helper.SystemHelper
import com.zenrino.seal.Helper.alert
import com.zenrino.seal.Helper.confirm
import com.zenrino.seal.R
import com.zenrino.seal.Seal.Seal
import com.zenrino.seal.Seal.SealListener
import com.zenrino.seal.Settings.DeviceSetting
import java.util.Locale

/**
 * Shows the info of a Seal and lets the user change its settings.
 */
class DeviceInfoFragment : Fragment() {

    /**
     * Set only by the newInstance overload that takes it. When set, the disconnect button tells it
     * that the seal was removed.
     */
    private var devicesConnectFragment: DevicesConnectFragment? = null
    private var deviceInfoListView: ListView? = null
    /**
     * One entry per DeviceInfoField, so a row's position equals the field's ordinal. Entries start
     * blank and not clickable until updateDeviceInfoList fills them. The array object itself is
     * never replaced, which lets the adapter keep using it.
     */
    internal var deviceInfoList = Array(DeviceInfoField.values().size) { DeviceInfoEntry("", "", false) }

    /**
     * Kept so the packet handlers can stop the refresh spinner once DEVICE_INFO or BATTERY_INFO
     * data comes back.
     */
    internal var deviceInfoListSwipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Built over the same deviceInfoList array, so writing an entry and then calling
     * notifyDataSetChanged is enough to redraw the rows.
     */
    internal var deviceInfoListAdapter: DeviceInfoListAdapter? = null
    /**
     * Assigned directly by newInstance rather than through the arguments Bundle. When it is null,
     * the click handlers return early and updateDeviceInfoList leaves the rows as they are.
     */
    internal var inspectingSeal: Seal? = null


    /**
     * Holds the dialog most recently created by showProgressDialog. The sync progress and timeout
     * callbacks update or dismiss it through this field.
     */
    internal var progressDialog: AlertDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With Hold as the exit transition, this fragment stays visible while the next fragment's
        // enter transition plays over it.
        exitTransition = Hold()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var view: View? = inflater.inflate(R.layout.fragment_device_info, container, false)

        view?.let {
            // The transition name comes only from the newInstance overload that takes transName.
            // The other overload sets no arguments, so the name is null there.
            ViewCompat.setTransitionName(it, arguments?.getString(ARG_TRANS_NAME))
        }


        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping the seal image asks the device for its real time. Nothing happens when no seal
        // is set.
        requireView().findViewById<ImageView>(R.id.imgSeal).apply{
            setOnClickListener {
                inspectingSeal?.getRealTime()
            }
        }

        deviceInfoListView =  view.findViewById(R.id.info_list)


        // The adapter is given the fragment's layoutInflater, and its getView inflates each row
        // with it.
        deviceInfoListAdapter = DeviceInfoListAdapter(layoutInflater, deviceInfoList)

        deviceInfoListView?.adapter = deviceInfoListAdapter

        deviceInfoListView?.onItemClickListener = object : AdapterView.OnItemClickListener {

            override fun onItemClick(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {

                //first check for click enable
                val info = deviceInfoList[pos]

                // Rows built with isEnableClick false, such as MAC address and battery level,
                // ignore taps.
                if(info.isEnableClick == false){
                    return
                }


                // Runs on the main looper, so the delayed info requests below are posted to the UI
                // thread.
                var timerHandler: Handler = Handler(Looper.getMainLooper())

                val fragmentManager = parentFragmentManager

                // Every action needs a seal, a context and an activity. A detached fragment or a
                // missing seal ends the click silently.
                val seal = inspectingSeal ?: return
                val context: Context = this@DeviceInfoFragment.context ?: return
                val activity = this@DeviceInfoFragment.activity ?: return


                val deviceSetting = DeviceSetting(context)

                // The row position is mapped straight to the enum, so the list order must match
                // DeviceInfoField's declaration order. Rows with no branch below, such as
                // FW_VERSION, do nothing when tapped.
                val infoField = DeviceInfoField.values()[pos]

                when(infoField){
                    DeviceInfoField.DEVICE_NAME ->{

                        val linearLayout = LinearLayout(context)

                        //create new editText
                        val editText = EditText(context)

                        val params = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT)
                        val padding = context.resources.getDimensionPixelSize(R.dimen.margin_15dp)
                        params.setMargins(padding, 0, padding, 0)
                        editText.layoutParams = params

                        Log.d(TAG, "name=${seal.deviceName} , length=${seal.deviceName.length}")
                        editText.setText(seal.deviceName)
                        editText.setHint(R.string.Seal)
                        linearLayout.addView(editText)

                        //prompt dialog
                        AlertDialog.Builder(context)
                            .setView(linearLayout)
                            .setTitle(R.string.change_name_dialog_title)
                            .setMessage(R.string.change_name_dialog_message)
                            .setPositiveButton(R.string.OK) { _, _ ->
                                //fall back to the default name if editText has no input
                                var sealName = editText.text.toString()
                                if (TextUtils.isEmpty(sealName)) {
                                    sealName = getString(R.string.Seal)
                                }
                                // The limit is on encoded bytes, not characters. Kotlin's
                                // toByteArray uses UTF-8, so "Seal" is 4 bytes and passes,
                                // "ABCDEFGHI" is 9 bytes and is refused, and five "é" characters
                                // take 10 bytes and are refused.
                                val nameByteLength = sealName.toByteArray().size
                                if(nameByteLength > 8)
                                {
                                    //show alert dialog
                                    ViewHelper.showDialog(
                                        activity,
                                        getString(R.string.change_name_dialog_title),
                                        getString(R.string.device_name_length_warning)
                                    )
                                }
                                else{
                                    //set sealName if not same as original
                                    if (sealName != seal.deviceName) {
                                        // Only a name that differs from the current one is sent,
                                        // so confirming without changes sends nothing.
                                        seal.setName(sealName)
                                        // Re-requests the device info 800 ms later, so the
                                        // DEVICE_INFO packet handled in sealListener refreshes the
                                        // row with the new value.
                                        timerHandler.postDelayed(Runnable {
                                            seal.requestDeviceInfo()
                                        }, 800)
                                    }
                                }

                            }
                            .setNegativeButton(R.string.Cancel) { _, _ -> }
                            .create()
                            .show()

                    }
                    DeviceInfoField.DEVICE_POS ->{



                        // Adds the position screen on top of this one inside content_frame,
                        // without replacing it, and puts it on the back stack so Back returns
                        // here.
                        fragmentManager.beginTransaction()
                            .add(
                                R.id.content_frame,
                                SensorPositionFragment.newInstance(seal),
                                SensorPositionFragment::class.java.name
                            )
                            .addToBackStack(SensorPositionFragment::class.java.name)
                            .commit()

                        // Runs the queued transaction right away instead of on the next main-loop
                        // pass.
                        fragmentManager.executePendingTransactions()
                    }
                    DeviceInfoField.DATA_CAPTURE ->{

                        // Turns the seal's capture value into boolean flags that pre-check the
                        // dialog items. The multi-choice listener edits this same array in place,
                        // and OK sends it unchanged to setDataCapture.
                        val checkedItem = DataHelper.byteToBoolArray(seal.getDataCapture().toByte(), 4)

                        AlertDialog.Builder(context)
                            .setTitle(getString(R.string.data_capture_diag_title))
                            .setMultiChoiceItems(R.array.data_capture_options, checkedItem) {
                                    _, which, isChecked ->
                                checkedItem[which] = isChecked
                            }
                            .setPositiveButton(R.string.OK) { _, _ ->
                                //send data capture to seals
                                seal.setDataCapture(checkedItem)
                                timerHandler.postDelayed(Runnable {
                                    seal.requestDeviceInfo()
                                }, 800)
                            }
                            .setNegativeButton(R.string.Cancel) { _, _ -> }
                            .create()
                            .show()



                    }
                    DeviceInfoField.MEMORY_USAGE ->{

                        AlertDialog.Builder(context)
                            .setTitle(R.string.choose_your_action)
                            .setItems(R.array.memory_usage_options) { _, option ->
                                when (option) {
                                    0 -> { //sync all data
                                        // Option 0 syncs all data. The sync needs a network
                                        // connection; without one, only a warning is shown. The
                                        // progress dialog shown here is later updated by
                                        // sealSyncDataProgress.
                                        if (SystemHelper.isOnline(context)) {
                                            showProgressDialog()
                                            seal.syncAllData()
                                        } else {

                                            alert(this@DeviceInfoFragment,
                                                getString(R.string.warning),
                                                getString(R.string.sync_no_internet_message),
                                                getString(R.string.OK))
                                        }
                                    }
                                    1  -> { //clear flash memory

                                        val currentOption: String = resources.getStringArray(R.array.memory_usage_options)[1]
                                        confirm(
                                            this@DeviceInfoFragment,
                                            currentOption,
                                            getString(R.string.confirm_clear_flash),
                                            getString(R.string.Yes),
                                            getString(R.string.No)
                                        ) { confirm ->
                                            if (confirm) {
                                                //reset sync address to 0 on device cache
                                                deviceSetting.setCacheSealSyncAddress(seal.macAddress, 0)
                                                // The cached sync address was reset to 0 first, so
                                                // the next sync starts from the beginning of the
                                                // cleared memory. The ACK callback only logs.
                                                seal.clearFlash(object: Seal.ClearFlashAckListener{
                                                    override fun onClearFlashAck(ack: Boolean) {
                                                        Log.d(TAG, "${seal.deviceName} ${seal.macAddress} clear flash ACK ")
                                                    }

                                                })
                                                // The progress shown to the user is driven by a
                                                // fixed timer, not by the ACK.
                                                startClearFlashTimer()
                                            }
                                        }

                                    }

                                }

                            }
                            .setNegativeButton(R.string.Cancel) { _, _ -> }
                            .create()
                            .show()

                    }
                    DeviceInfoField.FACTORY_RESET ->{

                        //prompt if user wants to proceed
                        confirm(
                            this@DeviceInfoFragment,
                            getString(R.string.factory_reset_diag_title),
                            getString(R.string.factory_reset_diag_message),
                            getString(R.string.Yes),
                            getString(R.string.No)
                        ) { resetConfirm ->
                            if(resetConfirm){
                                // Runs only after the user confirms with Yes.
                                seal.factoryReset()
                            }
                        }
                    }
                    else -> {
                    }
                }


            }
        }


        //setup swipe refresh
        val swipeContainerView = view.findViewById<View>(R.id.info_list_swipe_container)
        // The safe cast leaves swipe-to-refresh off if the view is not a SwipeRefreshLayout.
        // Otherwise a pull calls touchDevice, and the spinner stops when info packets arrive.
        val swipeRefreshLayout : SwipeRefreshLayout? = swipeContainerView as? SwipeRefreshLayout
        swipeRefreshLayout?.setOnRefreshListener {
            // touch the seal
            touchDevice()
        }
        deviceInfoListSwipeRefreshLayout = swipeRefreshLayout


        //setup bottom button
        val delBtn = view.findViewById<View>(R.id.btnBottom)
        val disconnectButton : Button? = delBtn as? Button

        disconnectButton?.setOnClickListener {


            // The order matters here. The seal is disconnected, the parent list is told it was
            // removed, the seal is destroyed, and only then is this screen popped. A null seal
            // makes the button do nothing.
            inspectingSeal?.let { seal ->
                seal.disconnect()
                devicesConnectFragment?.let { devicesConnectFragment ->
                    devicesConnectFragment.didRemoveDeviceFromDeviceInfoFragment(seal)
                }

                seal.destroy()

                // Pops synchronously, so this fragment is off screen before the click handler
                // returns.
                parentFragmentManager.popBackStackImmediate()

            }
        }

        // Delays the enter transition until the view is about to draw its first frame, so the
        // shared-element transition works with laid-out views.
        postponeEnterTransition()
        OneShotPreDrawListener.add(requireView()) {
            startPostponedEnterTransition()
        }
    }

    override fun onResume() {
        super.onResume()

        // First draws the rows from the seal's cached values, then touchDevice asks the device for
        // fresh ones, which arrive through sealListener.
        updateDeviceInfoList()

        touchDevice()
    }

    /**
     * Receives connection, data and sync events for the inspected seal. Each handler that touches
     * the UI checks for an attached context or activity, and view changes are posted with
     * runOnUiThread.
     */
    var sealListener : SealListener = object: SealListener {
        override fun sealDidConnect(seal: Seal) {
            touchDevice()
        }



        override fun sealDidDisconnect(seal: Seal) {
        }

        override fun sealDidReceiveData(seal: Seal, data: ByteArray) {

            val context = this@DeviceInfoFragment.context ?: return
            val activity = this@DeviceInfoFragment.activity ?: return
            val deviceSetting = DeviceSetting(context)
            var uploadSize: Int

            //ignore info packets while data is being received
            if (seal.isDataReceiving) return

            // The first byte is the opcode, so each packet must hold at least one byte. The
            // payload follows from index 1.
            var infoType = data[0]

            when (infoType) {
                Seal.SealOpCode.UPLOAD_SIZE -> { //auto page sync function
                    // Reads the pending upload size as an unsigned value starting at byte 1. A
                    // size of 0 means nothing to sync, so no prompt is shown.
                    uploadSize = DataHelper.longUnsignedAtOffset(data, 1)

                    Log.d(TAG, "upload size $uploadSize")

                    //alert dialog prompt for user
                    if (uploadSize > 0) {

                        // The confirm dialog is built on the UI thread. FileHelper formats the
                        // byte count for the message.
                        activity.runOnUiThread{
                            confirm(
                                this@DeviceInfoFragment,
                                getString(R.string.auto_sync_diag_title),
                                getString(R.string.auto_sync_diag_msg, FileHelper.fileSize2String(uploadSize)),
                                getString(R.string.sync_now),
                                getString(R.string.later)
                            ) { syncConfirm ->
                                if(syncConfirm){
                                    showProgressDialog()
                                    // Syncs from the cached address for this MAC. That address is
                                    // set when a sync completes and reset to 0 after a flash
                                    // clear.
                                    seal.syncByAddress(deviceSetting.getCacheSealSyncAddress(seal.macAddress))
                                }
                            }
                        }
                    }
                }
                Seal.SealOpCode.DEVICE_INFO -> {
                    Log.d(TAG, "flash addr=${seal.flashAddress}, cache sync addr=${deviceSetting.getCacheSealSyncAddress(seal.macAddress)}")

                    //update view
                    activity.runOnUiThread {
                        // Stops the pull-to-refresh spinner started by touchDevice, then rebuilds
                        // the rows from the seal's updated fields and redraws them.
                        deviceInfoListSwipeRefreshLayout?.let{ refreshLayout->
                            refreshLayout.isRefreshing = false
                        }

                        updateDeviceInfoList()

                        deviceInfoListAdapter?.notifyDataSetChanged()
                    }
                }
                Seal.SealOpCode.BATTERY_INFO -> {
                    //update view
                    activity.runOnUiThread {
                        deviceInfoListSwipeRefreshLayout?.let{ refreshLayout->
                            refreshLayout.isRefreshing = false
                        }

                        updateDeviceInfoList()

                        deviceInfoListAdapter?.notifyDataSetChanged()
                    }

                }
                else -> {
                    // do nothing
                }
            }

        }


        override fun sealSyncDataProgress(seal: Seal, current: Int, total: Int) {
            activity?.let { activity ->
                activity.runOnUiThread {
                    // Percent done as a double. For example, current 30 of total 120 gives 25.0.
                    // updateSyncDataProgressDialog treats 100 or more as finished.
                    val progress = (current*100.0)/total
                    updateSyncDataProgressDialog(progress)
                }

                // Once the last chunk arrives, the seal's current flash address is cached as the
                // next sync start. A later UPLOAD_SIZE prompt then syncs only the data written
                // after it.
                if (current >= total) {
                    //update cache with the device flash address
                    DeviceSetting(activity).setCacheSealSyncAddress(seal.macAddress, seal.flashAddress)
                }
            }

        }

        override fun sealSyncDataTimeout(seal: Seal) {

            alert(this@DeviceInfoFragment,
                getString(R.string.Error),
                getString(R.string.seal_sync_data_timeout, seal.deviceName),
                getString(R.string.OK),
                null)

            // The progress dialog is closed after the error alert is requested, so the user is not
            // left on an endless spinner.
            progressDialog?.dismiss()
        }

        // Updates the text of the dialog from showProgressDialog and shows it again on each call,
        // keeping it non-cancelable.
        fun updateSyncDataProgressDialog(progress: Double) {
            //call on main thread
            activity?.runOnUiThread {

                //set text
                progressDialog?.findViewById<TextView>(R.id.text)?.let { textView ->
                    textView.text = getString(R.string.sync_data_progress, progress)
                }
                // Touching outside the dialog or pressing Back cannot close it while the sync
                // runs. Only completion or a timeout does.
                progressDialog?.setCanceledOnTouchOutside(false);
                progressDialog?.setCancelable(false);
                progressDialog?.show()

                // At 100% the progress dialog is replaced by a done message that also cannot be
                // dismissed except through its OK button.
                if(progress >= 100){
                    progressDialog?.dismiss()
                    val alertDialog = AlertDialog.Builder(context).apply {
                        setMessage(getString(R.string.sync_data_done))
                        setNeutralButton(getString(R.string.OK)) { _, _ -> }
                    }.create().also {
                        it.setCanceledOnTouchOutside(false)
                        it.setCancelable(false)
                        it.show() }
                }

            }

        }
    }




    /**
     * Syncs the device clock first. Only inside that callback are the real time and device info
     * requested, so those requests run after the sync step. With no seal, nothing is sent.
     */
    fun touchDevice() {

        inspectingSeal?.let { seal ->
            seal.syncRealTimeMillis(Runnable {

                seal.getRealTime()

                seal.requestDeviceInfo()
            })
        }


    }

    /**
     * Resets every row to a blank, non-clickable entry, the same as the initial array contents.
     */
    private fun clearDeviceInfoList() {
        for (index in deviceInfoList.indices) {
            deviceInfoList[index] = DeviceInfoEntry("", "", false)
        }
    }

    /**
     * Writes one entry per field into the shared array without notifying the adapter. Callers call
     * notifyDataSetChanged afterwards, except in onResume, where the list is drawn fresh. With no
     * seal, the rows keep their previous values.
     */
    fun updateDeviceInfoList() {

        val sensorLocationOptions = resources.getStringArray(R.array.sensor_location_options)

        inspectingSeal?.let { seal ->

            var sensorLocationStr: String

            // position of sensor
            if (seal.sensorLocation >= 0 && seal.sensorLocation < sensorLocationOptions.count()) {
                // The position is an index into sensor_location_options. Negative values, or
                // values equal to or above the option count, show the "unknown" string instead.
                sensorLocationStr = sensorLocationOptions[seal.sensorLocation]
            } else {
                sensorLocationStr = getString(R.string.unknown)
            }

            // The third argument decides whether the row reacts to taps and shows the more icon.
            deviceInfoList[DeviceInfoField.DEVICE_NAME.ordinal] =
                DeviceInfoEntry(
                    getString(R.string.device_name),
                    seal.deviceName,
                    true
                )

            deviceInfoList[DeviceInfoField.FW_VERSION.ordinal] =
                DeviceInfoEntry(
                    getString(R.string.firmware_version),
                    seal.firmwareVersionString,
                    true
                )

            deviceInfoList[DeviceInfoField.MAC_ADDRESS.ordinal] =
                DeviceInfoEntry(
                    getString(R.string.device_mac_address),
                    seal.macAddress,
                    false
                )

            deviceInfoList[DeviceInfoField.DEVICE_POS.ordinal] =
                DeviceInfoEntry(
                    getString(R.string.device_position),
                    sensorLocationStr,
                    true)

            deviceInfoList[DeviceInfoField.DATA_CAPTURE.ordinal] =
                DeviceInfoEntry(
                    getString(R.string.data_capture),
                    dataCaptureToString(seal.getDataCapture()),
                    true
                )

            // The value is shown as a percentage with one decimal place. For example, 0.4567
            // becomes "45.7%" (the decimal mark depends on the locale).
            deviceInfoList[DeviceInfoField.MEMORY_USAGE.ordinal] =
                DeviceInfoEntry(
                    getString(R.string.memory_usage),
                    String.format(Locale.getDefault(), "%.1f%%", seal.memoryUsage * 100),
                    true
                )

            deviceInfoList[DeviceInfoField.BATTERY_LEVEL.ordinal] =
                DeviceInfoEntry(
                    getString(R.string.battery_level),
                    String.format(Locale.getDefault(), "%d%%", seal.batteryLevel),
                    false
                )

            deviceInfoList[DeviceInfoField.FACTORY_RESET.ordinal] =
                DeviceInfoEntry(
                    getString(R.string.factory_reset),
                    getString(R.string.click_here_to_reset),
                    true
                )
        }
    }


    /**
     * Expands the value's low byte into 8 flags and joins the labels of set flags that have a
     * matching option with ", ". For example, flags true, false, true with options A, B, C give
     * "A, C". No set flags gives the None string.
     */
    private fun realtimeFbToString(realtimeFb: Int) : String {

        var fbString = ""
        val fbArry = DataHelper.byteToBoolArray(realtimeFb.toByte(), 8)
        val options = resources.getStringArray(R.array.real_time_fb_options)

        val activeOptions = ArrayList<String>()
        for (index in fbArry.indices) {
            if (index < options.count()) {
                if (fbArry[index]) {
                    activeOptions.add(options[index])
                }
            }
        }

        fbString = if (activeOptions.count() > 0) {
            TextUtils.join(", ", activeOptions)
        } else {
            getString(R.string.None)
        }

        return fbString

    }

    /**
     * Works the same way as realtimeFbToString, but uses 4 flags and data_capture_options. This is
     * the text shown in the data capture row.
     */
    private fun dataCaptureToString(dataCapture: Int) : String {
        var dataCaptureStr = ""
        val dataCaptureArry = DataHelper.byteToBoolArray(dataCapture.toByte(), 4)
        val options = resources.getStringArray(R.array.data_capture_options)

        val activeOptions = ArrayList<String>()

        for (index in dataCaptureArry.indices) {
            if (index < options.count()) {
                if (dataCaptureArry[index]) {
                    activeOptions.add(options[index])
                }
            }
        }

        dataCaptureStr = if (activeOptions.count() > 0) {
            TextUtils.join(", ", activeOptions)
        } else {
            getString(R.string.None)
        }

        return dataCaptureStr

    }


    /**
     * Draws deviceInfoList rows. The item id is simply the position.
     */
    internal class DeviceInfoListAdapter(private val mInflator: LayoutInflater, private val infoList: Array<DeviceInfoEntry>) :
        BaseAdapter() {

        override fun getCount(): Int {
            return infoList.size
        }

        override fun getItem(i: Int): Any {
            return infoList[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Reuses recycled rows. A new row is inflated once and its child views are cached in a
         * ViewHolder stored in the view's tag. A recycled row fetches that holder back instead of
         * calling findViewById again.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View? {

            var view = view
            val viewHolder: ViewHolder
            // General ListView optimization code.

            if (view == null) {
                view = mInflator.inflate(R.layout.device_info_item, viewGroup, false)
                viewHolder = ViewHolder()
                viewHolder.titleView = view.findViewById(R.id.textTitle)

                viewHolder.detailView = view.findViewById(R.id.textDetail)

                viewHolder.moreIconView = view.findViewById(R.id.imgMoreIcon)

                viewHolder.dfuIconView = view.findViewById(R.id.imgDfuIcon)


                view.tag = viewHolder
            } else {
                // This cast relies on every row passed back here having been inflated by this
                // adapter with a ViewHolder tag.
                viewHolder = view.tag as ViewHolder
            }

            val info = infoList[i]

            viewHolder.titleView?.let{ titleView ->
                titleView.text = info.title
            }
            viewHolder.detailView?.let{ detailView ->
                detailView.text = info.detail
            }
            // The more icon is shown only on tappable rows, and the DFU icon only when
            // isShowDfuWarning is true. Both use GONE, so hidden icons take no space.
            viewHolder.moreIconView?.let { moreIcon ->
                moreIcon.visibility = if(info.isEnableClick) View.VISIBLE else View.GONE
            }
            viewHolder.dfuIconView?.let { dfuIcon ->
                dfuIcon.visibility = if(info.isShowDfuWarning) View.VISIBLE else View.GONE
            }

            return view
        }

        private class ViewHolder {
            internal var titleView: TextView? = null
            internal var detailView: TextView? = null

            internal var moreIconView: ImageView? = null

            internal var dfuIconView: ImageView? = null
        }
    }

    /**
     * Title, detail and flags are mutable, so the clear-flash timer can update the memory row's
     * detail in place. isShowDfuWarning starts false, which hides the DFU icon.
     */
    internal class DeviceInfoEntry(var title: String?, var detail: String?, var isEnableClick: Boolean) {
        var isShowDfuWarning : Boolean = false
    }

    /**
     * The declaration order sets the row order, the array indices and the mapping from click
     * position to action. Adding a field adds a row automatically, but it stays blank until
     * updateDeviceInfoList fills it.
     */
    internal enum class DeviceInfoField {
        DEVICE_NAME,
        FW_VERSION,
        MAC_ADDRESS,
        DEVICE_POS,
        DATA_CAPTURE,
        MEMORY_USAGE,
        BATTERY_LEVEL,
        FACTORY_RESET
    }

    /**
     * Builds a new non-cancelable dialog from progress_bar_dialog and stores it in progressDialog,
     * replacing any earlier reference. With no context, the field becomes null.
     */
    internal fun showProgressDialog(){

        progressDialog = context?.let{ context ->
            AlertDialog.Builder(context)
                .setCancelable(false)
                .setView(layoutInflater.inflate(R.layout.progress_bar_dialog, null)).create()
        }

        progressDialog?.findViewById<TextView>(R.id.text)?.let { textview ->
            textview.text = getString(R.string.Connect_to_Seal)
        }
        progressDialog?.show()
    }

    /**
     * Shows a timed progress bar for the flash clear. This does not track the device's actual
     * progress.
     */
    internal fun startClearFlashTimer() {

        var timerHandler: Handler = Handler(Looper.getMainLooper())

        val maxTime = 66000 //in ms (66s)
        var progressInterval = 100 //percentage

        context?.let { context ->

            val title = getString(R.string.clear_flash_progress, 0)
            val progressDialog = CustomProgressDialog.show(context, title, false)
            progressDialog.max = 100
            progressDialog.progress = 0
            progressDialog.isIndeterminate = false


            // Posts 101 updates, for i from 0 through 100, each at maxTime*i/100 ms. With maxTime
            // 66000, i=1 runs at 660 ms, i=50 at 33000 ms and i=100 at 66000 ms. The largest
            // product, 6,600,000, fits in an Int.
            for (i in 0..100) {

                timerHandler.postDelayed(Runnable {

                    progressDialog.text = context.getString(R.string.clear_flash_progress, i)

                    //update dialog progress
                    progressDialog.progress = i

                }, (maxTime * i / progressInterval).toLong())
            }

            // Runs at 67000 ms, one second after the last progress step, so the bar visibly
            // reaches 100% before the dialog closes.
            timerHandler.postDelayed(Runnable {
                //hide the progress dialog and alert user

                progressDialog.dismiss()


                // Changes only the array entry and does not call notifyDataSetChanged. The row
                // shows the new value on its next redraw or on the next info update.
                deviceInfoList[DeviceInfoField.MEMORY_USAGE.ordinal].detail = context.getString(R.string.zero_percent)

                // The strings come from the context taken at the start, since the user may have
                // left this screen by now; the alert shows only while it is still attached.
                alert(this, context.getString(R.string.clear_flash_done), null, context.getString(R.string.OK))


            }, maxTime.toLong()+1000)



        }


    }

    companion object {

        internal val TAG = DeviceInfoFragment::class.java.simpleName


        const val ARG_TRANS_NAME = "arg_trans_name"

        /**
         * Sets the seal and the parent list fragment but no arguments, so no transition name is
         * applied in onCreateView.
         */
        @JvmStatic
        fun newInstance(seal: Seal, devicesConnectFragment: DevicesConnectFragment?): DeviceInfoFragment {
            val fragment = DeviceInfoFragment()
            fragment.inspectingSeal = seal
            fragment.devicesConnectFragment = devicesConnectFragment
            return fragment

        }

        /**
         * Puts only the transition name in the arguments Bundle. The seal is assigned to the
         * field, and devicesConnectFragment stays null, so the disconnect button notifies no
         * parent.
         */
        @JvmStatic
        fun newInstance(seal: Seal, transName: String): DeviceInfoFragment {
            val fragment = DeviceInfoFragment()
            fragment.inspectingSeal = seal

            val args = Bundle()
            args.putString(ARG_TRANS_NAME, transName)
            fragment.arguments = args

            return fragment
        }
    }
}
