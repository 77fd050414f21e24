/*
 * Draws a body diagram with ten sensor positions numbered 0 to 9 and marks where connected Seal
 * devices sit and how far each has synced. refreshUI rebuilds one overlay image per connected seal
 * from Seal.getInstances() and then calls updateProgressBars, which shows either a small bar at
 * that position or the single floating syncing bar moved onto the position's anchor view. Tapping
 * the colour-coded image reads the bitmap pixel under the finger and looks it up in
 * SensorPositionFragment.posColorArray to get a position, then shows a tooltip for the seal there.
 * The position index is shared by anchorViews, progressBars, sensorLocationOccupied and the
 * overlay drawables, and all of these views only exist once onViewCreated has run.
 */
package com.zenrino.seal.Fragment.Home

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.soldetia.onboarding.ToolTip
import com.soldetia.onboarding.ToolTipRelativeLayout
import com.soldetia.onboarding.ToolTipView
import com.google.android.material.button.MaterialButton
import com.google.android.material.transition.Hold
import com.zenrino.seal.Fragment.Devices.SensorPositionFragment
import com.zenrino.seal.Helper.alert
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.R
import com.zenrino.seal.Seal.Seal
import kotlin.math.roundToInt
import me.zhanghai.android.materialprogressbar.CircularProgressDrawable
import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class SummaryBodyFragment : Fragment() {

    /**
     * Set from outside; used only by the tooltip's info button, which does nothing while this is
     * null.
     */
    var mainFragment: MainFragment? = null

    /**
     * Indexed by sensor position and filled in onViewCreated; before that it is empty, so
     * getOrNull lookups return null.
     */
    var progressBars: ArrayList<ProgressBar> = ArrayList()


    /**
     * One flag per position, rebuilt by each refreshUI to catch two connected seals at the same
     * spot; its size of 10 also sets which sensorLocation values are accepted.
     */
    var sensorLocationOccupied = BooleanArray(10) { false }
    /**
     * Overlay views made by addSensorImage, kept so the next refreshUI can take them out of their
     * parent before adding new ones.
     */
    var imgSensors: ArrayList<ImageView> = ArrayList()
    /**
     * The single tooltip on screen; it is removed before another is shown and by
     * clearDeviceTooltip.
     */
    private var activeDeviceTooltipView: ToolTipView? = null
    /**
     * Indexed by sensor position: tooltips are anchored to these views, and the floating syncing
     * bar is constrained to them.
     */
    private var anchorViews: Array<View> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
        // Hold keeps this fragment on screen beneath the incoming fragment during its transition
        // instead of removing it at once.
        exitTransition = Hold()
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)

    }
    override fun onDetach() {
        super.onDetach()

    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_summary_body, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        anchorViews = arrayOf(
            requireView().findViewById(R.id.anchorView0),
            requireView().findViewById(R.id.anchorView1),
            requireView().findViewById(R.id.anchorView2),
            requireView().findViewById(R.id.anchorView3),
            requireView().findViewById(R.id.anchorView4),
            requireView().findViewById(R.id.anchorView5),
            requireView().findViewById(R.id.anchorView6),
            requireView().findViewById(R.id.anchorView7),
            requireView().findViewById(R.id.anchorView8),
            requireView().findViewById(R.id.anchorView9)
        )

        //init progress bar
        progressBars = arrayListOf(
            requireView().findViewById(R.id.progressBar0),
            requireView().findViewById(R.id.progressBar1),
            requireView().findViewById(R.id.progressBar2),
            requireView().findViewById(R.id.progressBar3),
            requireView().findViewById(R.id.progressBar4),
            requireView().findViewById(R.id.progressBar5),
            requireView().findViewById(R.id.progressBar6),
            requireView().findViewById(R.id.progressBar7),
            requireView().findViewById(R.id.progressBar8),
            requireView().findViewById(R.id.progressBar9)
        )
        //set max
        progressBars.forEach {
            // Max starts at 1000, but onSealSyncDataProgress swaps it for the byte total once a
            // sync reports counts; the bar spins until then.
            it?.max = 1000
            it?.isIndeterminate = true
            // The circular drawables replace the default ones only while a context is attached.
            context?.let { ctx ->
                it?.indeterminateDrawable = IndeterminateCircularProgressDrawable(ctx)
                it?.progressDrawable = CircularProgressDrawable(MaterialProgressBar.DETERMINATE_CIRCULAR_PROGRESS_STYLE_DYNAMIC, ctx)
            }
        }
        val syncBar = requireView().findViewById<ProgressBar>(R.id.progressBarSyncing)
        // Kept at 1000 because syncingProgressBar sets progress to percent times 10, so 57.3%
        // becomes 573 of 1000.
        syncBar.max  = 1000
        context?.let { ctx ->
            syncBar?.indeterminateDrawable = IndeterminateCircularProgressDrawable(ctx)
            syncBar?.progressDrawable = CircularProgressDrawable(MaterialProgressBar.DETERMINATE_CIRCULAR_PROGRESS_STYLE_DYNAMIC, ctx)
        }
        // The bitmap is read once, so each tap samples the same pixels; the cast needs the layout
        // to supply a bitmap drawable.
        val sensorPosColorBitmap = requireView().findViewById<ImageView>(R.id.imgSensorColor).let { imageView ->
            (imageView.drawable as BitmapDrawable).bitmap
        }

        val posColorArray = SensorPositionFragment.posColorArray
        requireView().findViewById<ImageView>(R.id.imgSensorColor).setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {

                // Only the finger lift is handled, so one tap resolves to one position.
                if (event?.action == MotionEvent.ACTION_UP) {
                    view?.performClick()
                    // Inverting the image matrix maps the touch from view coordinates into
                    // drawable coordinates, undoing the scaling and offset of the scale type.
                    val invertMatrix = Matrix()
                    (view as ImageView).imageMatrix.invert(invertMatrix)
                    val point = floatArrayOf(event.x, event.y)
                    invertMatrix.mapPoints(point)
                    val scaleXImgPixel = point.get(0).toInt()
                    val scaleYImgPixel = point.get(1).toInt()
                    val w = sensorPosColorBitmap.width
                    val h = sensorPosColorBitmap.height
                    // Drawable bounds can differ from the bitmap's pixel size, so these ratios
                    // convert drawable units into pixels; with a 600 px bitmap and bounds 300
                    // wide, x 120 becomes pixel 240.
                    val scaleRatioX = w.toDouble() / requireView().findViewById<ImageView>(R.id.imgSensorColor).drawable.bounds.width()
                    val scaleRatioY = h.toDouble() / requireView().findViewById<ImageView>(R.id.imgSensorColor).drawable.bounds.height()
                    val x = (scaleXImgPixel * scaleRatioX).roundToInt()
                    val y = (scaleYImgPixel * scaleRatioY).roundToInt()
                    // A touch in the empty margin around the image maps outside the bitmap, so it
                    // is skipped before getPixel.
                    if (x >= 0 && y >=0 && x < w && y < h) {
                        val color = sensorPosColorBitmap.getPixel(x, y)
                        // The colour must match exactly; a blended edge pixel matches nothing,
                        // gives -1 and shows no tooltip.
                        val idx = posColorArray.indexOfFirst {
                            it == color
                        }

                        if (idx >= 0 && idx < posColorArray.size) {
                            Log.d(SummaryBodyFragment::class.simpleName, "tap pos $idx")
                            showDeviceTooltip(idx)
                        }
                    }
                }
                // The event is passed on to the view's own handling, and whatever that returns is
                // what this listener returns.
                return view!!.onTouchEvent(event)
            }
        })
        refreshUI()
    }
    /**
     * Lets code outside this class dismiss the tooltip.
     */
    fun clearDeviceTooltip() {
        activeDeviceTooltipView?.remove()
    }
    /**
     * Uses the first seal in getInstances() order whose sensorLocation equals the tapped position;
     * if none matches, nothing is shown.
     */
    private fun showDeviceTooltip(pos: Int) {
        val seal = Seal.getInstances().firstOrNull {
            it.sensorLocation == pos
        }

        if (seal != null) {
            // Only one tooltip stays open; the old one goes before the new one is built.
            activeDeviceTooltipView?.remove()
            activeDeviceTooltipView = null
            val anchorView = anchorViews.getOrNull(pos)
            if (anchorView != null) {
                context?.let { ctx->
                    val tooltipView = LayoutInflater.from(ctx).inflate(R.layout.home_device_popup_window, null, false)
                    tooltipView.findViewById<TextView>(R.id.deviceName).apply {
                        text = seal.deviceName
                    }
                    val tooltip = ToolTip()
                        .withContentView(tooltipView)
                        .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                        .withShadow()
                    val rootLayout = requireView().findViewById<ToolTipRelativeLayout>(R.id.tooltipRelativeLayout)
                    if (rootLayout != null) {
                        // Brought to the front so the tooltip draws above the overlays and
                        // progress bars added to the root.
                        rootLayout.bringToFront()
                        // The returned view can be null, in which case it is neither named, wired
                        // nor stored.
                        val shownToolTipView = rootLayout.showToolTipForView(tooltip, anchorView)
                        shownToolTipView?.let { view ->
                            // name the view for the shared element transition
                            ViewCompat.setTransitionName(view, "shared_element_container")
                            // The button hands both the seal and the named tooltip view to
                            // mainFragment, so the tooltip can act as the shared element.
                            tooltipView.findViewById<MaterialButton>(R.id.btnDeviceInfo).apply {
                                setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        mainFragment?.openDeviceInfo(seal, view)
                                    }
                                })
                            }
                            rootLayout.addView(view)
                            activeDeviceTooltipView = shownToolTipView
                        }

                        // Set again for each new tooltip, so a tap anywhere on the layout closes
                        // the latest one.
                        rootLayout.setOnClickListener {
                            // one-shot: detach this listener and dismiss the tooltip
                            rootLayout.setOnClickListener(null)
                            // Setting a click listener made the layout clickable; resetting it
                            // stops the layout from taking taps after the dismissal.
                            rootLayout.isClickable = false
                            activeDeviceTooltipView?.remove()
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the one floating bar and its label over the anchor of pos by clearing its four edge
     * constraints and tying each to the same edge of the anchor. If pos has no anchor or the root
     * is not a ConstraintLayout, the bar stays where it was and only its visibility and value
     * change. percent runs 0 to 100: 57.3 shows progress 573 and the text "57%".
     */
    private  fun syncingProgressBar(pos: Int, visible: Boolean, percent: Double) {
        anchorViews.getOrNull(pos)?.let { anchorView ->
            // clear everything
            (requireView() as? ConstraintLayout)?.let { constraintLayout ->
                val cSet = ConstraintSet()
                cSet.clone(constraintLayout)
                cSet.clear(requireView().findViewById<ProgressBar>(R.id.progressBarSyncing).id, ConstraintSet.TOP)
                cSet.clear(requireView().findViewById<ProgressBar>(R.id.progressBarSyncing).id, ConstraintSet.BOTTOM)
                cSet.clear(requireView().findViewById<ProgressBar>(R.id.progressBarSyncing).id, ConstraintSet.LEFT)
                cSet.clear(requireView().findViewById<ProgressBar>(R.id.progressBarSyncing).id, ConstraintSet.RIGHT)
                cSet.connect(requireView().findViewById<ProgressBar>(R.id.progressBarSyncing).id, ConstraintSet.TOP, anchorView.id, ConstraintSet.TOP)
                cSet.connect(requireView().findViewById<ProgressBar>(R.id.progressBarSyncing).id, ConstraintSet.BOTTOM, anchorView.id, ConstraintSet.BOTTOM)
                cSet.connect(requireView().findViewById<ProgressBar>(R.id.progressBarSyncing).id, ConstraintSet.LEFT, anchorView.id, ConstraintSet.LEFT)
                cSet.connect(requireView().findViewById<ProgressBar>(R.id.progressBarSyncing).id, ConstraintSet.RIGHT, anchorView.id, ConstraintSet.RIGHT)
                cSet.applyTo(constraintLayout)
            }
        }
        requireView().findViewById<ProgressBar>(R.id.progressBarSyncing)?.let { view ->
            view.visibility = if (visible) View.VISIBLE else  View.GONE
            view.progress = (percent * 10).roundToInt()
            view.bringToFront()
        }

        requireView().findViewById<TextView>(R.id.txtProgress)?.let{ view->
            view.visibility = if (visible) View.VISIBLE else  View.GONE
            view.text = "${percent.roundToInt()}%"
            view.bringToFront()
        }
    }
    fun refreshUI() {
        // MainFragment refreshes before the pager has made this page; onViewCreated refreshes it.
        if (view == null) return

        // Old overlays come out of the layout first so repeated refreshes do not stack images.
        imgSensors.forEach {
            val parent = it.parent as ViewGroup
            parent.removeView(it)
        }

        imgSensors.clear()
        // Cleared on each pass so seals that moved or disconnected no longer count as occupying a
        // position.
        sensorLocationOccupied = BooleanArray(10) { false }
        val allSeals = Seal.getInstances()
        // Keeps connected seals with 0 <= sensorLocation < 10; a seal at -1 or 10 is dropped and
        // no error is shown.
        val connectedSeals = allSeals.filter {seal ->
            seal?.let {
                val validPos = it.sensorLocation
                (it.status == Seal.Status.CONNECTED) && (sensorLocationOccupied.count()) > validPos && validPos >= 0
            } ?: false
        }

        for (connectedSeal in connectedSeals) {
            val pos = connectedSeal.sensorLocation
            // If two seals share a position, the one earlier in getInstances() keeps the image and
            // the later one triggers the alert.
            if (sensorLocationOccupied[pos]) {
                alert(getString(R.string.Error), "More than one seal at ${
                    Workout.sensorTypeToString(
                        context,pos)}", getString(R.string.OK))
            }
            else {
                addSensorImage(pos)
                sensorLocationOccupied[pos] = true
            }
        }

        // Runs after the overlays are added, so the bringToFront calls lift the syncing bar and
        // its label above the new images.
        updateProgressBars()
    }


    /**
     * For each connected seal: while receiving with a known byte total, its small bar hides and
     * the floating bar moves to its position; while pending sync, the small bar spins; otherwise
     * it hides. With several receiving seals, the floating bar ends on the last one in the loop.
     */
    fun updateProgressBars() {
        // progress
        var isSyncing = false
        Seal.getInstances().filter {
            // only connected seals
            it.status == Seal.Status.CONNECTED
        }.forEach {
            val pos = it.sensorLocation
            val bar = progressBars.getOrNull(pos)

            if (it.isDataReceiving && it.numberOfBytesToBeReceived > 0) {
                // The flag stays set once any receiving seal still has bytes to come.
                isSyncing = isSyncing || it.numberOfBytesReceived < it.numberOfBytesToBeReceived
                // For example, 300 of 1200 bytes gives 25.0.
                val percent = it.numberOfBytesReceived.toDouble() / it.numberOfBytesToBeReceived.toDouble() * 100.0
                // clear original progress bar
                bar?.visibility = View.GONE
                // show floating progress bar
                syncingProgressBar(pos, true, percent)
            }
            else if (it.isPendingSync) {
                bar?.visibility = View.VISIBLE
                bar?.isIndeterminate = true
            }
            else {
                bar?.visibility = View.GONE
            }
        }
        // A seal that has got every byte still shows 100% during the loop, but the floating bar
        // hides here unless another seal is still behind.
        if (!isSyncing) {
            syncingProgressBar(0, false, 0.0)
        }
    }
    /**
     * Drives the small bar at the seal's position with raw counts: max becomes total and progress
     * becomes current, so 300 of 1200 fills a quarter of the ring. When current reaches total, or
     * both are 0, it falls back to the pending spinner or hides, as updateProgressBars does.
     */
    fun onSealSyncDataProgress(seal: Seal, current: Int, total: Int) {
        val pos = seal.sensorLocation
        val bar = progressBars.getOrNull(pos)
        bar?.let {
            if (current < total) {
                it.visibility = View.VISIBLE
                it.isIndeterminate = false
                it.max = total
                it.progress = current
                it.bringToFront()
            } else {
                if (seal.isPendingSync) {
                    it.visibility = View.VISIBLE
                    it.isIndeterminate = true
                } else {
                    it.visibility = View.GONE
                }
            }
        }
    }
    /**
     * Adds the overlay drawable for pos with size 0x0 and all four edges tied to
     * imgSensorOutlined, so in a ConstraintLayout it stretches to cover the outline exactly;
     * positions outside 0..9 add nothing.
     */
    private fun addSensorImage(pos: Int) {
        context?.let { ctx ->
            val sensorPositionRef = intArrayOf(
                R.drawable.sensor_position_0,
                R.drawable.sensor_position_1,
                R.drawable.sensor_position_2,
                R.drawable.sensor_position_3,
                R.drawable.sensor_position_4,
                R.drawable.sensor_position_5,
                R.drawable.sensor_position_6,
                R.drawable.sensor_position_7,
                R.drawable.sensor_position_8,
                R.drawable.sensor_position_9
            )
            if (pos in 0..9) {
                val imgView = ImageView(ctx)
                imgView.id = View.generateViewId()
                imgView.setImageResource(sensorPositionRef[pos])
                imgView.scaleType = ImageView.ScaleType.FIT_CENTER
                imgView.isClickable = false
                imgView.layoutParams = ViewGroup.LayoutParams(0, 0)
                imgView.id = View.generateViewId()
                (requireView() as? ConstraintLayout)?.let {constraintLayout ->
                    constraintLayout.addView(imgView)
                    // The constraints are applied after addView, because a ConstraintSet cloned
                    // from the layout only covers children already in it.
                    val cSet = ConstraintSet()
                    cSet.clone(constraintLayout)
                    cSet.connect(imgView.id, ConstraintSet.TOP, requireView().findViewById<ImageView>(R.id.imgSensorOutlined).id, ConstraintSet.TOP)
                    cSet.connect(imgView.id, ConstraintSet.BOTTOM, requireView().findViewById<ImageView>(R.id.imgSensorOutlined).id, ConstraintSet.BOTTOM)
                    cSet.connect(imgView.id, ConstraintSet.LEFT, requireView().findViewById<ImageView>(R.id.imgSensorOutlined).id, ConstraintSet.LEFT)
                    cSet.connect(imgView.id, ConstraintSet.RIGHT, requireView().findViewById<ImageView>(R.id.imgSensorOutlined).id, ConstraintSet.RIGHT)
                    cSet.applyTo(constraintLayout)
                }
                imgSensors.add(imgView)
            }
        }

    }
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment SummaryBodyFragment.
         */
        @JvmStatic
        fun newInstance(): SummaryBodyFragment {
            // The arguments bundle is empty, and onCreate reads nothing from it.
            return SummaryBodyFragment().apply {
                arguments = Bundle().apply {

                }
            }
        }
    }
}
