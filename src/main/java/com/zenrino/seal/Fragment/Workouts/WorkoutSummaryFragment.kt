/*
 * Shows a summary of one swim workout and keeps its cloud videos in step with local storage.
 * onCreate takes the workout held in SystemHelper, starts a background check of its stored S3
 * links and registers the result handler for the video screen. onViewCreated then attaches
 * LiveData observers and asks the view model to load the workout; each emitted workout replaces
 * mWorkout and redraws the screen through setUiElements. Videos whose links no longer resolve to
 * their keys are downloaded again, their offsets are merged in, and only the video fields are
 * written to the local database. mWorkout stays unset when no workout was held, so onViewCreated
 * stops early in that case.
 */
package com.zenrino.seal.Fragment.Workouts

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.transition.Transition
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.gms.tasks.Tasks
import com.zenrino.seal.Charts.WorkoutChartActivity
import com.zenrino.seal.CustomTypes.CustomProgressDialog
import com.zenrino.seal.CustomTypes.PoolLength
import com.zenrino.seal.Helper.S3Helper
import com.zenrino.seal.Helper.SystemHelper
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.OnFragmentInteractionListener
import com.zenrino.seal.R
import com.zenrino.seal.Settings.UserSetting
import com.zenrino.seal.VideoChart.VideoChartActivity
import java.io.File
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import java.util.stream.Collectors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

class WorkoutSummaryFragment : Fragment() {
    /**
     * Filled in onAttach; setUiElements writes the calories only when it is set.
     */
    private var userSetting: UserSetting? = null
    /**
     * One slot for several dialogs: onViewCreated stores a loading dialog and
     * downloadVideoFromCloud replaces it with a download dialog. The progress observer and
     * onDownloadComplete act on whichever was stored last.
     */
    internal var progressDialog: CustomProgressDialog? = null
    /**
     * Set in onCreate only when a held workout exists, then replaced by every workout the view
     * model emits; reading it before it is set throws UninitializedPropertyAccessException.
     */
    internal lateinit var mWorkout: Workout

    /**
     * Pairs of (time in seconds, meters) for the bar chart; the first value is in seconds because
     * setupLast30DaysChart multiplies it by 1000 to build a Date.
     */
    private var last30DaysMeters: ArrayList<Pair<Long, Int>>? = null
    /**
     * Created on the first laps-tab click and reused after that, so it keeps the workout it was
     * built with.
     */
    private var lapsFragment: WorkoutLapsFragment? = null
    /**
     * Locale-aware format; onCreate limits it to 0 to 2 fraction digits, so 25.0 prints as "25"
     * and 22.86 as "22.86".
     */
    private val nf: NumberFormat = NumberFormat.getInstance(Locale.getDefault())

    internal val viewModel: WorkoutSummaryViewModel by viewModels()

    /**
     * Registered during onCreate, before the fragment starts, as registerForActivityResult
     * requires; it stays null when no workout was held, and the video tab's launch is then
     * skipped.
     */
    private var videoChartActivityResultLauncher: ActivityResultLauncher<Intent>? = null
    
    /**
     * Set in onAttach by casting the host activity.
     */
    private var onFragmentInteractionListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val wk = SystemHelper.retrieveWorkout()
        if (wk != null) {
            mWorkout = wk
            Log.d(TAG, "mWorkout.videoS3Keys ${mWorkout.videoS3Keys?.joinToString(", ") ?: "null"}")
            Log.d(TAG, "mWorkout.copiedFrom ${mWorkout.copiedFrom}")

            nf.maximumFractionDigits = 2
            nf.minimumFractionDigits = 0

            // Without this call, onCreateOptionsMenu is not called for this fragment and the share
            // item never appears.
            setHasOptionsMenu(true)

            lifecycleScope.launch(Dispatchers.IO) { checkCloudVideo(this) }


            videoChartActivityResultLauncher =
                registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                    // Only an OK result that reports a changed workout triggers a reload;
                    // cancelled returns and unchanged workouts keep the current one.
                    if (it.resultCode == Activity.RESULT_OK && it.data?.getBooleanExtra("ARG_IS_WORKOUT_MODIFIED", false) == true) {
                        context?.let { context ->
                            val db = LocalDatabaseHelper(context)
                            // The row is looked up by the cached user email and the swim time, the
                            // same pair downloadVideoFromCloud uses to pick the row it updates.
                            val fetchedWorkout = db.workoutTable.get(Workout().apply {
                                userID = UserSetting(context).cacheUserEmail
                                swimTime = mWorkout.swimTime
                            })

                            if (fetchedWorkout != null) {
                                // The fetched copy is held in SystemHelper and pushed to the view
                                // model, whose workout observer sets mWorkout and redraws; with no
                                // matching row nothing changes.
                                SystemHelper.holdWorkout(fetchedWorkout)
                                viewModel.loadWorkout(fetchedWorkout)
                            }

                        }
                    }
                }

        } else {
            // Without a held workout the fragment leaves as soon as the running transaction is
            // done (it can't pop while being created). mWorkout stays unset on this path, so the
            // view shows nothing.
            Toast.makeText(context, "This workout does not exist.", Toast.LENGTH_LONG).show()
            parentFragmentManager.popBackStack()
        }
    }

    /**
     * Finds video links that no longer point at their S3 keys and downloads those videos again.
     * After error and access-denied replies are dropped, an .mp4 entry counts as expired when
     * S3Helper.urlToKey of its URL differs from its key, or throws. Example: key "v/a.mp4" whose
     * URL converts back to "v/a.mp4" is kept; one that converts to another key, or can't be
     * parsed, is downloaded.
     */
    private fun checkCloudVideo() {
        lifecycleScope.launch(Dispatchers.IO) {
            // A detached fragment stops here, since the size lookup and the download both need a
            // Context.
            val context = context ?: return@launch
            // only for own workouts, copiedFrom has no value
            if (TextUtils.isEmpty(mWorkout.copiedFrom)) {
                // check whether the stored urls are still valid
                val filesS3PathList = mWorkout.filesS3PathList
                    ?.filter { it.key != "TMP_SEAL_FILE" } // the seal file is not part of this check
                    ?.filter { !TextUtils.isEmpty(it.value) }

                // Nothing is checked when every entry was the seal file or had an empty path; null
                // and empty lists both end here.
                if (filesS3PathList.isNullOrEmpty()) return@launch

                val task = S3Helper.checkFilesValidation(filesS3PathList)

                try {
                    // Tasks.await blocks until the check finishes and is not allowed on the main
                    // thread, which is why this coroutine runs on Dispatchers.IO. It throws when
                    // the check failed.
                    Tasks.await(task)

                    val rawFilesUrlMap = task.result

                    // remove items with an error or AccessDenied code
                    val filesUrlMap = rawFilesUrlMap?.filter {
                        val url = it.value
                        val hasError = url.contains("value=Error")
                        val accessDenied = url.contains(">AccessDenied<")

                        !hasError && !accessDenied
                    }

                    val videoKeyPairs = filesUrlMap?.filter {
                        it.key.endsWith(".mp4")
                    }

                    val expiredVideoKeys = videoKeyPairs
                        ?.filter {
                            try {
                                S3Helper.urlToKey(it.value) != it.key
                            } catch (e: Exception) {
                                true
                            }
                        }
                        ?.map {it.key}

                    // The size is summed over all video keys, not only the expired ones. It is 0
                    // when there are no video keys or the lookup gives null.
                    val totalLength = videoKeyPairs?.map { it.key }
                        ?.let {
                            if (it.isNotEmpty()) {
                                S3Helper.getTotalLength(context, it)
                            } else null
                        } ?: 0L

                    // download the videos whose urls have expired, when there are any
                    withContext(Dispatchers.Main) {
                        expiredVideoKeys?.takeIf { it.isNotEmpty() }?.let { downloadVideoFromCloud(it, totalLength)}
                    }

                } catch (e: Exception) {
                    // Any failure of the check, the wait or the size lookup is only logged, and
                    // the workout keeps the links it has.
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Downloads the given keys with a progress dialog, records the new files and their offsets in
     * the view model and mWorkout, then saves the video fields to the local database.
     */
    internal fun downloadVideoFromCloud(keys: List<String>, totalSize: Long) {
        // A detached fragment does nothing here.
        val context = context ?: return
        lifecycleScope.launch(Dispatchers.Main) {
            val account = UserSetting(context).cacheUserAccount

            // The dialog starts at 0.0; later text and bar updates come through the progress
            // observer set up in onViewCreated.
            progressDialog = CustomProgressDialog.create(context, getString(R.string.Downloading_data_from_cloud, 0.0))

            // Closing the dialog copies its cancel state to viewModel.cancel; the progress
            // callback below refreshes the same flag on every update.
            progressDialog?.setOnDismissListener {
                progressDialog?.also {
                    viewModel.cancel = it.isCanceled
                }
            }

            // download data
            val result = S3Helper.downloadVideosFromMultipleKeys(
                context, account,
                keys,
            ) { progress, _, _ ->
                withContext(Dispatchers.Main) {
                    viewModel.cancel = progressDialog?.isCanceled?:false
                    viewModel.progress.value = progress
                }

            }

            // orEmpty lets a workout with no stored keys start a fresh list; the new keys go after
            // any that are already stored.
            mWorkout.videoS3Keys = mWorkout.videoS3Keys.orEmpty() + keys
            // toMutableMap makes a copy, so the edited map replaces the workout's map below
            // instead of changing it in place.
            val videoOffsetMap = mWorkout.videoOffsetMap.toMutableMap()

            result.second.forEach { uri ->
                if (uri.scheme == "file") {
                    val file = File(uri.path)
                    // Downloaded files are matched to keys by path suffix, and the first match
                    // wins: key "a/b.mp4" matches ".../a/b.mp4". A matched video keeps its offset
                    // (keyed by its name) or starts at 0; files with no match are not added.
                    val matchedKey = keys.firstOrNull { key -> file.absolutePath.endsWith(key) }

                    if (matchedKey != null) {
                        videoOffsetMap.getOrPut(file.nameWithoutExtension) { 0f }
                    }
                }
            }

            // The view model gets the files and offsets together, before mWorkout gets the same
            // map.
            viewModel.setVideoKeys(result.second to videoOffsetMap)

            mWorkout.videoOffsetMap = videoOffsetMap


            // The database write runs off the main thread.
            withContext(Dispatchers.IO) {

                LocalDatabaseHelper(context).apply {
                    // only the changed fields are written
                    val workout = Workout().apply {
                        swimTime = mWorkout.swimTime
                        videoS3Keys = mWorkout.videoS3Keys
                        this.videoOffsetMap = mWorkout.videoOffsetMap
                    }
                    // The first workout selects the row by user email and swim time; the second
                    // carries the new video keys and offsets.
                    workoutTable.updateVideos(
                        Workout().apply {
                            userID = UserSetting(context).cacheUserEmail
                            swimTime = mWorkout.swimTime
                        },
                        workout
                    )
                }
            }
        }
    }

    /**
     * Clearing first drops items inflated earlier for this menu, so only the share item shows.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.share_button, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_share) {
            // Without a Context no dialog can be built, so the click falls through to the default
            // handling.
            val context = context ?: return super.onOptionsItemSelected(item)

            val shares = resources.getStringArray(R.array.share_options)

            // the second option is hidden for workouts copied from another user
            val options = shares.filterIndexed { index, _ ->
                index != 1 || mWorkout.copiedFrom?.isEmpty() ?: true
            }.toTypedArray()

            // The filtered array goes to both setItems and SelectedOptionListener, so a clicked
            // position indexes the shown list. With three options and a copied workout, entries 0
            // and 2 of share_options sit at positions 0 and 1. A null copiedFrom counts as an own
            // workout.
            val builder = AlertDialog.Builder(context)
            builder.setTitle(getString(R.string.share))
                .setItems(options, SelectedOptionListener(options, context, this))
                .create()
                .show()
        }

        // The share click also returns the superclass result, which is false for Fragment by
        // default.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shares the workout with another user by updating its copied-from list through S3Helper, then
     * shows a dialog that reports the outcome.
     */
    internal fun shareTo(userId: String) {
        val context = context ?: return
        val userSetting = UserSetting(context)

        lifecycleScope.launch(Dispatchers.IO) {
            // The Boolean result decides only the dialog's title.
            val result = S3Helper.updateWorkoutCopiedFromList(userSetting, mWorkout, userId)

            // A child coroutine on Main builds the dialog, since dialogs must be created and shown
            // on the UI thread.
            launch(Dispatchers.Main) {
                val builder = AlertDialog.Builder(context)
                builder
                    .setTitle(if (result) "Share Success" else "Share Failed")
                    .setPositiveButton("Ok", null)
                    .show()
            }
        }
    }



    override fun onResume() {
        super.onResume()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onCreate leaves mWorkout unset when no workout was held; returning here keeps every
        // later step from reading it.
        if (!this::mWorkout.isInitialized) return

        if (!TextUtils.isEmpty(mWorkout.title)) {
            requireView().findViewById<TextView>(R.id.workout_title)
                    .text = mWorkout.title

            // A marquee ellipsize, if the layout sets one, scrolls only while the TextView is
            // selected.
            requireView().findViewById<TextView>(R.id.workout_title)
                    .isSelected = true
        }

        // This dialog takes the shared slot; the progress observer turns it determinate once
        // download progress arrives.
        progressDialog = context?.let { CustomProgressDialog.create(it, getString(R.string.Loading_data), false)  }

        viewModel.progress.observe(viewLifecycleOwner) {
            if (it == null) return@observe
            progressDialog?.also { progressDialog ->
                progressDialog.max = 100
                // Progress is a percentage: 42.6 shows as 42 on the bar, while the text gets the
                // unrounded value.
                progressDialog.progress = it.toInt()
                progressDialog.isIndeterminate = false
                progressDialog.text = getString(R.string.Downloading_data_from_cloud, it)
            }
        }

        // Each emitted workout replaces mWorkout, including reloads after the video screen and
        // after a pool-length change, so the screen always draws the view model's latest copy.
        viewModel.workout.observe(viewLifecycleOwner) {
            if (it == null) return@observe

            mWorkout = it

            setUiElements()
        }

        viewModel.copiedFromName.observe(viewLifecycleOwner) {
            // The text is set even for an empty name; visibility then hides the line when the name
            // is null or empty.
            requireView().findViewById<TextView>(R.id.copied_from)
                .text = getString(R.string.from_s, it)

            requireView().findViewById<TextView>(R.id.copied_from)
                .visibility = if (it.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        // The load is requested after the observers are attached; its emissions drive
        // setUiElements and the copied-from line.
        viewModel.loadWorkout(mWorkout)

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_workout_summary, container, false)

        view?.also {
            // The root view takes the transition name from the arguments so the shared-element
            // transition can find it; without the argument it gets none.
            arguments?.getString(ARG_TRANSITION_NAME)?.let { transitionName ->
                ViewCompat.setTransitionName(it, transitionName)
            }
        }

        return view
    }

    /**
     * Fills every summary field from mWorkout and installs the click handlers. It needs the view
     * to exist, because each lookup goes through requireView. It runs again on every emitted
     * workout and replaces the listeners each time.
     */
    internal fun setUiElements() {

        // Date
        requireView().findViewById<TextView>(R.id.textDate)
                .text = mWorkout.getLocalizedDateString()

        // Total Time
        requireView().findViewById<TextView>(R.id.textTime)
                .text = if (mWorkout.getTotalTime() <= 0) "-"
        else SystemHelper.long_time_str(mWorkout.getTotalTime())

        // Total Length
        requireView().findViewById<TextView>(R.id.textDistance)
                .text = if (mWorkout.laps <= 0) "-"
        else getString(if (mWorkout.poolLength.unit == PoolLength.Unit.yard)
                    R.string.distance_syd else R.string.distance_sm,
                nf.format( mWorkout.laps * mWorkout.poolLength.value ))

        // Total Calories
        userSetting?.also {
            // Calories come from the workout and the user's weight; zero or less shows "-".
            requireView().findViewById<TextView>(R.id.textCalories)
                .text = if (mWorkout.getTotalCalories(it.userWeightInt.toDouble()) <= 0) "-"
                else getString(R.string.calories_d_kcal, mWorkout.getTotalCalories(it.userWeightInt.toDouble()).toInt())
        }


        // Total Power
        requireView().findViewById<TextView>(R.id.textTotalPower)
                .text = if (mWorkout.avgPower <= 0) "-"
                else getString(R.string.Power_d_W, mWorkout.avgPower)

        // Power per sensor type
        val powers = arrayOf<TextView>(
            requireView().findViewById<TextView>(R.id.textPower0),
            requireView().findViewById<TextView>(R.id.textPower1),
            requireView().findViewById<TextView>(R.id.textPower2),
            requireView().findViewById<TextView>(R.id.textPower3),
            requireView().findViewById<TextView>(R.id.textPower4),
            requireView().findViewById<TextView>(R.id.textPower5)
        )

        // sensorIdPower is indexed by sensor id, and each sensor's type picks one of the six
        // fields. Types outside 0 to 5 and powers of zero or less are skipped. When two sensors
        // share a type, the later index wins, and fields with no sensor keep the layout's text.
        for (i in mWorkout.sensorIdPower.indices) {
            val sensorType = mWorkout.getSensorTypeById(i)
            val power = mWorkout.sensorIdPower[i]

            if (power <= 0 || sensorType < 0 || 6 <= sensorType) continue
            powers[sensorType].text = getString(R.string.Power_d_W, power.roundToInt())
        }

        // Pace
        requireView().findViewById<TextView>(R.id.textPace).text =
            if (mWorkout.laps <= 0) "-"
            else {
                // Pace is time per 100 pool units: a totalTime of 1200 over 40 laps of 25 gives
                // 100 * 1200 / 1000 = 120, formatted by short_time_str. The laps check above keeps
                // the laps factor of the divisor from being zero.
                getString(
                    if (mWorkout.poolLength.unit == PoolLength.Unit.yard)
                        R.string.pace_s_100yd else R.string.pace_s_100m,
                    SystemHelper.short_time_str(
                        context,
                        100 * mWorkout.totalTime / (mWorkout.poolLength.value * mWorkout.laps)
                    )
                )
            }

        // The video tab is shown whatever videos the workout holds.
        requireView().findViewById<ImageView>(R.id.tabVideo).visibility = View.VISIBLE

        // Stream and Collectors need API 24, so the clip log is skipped on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "Video clips : " + mWorkout
                .videoClips.stream()
                .map { it.toString() }
                .collect(Collectors.joining(", ")))
        }


        // Distance Len Adjust on Click
        val poolLengthArray: Array<String?> = arrayOfNulls( PoolLength.options.size )
        // Stays -1 when the workout's pool length matches no option, and is passed on to the
        // picker as -1.
        var curPoolLengthIndex = -1
        for (i in poolLengthArray.indices) {
            val v = PoolLength.get(i)

            if (v == mWorkout.poolLength) {
                curPoolLengthIndex = i
            }

            // Each label uses the option's own unit, yards or meters, with nf's fraction rules.
            poolLengthArray[i] = getString(if (PoolLength.get(i).unit == PoolLength.Unit.yard)
                    R.string.distance_syd else R.string.distance_sm,
                    nf.format(PoolLength.get(i).value))
        }


        // The picked index is the index into PoolLength options, because poolLengthArray was
        // built in the same order.
        requireView().findViewById<TextView>(R.id.textDistance)
            .setOnClickListener(PoolLengthClickListener(this, poolLengthArray.requireNoNulls(), curPoolLengthIndex))

        // Tabs
        requireView().findViewById<ImageView>(R.id.tabLaps).setOnClickListener {
            if (lapsFragment == null)
                lapsFragment = WorkoutLapsFragment.newInstance( mWorkout )

            parentFragmentManager
                .beginTransaction()
                .add(R.id.content_frame, lapsFragment!!)
                .addToBackStack(lapsFragment!!.javaClass.name)
                .commit()

            // executePendingTransactions runs the commit at once instead of on a later main-loop
            // pass.
            parentFragmentManager.executePendingTransactions()
        }

        requireView().findViewById<ImageView>(R.id.tabChart).setOnClickListener {
            // The chart screen is started without extras.
            val chartIntent = Intent(context, WorkoutChartActivity::class.java)
            context?.startActivity(chartIntent)
        }

        requireView().findViewById<ImageView>(R.id.tabVideo).setOnClickListener {
            val videoProcessingIntent = Intent(context, VideoChartActivity::class.java)
            videoProcessingIntent.putExtra("ARG_USER_ID", mWorkout.userID )
            videoProcessingIntent.putExtra("ARG_SWIM_TIME", mWorkout.swimTime)
            videoProcessingIntent.putExtra("ARG_FILE_PATH", mWorkout.getSealFile(context))
            videoProcessingIntent.putExtra("ARG_COPIED_FROM", mWorkout.copiedFromUserID)
            // The offsets are copied into a HashMap so they go into the Intent as a Serializable
            // extra.
            videoProcessingIntent.putExtra("ARG_VIDEO_OFFSET_MAP", HashMap(mWorkout.videoOffsetMap))
            // The result comes back to the launcher registered in onCreate, which reloads the
            // workout when it was modified.
            videoChartActivityResultLauncher?.launch(videoProcessingIntent)
        }
    }

    /**
     * Draws one yellow bar per entry in last30DaysMeters, with x as the list index and height as
     * meters, and labels each x with the entry's date. A null list leaves the chart untouched.
     */
    private fun setupLast30DaysChart(last30DaysChart: BarChart) {
        // BarChart

        val data = BarData()

        if (last30DaysMeters == null) return

        val chartDate: Array<Date?> = arrayOfNulls(last30DaysMeters!!.size)

        val entries: MutableList<BarEntry> = ArrayList()
        for (i in last30DaysMeters!!.indices) {

            val dayMeters = last30DaysMeters!![i]

            entries.add(BarEntry(i.toFloat(), dayMeters.second.toFloat()))

            // The stored time is in seconds, and Date takes milliseconds: 60 seconds become 60000.
            chartDate[i] = Date(dayMeters.first * 1000)
        }
        val dataSet = BarDataSet(entries, "")
        dataSet.color = Color.YELLOW
        dataSet.setDrawValues(false) // text on bars
        data.addDataSet(dataSet)

        last30DaysChart.data = data
        last30DaysChart.fitScreen()

        val rightAxis = last30DaysChart.axisRight
        rightAxis.isEnabled = false

        val legend = last30DaysChart.legend
        legend.isEnabled = false

        val description = last30DaysChart.description
        description.isEnabled = false

        val leftAxis = last30DaysChart.axisLeft
        leftAxis.textColor = Color.WHITE
        leftAxis.axisLineWidth = 1.5f
        leftAxis.axisLineColor = Color.WHITE
        leftAxis.setDrawGridLines(false)
        leftAxis.resetAxisMaximum()
        leftAxis.resetAxisMinimum()
        // Bars start from zero even when every day is high.
        leftAxis.axisMinimum = 0f

        val xAxis = last30DaysChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.axisLineColor = Color.WHITE
        xAxis.textColor = Color.WHITE
        xAxis.axisLineWidth = 1.5f
        // A granularity of 1 keeps labels on whole indices, one per bar.
        xAxis.granularity = 1f
        xAxis.setDrawGridLines(false)
        xAxis.labelRotationAngle = 22.5f

        // x values are indices into chartDate
        xAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                // An index past the array gives an empty label instead of throwing.
                val date = chartDate.getOrNull(value.toInt()) ?: return ""
                return DateFormat.getDateInstance(DateFormat.SHORT).format(date)
            }
        }

        last30DaysChart.setPinchZoom(false)
        last30DaysChart.setDrawGridBackground(false)


        last30DaysChart.invalidate()
    }

    /**
     * Downloads the workout's seal file in the background behind an indeterminate dialog, then
     * shows a toast saying whether the cloud had it. It returns once the download is launched, not
     * when it ends.
     */
    internal suspend fun downloadJson() {
        val context = context ?: return

        // The dialog is created on Main because views need the UI thread, and the caller may be on
        // any dispatcher.
        val progressDialog = withContext(Dispatchers.Main) {
            CustomProgressDialog.create(context, "", false)
        }
        progressDialog.isIndeterminate = true
        progressDialog.max = 100

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val userSetting = UserSetting(context)

                val file = S3Helper.downloadSealFile(context, userSetting.cacheUserAccount, mWorkout)

                // The dialog is hidden before the toast, whether or not a file came back.
                SystemHelper.hideProgressDialog(progressDialog)

                withContext(Dispatchers.Main) {

                    if (file == null) {
                        Toast.makeText(context, "There is no data in the cloud for this workout.", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, "The rawdata was downloaded successfully.", Toast.LENGTH_LONG).show()
                    }
                }

            } catch (e: Exception) {
                // Failures are only logged, and no toast is shown for them.
                e.printStackTrace()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        userSetting = UserSetting(context)

        // The host must implement OnFragmentInteractionListener; otherwise this cast throws
        // ClassCastException and attaching fails.
        onFragmentInteractionListener = context as OnFragmentInteractionListener

        // The progress states are shown once the container transform has ended.
        (sharedElementEnterTransition as? Transition)?.addListener(WorkoutSummaryTransitionListener(this, context))
    }

    /** After the JSON download the screen shows the workout, and the progress dialog closes. */
    internal fun onDownloadComplete(listener: TransferListener) {
        // With no dialog held, the screen is filled at once; otherwise finishDownload gets the
        // dialog. Which branch runs depends on the slot that onViewCreated and
        // downloadVideoFromCloud fill.
        progressDialog?.let { finishDownload(it) } ?: setUiElements()
    }

    /** OK on the failed-download dialog leaves the screen. */
    internal fun failedDialogOkListener(listener: TransferListener): DialogInterface.OnClickListener =
        PopBackOnClickListener(this)

    /**
     * Changes mWorkout in place, writes the whole workout to the phone only, then reloads on the
     * main thread so the observer redraws the screen. poolLengthIndex must be a valid PoolLength
     * option. The pool-length picker saves through updatePoolLength (UpdatePoolLength.kt), which
     * also saves to the cloud.
     */
    internal suspend fun updatePoolLengthLocally(poolLengthIndex: Int) {
        withContext(Dispatchers.IO) {
            // A detached fragment skips both the change and the write.
            val context = context ?: return@withContext

            mWorkout.poolLength = PoolLength.get(poolLengthIndex)
            // update writes the whole workout, unlike updateVideos, which writes only the video
            // fields.
            LocalDatabaseHelper(context).workoutTable.update(mWorkout)

            withContext(Dispatchers.Main) {
                viewModel.loadWorkout(mWorkout)
            }
        }
    }

    companion object {
        private const val ARG_WORKOUT = "arg_workout"
        private const val ARG_LAST30 = "arg_last30"
        private const val ARG_TRANSITION_NAME = "arg_transition_name"
        private const val ARG_SWIM_TIME = "arg_swim_time"

        val TAG = WorkoutSummaryFragment::class.java.simpleName

        /**
         * Only the transition name and the swim time go into the arguments. onCreate takes the
         * workout from SystemHelper.retrieveWorkout instead, so a fragment built here pops itself
         * when nothing is held there.
         */
        @JvmStatic
        fun newInstance(
                transitionName: String,
                swimTime: Long
        ): WorkoutSummaryFragment {
            return WorkoutSummaryFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TRANSITION_NAME, transitionName)
                    putLong(ARG_SWIM_TIME, swimTime)
                }
            }
        }

    }
}
