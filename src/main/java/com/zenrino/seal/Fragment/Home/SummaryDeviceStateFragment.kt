/*
 * Shows each Seal instance as a tile in a grid, placed by side and sensor location, and lets a tap
 * on a tile ask that device for its data size. onViewCreated creates the adapter and a
 * GridLayoutManager. refreshUI, called on every resume, rebuilds sealList from
 * Seal.getInstances(), sets the span count and redraws. The adapter reads the same sealList and
 * works out rows and columns from its size, so each tile takes an equal share of the
 * RecyclerView's measured size. The touch listener turns single taps into item clicks and ignores
 * them while any device is pending sync or receiving data.
 */
package com.zenrino.seal.Fragment.Home

import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrino.seal.Helper.toFileSizeString
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.R
import com.zenrino.seal.Seal.Seal
import com.zenrino.seal.Settings.DeviceSetting
import kotlin.math.ceil

class SummaryDeviceStateFragment : Fragment() {
    /**
     * Shared by refreshUI, the adapter and the click handler; in the layouts for 3 to 8 devices it
     * can hold null entries for slots no device fills, and those draw as gray tiles with the
     * generic name.
     */
    var sealList: MutableList<Seal?> = mutableListOf()
    var deviceStateRecyclerViewAdapter: DeviceStateRecyclerViewAdapter? = null
    var layoutManager: GridLayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_summary_device_state, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set column size to decide how tall each item is
        deviceStateRecyclerViewAdapter = DeviceStateRecyclerViewAdapter()

        // One column is only a starting value; refreshUI sets the real span count from the list
        // size.
        layoutManager = GridLayoutManager(context, 1)

        (view.findViewById<View>(R.id.recycler_view) as? RecyclerView)?.apply {

            this.layoutManager = this@SummaryDeviceStateFragment.layoutManager
            adapter = deviceStateRecyclerViewAdapter
            // Taps are detected by intercepting touches rather than by click listeners on each
            // item view.
            addOnItemTouchListener(onItemClickListener)
        }
    }

    override fun onResume() {
        super.onResume()

        // refresh ui for every seal instances changed
        refreshUI()
    }

    fun refreshUI() {
        // Cleared first so the list holds only the instances that exist now.
        sealList.clear()
        val sealInstances = Seal.getInstances()

        when (sealInstances.size) {
            // Puts the first left device first, then the rest in instance order; if neither device
            // is left, the order is unchanged.
            2 -> {
                // Sorted by left, right
                var leftObj: Seal? = null
                for (sealInstance in sealInstances) {
                    if (sealInstance.isLeft) {
                        leftObj = sealInstance
                        break
                    }
                }
                if (leftObj != null) {
                    sealList.add(leftObj)
                }

                // Add right and unknown
                sealList.addAll(sealInstances.filterNot { sealList.contains(it) })
            }
            // Slots are left, right, second left, second right; empty slots are then filled from
            // the unplaced devices in location order. Example: left devices at locations 1 and 3
            // plus one other at 7 give [L1, null, L3, null], then [L1, D7, L3, null], so four
            // tiles with the last one gray.
            3, 4 -> {

                // Sorted by left, right, others
                val leftSealList = sealInstances.filter { it.isLeft }.sortedBy { it.sensorLocation }
                val rightSealList =
                    sealInstances.filter { it.isRight }.sortedBy { it.sensorLocation }
                sealList.add(leftSealList.getOrNull(0))
                sealList.add(rightSealList.getOrNull(0))
                sealList.add(leftSealList.getOrNull(1))
                sealList.add(rightSealList.getOrNull(1))
                // Devices not yet placed, sorted by location, waiting to fill empty slots or to be
                // appended.
                val sealListBackup = sealInstances.filterNot { sealList.contains(it) }.sortedBy { it.sensorLocation }.toMutableList()
                // Fills null slots in list order, so earlier slots are filled first.
                for (i in sealList.indices) {
                    if (sealList[i] == null && sealListBackup.isNotEmpty()) {
                        sealList[i] = sealListBackup.removeAt(0)
                    }
                }
                // Anything left after all slots are filled goes at the end.
                sealList.addAll(sealListBackup)

            }
            // Six slots, read as two rows of three: left, location 7, right, then left, location
            // 6, right.
            5, 6 -> {

                // Sorted by left, center, right, others
                val leftSealList = sealInstances.filter { it.isLeft }.sortedBy { it.sensorLocation }
                val rightSealList =
                    sealInstances.filter { it.isRight }.sortedBy { it.sensorLocation }

                sealList.add(leftSealList.getOrNull(0))
                sealList.add(sealInstances.firstOrNull { it.sensorLocation == 7 })
                sealList.add(rightSealList.getOrNull(0))
                sealList.add(leftSealList.getOrNull(1))
                sealList.add(sealInstances.firstOrNull { it.sensorLocation == 6 })
                sealList.add(rightSealList.getOrNull(1))
                val sealListBackup = sealInstances.filterNot { sealList.contains(it) }.sortedBy { it.sensorLocation }.toMutableList()
                for (i in sealList.indices) {
                    if (sealList[i] == null && sealListBackup.isNotEmpty()) {
                        sealList[i] = sealListBackup.removeAt(0)
                    }
                }
                sealList.addAll(sealListBackup)
            }
            // Eight slots read as two rows of four: left, left, right, right, then left, location
            // 7, location 6, right.
            7, 8 -> {

                // Arranged by all locations in row order
                val leftSealList = sealInstances.filter { it.isLeft }.sortedBy { it.sensorLocation }
                val rightSealList =
                    sealInstances.filter { it.isRight }.sortedBy { it.sensorLocation }
                sealList.add(leftSealList.getOrNull(0))
                sealList.add(leftSealList.getOrNull(1))
                sealList.add(rightSealList.getOrNull(0))
                sealList.add(rightSealList.getOrNull(1))
                sealList.add(leftSealList.getOrNull(2))
                sealList.add(sealInstances.firstOrNull { it.sensorLocation == 7 })
                sealList.add(sealInstances.firstOrNull { it.sensorLocation == 6 })
                sealList.add(rightSealList.getOrNull(2))
                val sealListBackup = sealInstances.filterNot { sealList.contains(it) }.sortedBy { it.sensorLocation }.toMutableList()
                for (i in sealList.indices) {
                    if (sealList[i] == null && sealListBackup.isNotEmpty()) {
                        sealList[i] = sealListBackup.removeAt(0)
                    }
                }
                sealList.addAll(sealListBackup)
            }
            else -> {

                // add all and sorted by location if any
                sealList.addAll(sealInstances.toMutableList().sortedBy { it.sensorLocation })
            }
        }

        // reset column size to decide how tall each item is
        var rows = if (sealList.size <= 2) 1 else 2
        // Two or fewer entries take one row, otherwise two rows; e.g. 5 entries give 2 rows of 3
        // columns.
        var cols = ceil(sealList.size.toDouble() / rows).toInt()
        // With an empty list ceil gives 0; span count must be at least 1, and the adapter shows
        // one placeholder tile.
        if (cols < 1) cols = 1
        // Must match the adapter's cols getter, or the tile widths computed in onBindViewHolder
        // would not fit the grid.
        layoutManager?.spanCount = cols
        deviceStateRecyclerViewAdapter?.notifyDataSetChanged()
    }

    private val onItemClickListener: RecyclerView.OnItemTouchListener =
        object : RecyclerView.OnItemTouchListener {
            // onSingleTapUp returning true makes onTouchEvent report true only for the up event of
            // a single tap.
            private val gestureDetector = GestureDetector(
                context,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapUp(e: MotionEvent): Boolean {
                        return true
                    }
                })

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Handle touch events first.
                val childView = rv.findChildViewUnder(e.x, e.y)
                // Feeds the detector only when the touch lands on a child, so taps on empty space
                // never reach onItemClick.
                if (childView != null && gestureDetector.onTouchEvent(e)) {
                    this.onItemClick(childView, rv.getChildAdapterPosition(childView))
                }
                // Never intercepts, so the RecyclerView and its children still get the event.
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
            // Ignored while any device is pending sync or receiving data; the size check keeps the
            // placeholder tile shown for an empty list from indexing sealList, and a null slot
            // does nothing because of the safe calls.
            fun onItemClick(view: View, position: Int) {
                if (!Seal.getInstances().any { it.isPendingSync || it.isDataReceiving } &&
                    sealList.size > position) {

                    context?.let {
                        // The cached sync address is looked up by the tapped device's MAC address
                        // and passed to its data size request.
                        val cacheSealSyncAddress = DeviceSetting(it).getCacheSealSyncAddress(sealList[position]?.macAddress)
                        sealList[position]?.requestDataSize(cacheSealSyncAddress)
                    }
                }
            }
        }

    inner class DeviceStateRecyclerViewAdapter() : RecyclerView.Adapter<DeviceStateRecyclerViewAdapter.ViewHolder>() {

        /**
         * Same formula as in refreshUI, computed again from the current sealList at each bind.
         */
        private val cols: Int
            get() {
                var value = ceil(sealList.size.toDouble() / rows).toInt()
                if (value < 1) value = 1
                return value
            }

        private val rows: Int
            get() {
                return if (sealList.size <= 2) 1 else 2
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            val rootView = LayoutInflater.from(parent.context).inflate(
                R.layout.device_state_item,
                parent,
                false
            )

            return ViewHolder(rootView, parent)
        }

        override fun getItemCount(): Int {

            // Returns 1 for an empty list so a single "no seal connected" tile is shown.
            return if (sealList.size != 0) sealList.size else 1
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val layoutParams = holder.view.layoutParams
            // Each tile gets an equal share of the parent's measured height and width.
            var suggestedHeight: Int = holder.parent.measuredHeight / rows
            var suggestedWidth: Int = holder.parent.measuredWidth / cols

            layoutParams.height = suggestedHeight
            // Chooses landscape images when the tile is wider than tall; e.g. a 1000x400 parent
            // with 2 entries gives 500-wide, 400-tall tiles, so landscape.
            var landscape: Boolean = suggestedHeight < suggestedWidth
            holder.view.layoutParams = layoutParams
            // Holders are reused, so the footer is reset before each bind.
            holder.txtFooter?.text = ""
            holder.txtFooter?.visibility = View.VISIBLE
            // Smaller text when the tiles are split into two rows.
            val sp: Float = if (rows > 1) 12.0f else 18.0f
            holder.txtHeader?.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            holder.txtFooter?.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)

            if (position < sealList.size) {
                val seal = sealList[position]
                holder.txtHeader?.text = context?.getString(
                    R.string.seal_at_position,
                    seal?.deviceName ?: context?.getString(R.string.Seal),
                    Workout.sensorTypeToString(context, seal?.sensorLocation ?: -1)
                )

                // Color image only for a connected device, the swimming variant if it is swimming;
                // disconnected devices and null slots get the gray image.
                var icon: Int = if (seal != null && seal.status == Seal.Status.CONNECTED) {
                    if (seal.isSwimming) {
                        if (landscape) R.drawable.seal_product_swimming_landscape else R.drawable.seal_product_swimming
                    } else {
                        if (landscape) R.drawable.seal_product_landscape else R.drawable.seal_product
                    }
                } else {
                    if (landscape) R.drawable.seal_product_gray_landscape else R.drawable.seal_product_gray
                }

                holder.imgSeal?.setImageResource(icon)

                // The zero check avoids dividing by zero; e.g. 512 of 2048 bytes received gives 25
                // percent.
                if (seal?.isDataReceiving == true &&
                    seal.numberOfBytesToBeReceived > 0
                ) {
                    holder.progressBar?.visibility = View.VISIBLE
                    holder.progressBar?.isIndeterminate = false
                    holder.progressBar?.progress =
                        (seal.numberOfBytesReceived.toDouble() / seal.numberOfBytesToBeReceived * 100).toInt()
                } else if (seal?.isPendingSync == true) {
                    // Pending sync has no byte counts yet, so the bar spins instead of showing
                    // progress.
                    holder.progressBar?.visibility = View.VISIBLE
                    holder.progressBar?.isIndeterminate = true
                } else {
                    holder.progressBar?.visibility = View.GONE
                    holder.progressBar?.progress = 0
                }

                // The footer follows the same priority as the bar, except that a receiving device
                // with no expected byte count still shows its counts here.
                holder.txtFooter?.text =
                    if (seal?.isPendingSync == true) {
                        context?.getText(R.string.waiting_to_sync)
                    } else if (seal?.isDataReceiving == true) {
                        seal.numberOfBytesReceived.toFileSizeString() + "/" + seal.numberOfBytesToBeReceived.toFileSizeString()
                    } else {
                        ""
                    }
            } else {
                // Placeholder for the empty list; the footer keeps the empty text set above.
                holder.txtHeader?.setText(R.string.no_seal_connected)
                holder.imgSeal?.setImageResource(if (landscape) R.drawable.seal_product_gray_landscape else R.drawable.seal_product_gray)
                holder.progressBar?.visibility = View.GONE
            }
        }

        /**
         * Keeps the parent so onBindViewHolder can size the tile from its measured size; each view
         * is nullable through a safe cast in case the layout lacks it.
         */
        inner class ViewHolder(val view: View, val parent: ViewGroup) : RecyclerView.ViewHolder(view) {
            val imgSeal: ImageView? = view.findViewById<View>(R.id.seal_image) as? ImageView
            val txtHeader: TextView? = view.findViewById<View>(R.id.text_header) as? TextView
            val txtFooter: TextView? = view.findViewById<View>(R.id.text_footer) as? TextView
            val progressBar: ProgressBar? = view.findViewById<View>(R.id.progress_bar) as? ProgressBar
        }
    }

    /**
     * Redraws tiles from the current sealList without arranging it again or changing the span
     * count.
     */
    fun notifyDataSetChanged() {
        deviceStateRecyclerViewAdapter?.notifyDataSetChanged()
    }

    companion object {
        @JvmStatic
        fun newInstance(): SummaryDeviceStateFragment {
            val fragment = SummaryDeviceStateFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }
}
