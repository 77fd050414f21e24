/*
 * Shows sensor datasets as force and power line charts kept in step with a list of video clips
 * played by ExoPlayer. One float, currentPosition, in chart x units (seconds), is the shared
 * timeline. The slider, chart gestures and buttons all move it through seekTo, which picks the
 * clip that covers the position, shows or hides the player and seeks the player inside that clip.
 * While playing, a Choreographer frame loop advances the position, keeps the player and sounds in
 * step, centres every chart on it and draws a dashed cursor. ControlMode decides which tool bars
 * fade in or out. Locking the video makes seeks rewrite the clip's startTime instead, and leaving
 * timestamp edit saves the change as a per-file offset.
 */
package com.zenrino.seal.VideoChart

import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.transition.Slide

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.zenrino.seal.ChartSelectViewFragment
import com.zenrino.seal.Helper.LineChartPlotter
import com.zenrino.seal.Helper.SystemHelper
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper
import com.zenrino.seal.LocalDatabase.SealRaw
import com.zenrino.seal.LocalDatabase.VideoClip
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.R
import com.zenrino.seal.Settings.UserSetting

import java.lang.ref.WeakReference

import kotlin.jvm.JvmStatic
import kotlin.math.roundToLong

import kotlinx.android.synthetic.main.fragment_video_chart.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Chart x values and currentPosition share one unit: updateDatasets maps samples to x, and render
 * adds elapsed seconds times playbackSpeed to currentPosition.
 */
class VideoChartFragment : Fragment() {
    internal val viewModel: VideoChartViewModel by activityViewModels()
    /**
     * The observer replaces this list whole, and preparePlayer adds one media item per clip in
     * this order, so currentVideoIndex is both a list index and an ExoPlayer window index.
     */
    internal var videoClips = ArrayList<VideoClip>()
    /**
     * Read by updateDatasets; an empty list clears both charts instead of plotting.
     */
    internal var datasets = ArrayList<SealRaw.SensorDataset>()
    /**
     * Filled in onViewCreated as force then power; this order matches the titles sent to
     * ChartSelectViewFragment and the chartIndex it reports back.
     */
    internal var charts: Array<LineChart> = arrayOf()

    /**
     * Indexed by sensor type; getSensorColorByType returns white for a type outside the array.
     */
    private var sensorTypeColors: IntArray = intArrayOf()

    /**
     * Y value at each chart's vertical centre, stored on translate; render passes it to moveViewTo
     * so the frame loop keeps the user's vertical pan, and a missing entry gives 0.
     */
    internal var currentMidY = HashMap<LineChart?, Float>()
    /**
     * -1 means no clip covers the position. syncPlayerVisibility acts only when a new index
     * differs from this one.
     */
    internal var currentVideoIndex = -1

    private var player: SimpleExoPlayer? = null

    /**
     * Kept inside minPosition..maxPosition by render each frame.
     */
    internal var currentPosition = 0f
    /**
     * Pending seek, stored while the player is not ready; playerListener applies it once the state
     * is READY, and only if both fields are set.
     */
    private var playerSeekTargetWindowIndex: Int? = null
    private var playerSeekTargetMillis: Long? = null
    /**
     * Render clamps currentPosition into this range. While both keep their initial 0, the position
     * stays at 0.
     */
    internal var minPosition = 0f
    internal var maxPosition = 0f

    @Suppress("SpellCheckingInspection")
    private lateinit var slowMoAudioPlayer: MediaPlayer

    /**
     * Exponential average of frame rate, 0.8 old plus 0.2 new. Example: from 0 with steady 16.67
     * ms frames it reads 12, then 21.6, and tends to 60.
     */
    var fps = 0.0
    /**
     * True while playing, so frameCallback reposts itself. When false, only single frames queued
     * by postNextFrame run.
     */
    var shouldPostNextFrame = false
    /**
     * Null at the start of a run, so the first frame sees a delta of 0 and does not jump the
     * position.
     */
    var lastFrameTimeNanos: Long? = null

    /**
     * The fragment's own play state, apart from the player's isPlaying. render starts or pauses
     * the player so the two agree.
     */
    internal var isPlaying: Boolean = false

    internal var controlMode = ControlMode.PLAYBACK
        set(value) {
            field = value
            controlModeDidSet(value)
        }

    internal var isLockingVideo = false
        set(value) {
            field = value
            btnLockVideoTime.alpha = if (value) 1f else 0.5f
        }


    /**
     * Multiplies the time added each frame. A negative value rewinds, and only a positive value is
     * passed to ExoPlayer.
     */
    internal var playbackSpeed = 1.0f
    /**
     * Start time the edited clip is compared with. While null, both reset and saving the offset do
     * nothing.
     */
    internal var currentVideoOriginalStartTime: Float? = null

    internal val currentVideoClip: VideoClip?
        get() {
            val size = videoClips.size
            return if (currentVideoIndex < 0 || size <= currentVideoIndex) null
            else videoClips[currentVideoIndex]
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
        sensorTypeColors = resources.getIntArray(R.array.sensor_type_colors)
        context?.let {
            // Looping, so the sound lasts as long as slow play does.
            slowMoAudioPlayer = MediaPlayer.create(it, R.raw.slowmo_audio).apply {
                isLooping = true
            }
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video_chart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        textView.visibility = View.GONE
        // A background tap toggles between no tools and playback tools. Drawing and timestamp edit
        // ignore it, so their tool bars stay up.
        view.setOnClickListener {
            controlMode = when (controlMode) {
                ControlMode.NONE -> ControlMode.PLAYBACK
                ControlMode.PLAYBACK, ControlMode.PLAYBACK_ALPHA -> ControlMode.NONE
                else -> controlMode
            }
        }

        btnPlay.setOnClickListener {
            // Pausing is always allowed, but play does not start while the video is locked.
            if (isPlaying)
                pause()
            else if (!isLockingVideo)
                play()
        }

        btnFastForward.setOnClickListener {
            // Speeds are set before play. At -2 render keeps ExoPlayer paused and seeks it each
            // frame instead of playing it.
            playbackSpeed = 2f
            play()
        }

        btnFastRewind.setOnClickListener {
            playbackSpeed = -2f
            play()
        }

        btnPlaybackSpeed.setOnClickListener(SpeedPickerClickListener(this))

        btnView.setOnClickListener {
            // Sends chart titles, the labels of each chart's datasets, each chart's visibility and
            // each dataset's visibility. Choices come back through videoChartViewSelectedListener.
            val fragment = ChartSelectViewFragment.newInstance(
                arrayOf(getString(R.string.Force), getString(R.string.Power)),
                // A cleared chart (no datasets) has no data and so no sensors to list.
                charts.map { it.data?.dataSetLabels ?: arrayOf() }.toTypedArray(),
                charts.map { it.visibility == View.VISIBLE }.toBooleanArray(),
                charts.map { chartData ->
                    chartData.data?.dataSets?.map { it.isVisible }?.toBooleanArray() ?: booleanArrayOf()
                }.toTypedArray())
            fragment.enterTransition = Slide(Gravity.END)
            fragment.listener = videoChartViewSelectedListener

            parentFragmentManager
                .beginTransaction()
                .add(
                    R.id.video_chart_content_frame,
                    fragment, ChartSelectViewFragment::class.java.simpleName
                )
                .addToBackStack(ChartSelectViewFragment::class.java.simpleName)
                .commit()

        }

        drawingSurface.isInteractionEnabled = false

        // The saved offset grows by the clip's shift: new = old + startTime - original start.
        // Example: saved 1.5, original start 10.0, edited start 10.8 gives 2.3. The offset is
        // keyed by the file name without extension. It is written through the table and into the
        // view model, then saveWorkout runs on the IO dispatcher. Without a context, clip,
        // original start or swimTime, only the lock is cleared and the mode returns to playback.
        btnExitEditTimestamp.setOnClickListener {
            isLockingVideo = false
            val clip = currentVideoClip
            if (clip != null) {
                val originStartTime = currentVideoOriginalStartTime
                if (originStartTime != null) {
                    context?.let { context ->
                        val swimTime = viewModel.swimTime
                        if (swimTime != null) {
                            val helper = LocalDatabaseHelper(context)
                            // The Workout passed to get carries only the cached user email and
                            // swimTime.
                            val workout = helper.workoutTable.get(Workout().apply {
                                val userSetting = UserSetting(context)
                                userID = userSetting.cacheUserEmail
                                this.swimTime = swimTime
                            })
                            workout.videoOffsetMap[clip.file.nameWithoutExtension] =
                                (workout.videoOffsetMap[clip.file.nameWithoutExtension]
                                    ?: 0f) + clip.startTime - originStartTime
                            helper.workoutTable.put(workout)
                            viewModel.videoOffsetMap.putAll(workout.videoOffsetMap)
                            viewModel.isWorkoutModified = true

                            lifecycleScope.launch(Dispatchers.IO) {
                                saveWorkout(workout)
                            }
                        }
                    }
                }
            }
            controlMode = ControlMode.PLAYBACK
        }

        btnLockVideoTime.setOnClickListener {
            isLockingVideo = !isLockingVideo
        }

        btnResetVideoTime.setOnClickListener {
            // Restores the stored start, then reseeks with the lock lifted so the player moves to
            // the matching frame.
            currentVideoOriginalStartTime?.let {
                currentVideoClip?.apply {
                    startTime = it
                }

                seekPlayerToCurrentPosition()
            }

        }

        btnDraw.setOnClickListener {
            // Only DRAWING mode turns on interaction with drawingSurface, through
            // refreshDrawingMode.
            controlMode = ControlMode.DRAWING

            refreshDrawingMode()
        }

        btnExitDraw.setOnClickListener {
            // Leaving drawing mode erases what was drawn.
            drawingSurface.clear()
            controlMode = ControlMode.PLAYBACK
            refreshDrawingMode()
        }

        btnDrawLine.setOnClickListener {
            drawingSurface.action = DrawingSurface.Action.DRAW_LINE

            refreshDrawingMode()
        }

        btnMeasAngle.setOnClickListener {
            drawingSurface.action = DrawingSurface.Action.MEAS_ANGLE

            refreshDrawingMode()
        }

        btnMove.setOnClickListener {
            drawingSurface.action = DrawingSurface.Action.MOVE

            refreshDrawingMode()
        }

        btnColor.setOnClickListener(ColorPickerClickListener(this))


        btnAlpha.setOnClickListener {
            // Shows or hides the alpha slider tool bar, which controlModeDidSet adds for
            // PLAYBACK_ALPHA.
            controlMode = if (controlMode == ControlMode.PLAYBACK_ALPHA)
                ControlMode.PLAYBACK
            else
                ControlMode.PLAYBACK_ALPHA

            refreshDrawingMode()
        }

        alphaSlider.apply {
            value = 0.5f
            setLabelFormatter(PercentLabelFormatter)
            // Above the middle the video fades out, below it the charts fade out
            addOnChangeListener { _, value, _ ->
                if (value > 0.5) {
                    linearLayout.alpha = 1f
                    playerView.alpha = (1f - value) * 2
                } else {
                    playerView.alpha = 1f
                    linearLayout.alpha = value * 2
                }
            }
        }

        btnVideoLibrary.setOnClickListener {
            ViewCompat.setTransitionName(it, "shared_element_container")
            val fragment = VideoLibraryFragment.newInstance().apply {
                enterTransition = Slide(Gravity.RIGHT)
                parentVideoClickListener = videoLibraryClickListener
            }


            parentFragmentManager
                .beginTransaction()
                .add(
                    R.id.video_chart_content_frame,
                    fragment, VideoLibraryFragment::class.java.simpleName
                )
                .addToBackStack(VideoLibraryFragment::class.java.simpleName)
                .commit()
        }

        charts = arrayOf(forceChart, powerChart)

        for (lineChart in charts) {
            lineChart.apply {
                LineChartPlotter.lineChartInit(this)
                legend.isEnabled = true
                description.isEnabled = true
                description.setPosition(
                    8f * resources.getDimensionPixelSize(R.dimen.one_dp),
                    14f * resources.getDimensionPixelSize(R.dimen.one_dp)
                )
                // Leaves room above the plot for the description placed 14 dp down.
                setExtraTopOffset(8f * resources.getDimensionPixelSize(R.dimen.one_dp))
                // X values are seconds, shown through short_time_str.
                xAxis.valueFormatter = object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        return SystemHelper.short_time_str(activity, value.toDouble())
                    }
                }
            }
        }

        forceChart.description.text = getString(R.string.Force)
        powerChart.description.text = getString(R.string.Power)

        context?.let { context ->
            slider.setLabelFormatter(ShortTimeLabelFormatter(context))
        }
        slider.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                seekTo(slider, value)
            }
        }


        // Only acts if a player already exists; preparePlayer adds the listener to every player it
        // builds.
        player?.addListener(playerListener)

        viewModel.videoClips.observe(viewLifecycleOwner, Observer<ArrayList<VideoClip>?> {
            // Resets the index to -1 and hides the player before the new clips load. The later
            // seekTo then finds the clip for the current position again.
            syncPlayerVisibility(-1)
            videoClips = if (it != null) it else ArrayList()
            preparePlayer()
            player?.play()
            player?.pause()
            seekTo(this, currentPosition)
            // Draws one frame so charts and player show the position without playback.
            postNextFrame()

            btnAlpha.visibility = if (videoClips.isNotEmpty()) View.VISIBLE else View.GONE
            // Shown when there are clips or when copiedFrom is null or empty.
            btnVideoLibrary.visibility =
                if (videoClips.isNotEmpty() || viewModel.copiedFrom.isNullOrEmpty()) View.VISIBLE else View.GONE
        })

        viewModel.datasets.observe(viewLifecycleOwner, DatasetsObserver(this))

        // Starts hidden; the chart selector can show it.
        powerChart.visibility = View.GONE


        // Set last, so the setter fades in the playback tools now that the views exist.
        controlMode = ControlMode.PLAYBACK
    }

    /**
     * Releases any old player, builds one bound to playerView with playerListener, then loads one
     * media item per clip in list order and prepares it.
     */
    private fun preparePlayer() {
        player?.release()
        context?.let {
            player = SimpleExoPlayer.Builder(it).build().apply {
                playerView.player = this
                addListener(playerListener)
            }
        }

        player?.apply {
            videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            clearMediaItems()
            videoClips.map { MediaItem.fromUri(Uri.fromFile(it.file)) }
                .forEach { addMediaItem(it) }
            prepare()
        }
    }


    /**
     * Applies a seek stored while the player was loading. Both fields are cleared before seeking,
     * so the seek runs once.
     */
    private val playerListener = object : Player.EventListener {
        override fun onPlaybackStateChanged(state: Int) {
            super.onPlaybackStateChanged(state)
            Log.d(VideoChartFragment::class.java.simpleName, "player state $state")
            if (state == Player.STATE_READY) {
                playerSeekTargetWindowIndex?.let { windowIndex ->
                    playerSeekTargetMillis?.let { position ->
                        playerSeekTargetMillis = null
                        playerSeekTargetWindowIndex = null
                        player?.seekTo(windowIndex, position)
                    }
                }
            }
        }
    }

    /**
     * Lets the surface take touches only in DRAWING mode, marks the chosen tool at full alpha and
     * tints the colour button with the current colour.
     */
    internal fun refreshDrawingMode() {
        drawingSurface.isInteractionEnabled = controlMode == ControlMode.DRAWING

        btnDrawLine.alpha = if (drawingSurface.action == DrawingSurface.Action.DRAW_LINE) 1f else 0.5f
        btnMeasAngle.alpha = if (drawingSurface.action == DrawingSurface.Action.MEAS_ANGLE) 1f else 0.5f
        btnMove.alpha = if (drawingSurface.action == DrawingSurface.Action.MOVE) 1f else 0.5f
        btnColor.iconTint = ColorStateList.valueOf(drawingSurface.color)
    }

    private fun controlModeDidSet(mode: ControlMode) {
        // Example: PLAYBACK to DRAWING fades out the playback and main bars and fades in the draw
        // bar. Only views whose visibility must change animate.
        val duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        val allRelatedViews = hashSetOf<View>(
            mainToolView, playbackToolView, alphaSliderLayout,
            drawToolView, editTimestampToolView)
        val enabledViews = when (controlMode) {
            ControlMode.NONE -> hashSetOf()
            ControlMode.PLAYBACK -> hashSetOf(playbackToolView, mainToolView)
            ControlMode.PLAYBACK_ALPHA -> hashSetOf(playbackToolView, mainToolView, alphaSliderLayout)
            ControlMode.DRAWING -> hashSetOf(drawToolView)
            ControlMode.EDIT_TIMESTAMP -> hashSetOf(playbackToolView, editTimestampToolView)
        }

        allRelatedViews.subtract(enabledViews).forEach {
            if (it.visibility == View.VISIBLE) {
                it.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .setListener(ControlModeAnimatorListener(it))
            }
        }

        enabledViews.forEach {
            if (it.visibility != View.VISIBLE) {
                // A hidden view is made visible at alpha 0 first, so it fades in instead of
                // popping.
                it.alpha = 0f
                it.visibility = View.VISIBLE
                it.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .setListener(null)
            }
        }
    }

    /**
     * One frame; the loop reposts only when shouldPostNextFrame is true.
     */
    private fun postNextFrame() {
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    private fun startRender() {
        shouldPostNextFrame = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    private val frameCallback = object : Choreographer.FrameCallback {
        // render gets the previous frame time before it is replaced. When the loop stops, the
        // stored time is cleared so the next run starts from delta 0.
        override fun doFrame(frameTimeNanos: Long) {
            render(lastFrameTimeNanos, frameTimeNanos)
            if (shouldPostNextFrame) {
                lastFrameTimeNanos = frameTimeNanos
                Choreographer.getInstance().postFrameCallback(this)
            } else lastFrameTimeNanos = null
        }
    }

    private fun stopRender() {
        shouldPostNextFrame = false
    }

    internal fun play() {
        // Aligns the player with the position before play begins. The player itself starts in
        // render, which sets playWhenReady.
        seekTo(btnPlay, currentPosition)

        // PlaybackParameters takes only a positive speed, so rewind leaves the player's speed as
        // it was.
        if (playbackSpeed > 0) {
            player?.apply { playbackParameters = PlaybackParameters(this@VideoChartFragment.playbackSpeed) }
        }
        isPlaying = true
        // isPlaying is already true here, so this always sets the pause icon.
        btnPlay.icon =
            if (isPlaying) context?.let { ContextCompat.getDrawable(it, R.drawable.ic_pause) }
            else context?.let { ContextCompat.getDrawable(it, R.drawable.ic_play_arrow) }

        startRender()
    }

    internal fun pause() {
        // Resyncs before stopping. The frame already queued still runs once, with
        // shouldPostNextFrame false.
        seekTo(btnPlay, currentPosition)

        isPlaying = false
        btnPlay.icon =
            if (isPlaying) context?.let { ContextCompat.getDrawable(it, R.drawable.ic_pause) }
            else context?.let { ContextCompat.getDrawable(it, R.drawable.ic_play_arrow) }

        player?.pause()
        stopRender()
    }

    /**
     * sender is whoever started the seek; every other chart gets a synthetic touch-down. Locked,
     * the clip index is found before the position moves, so the current clip stays chosen even
     * past its ends. Unlocked, it is found at the new position. Then a single frame is drawn
     * unless the loop is running.
     */
    internal fun seekTo(sender: Any?, position: Float) {
        // A synthetic touch-down stops any ongoing fling on the other charts
        for (chart in charts) {
            if (sender != chart) {
                chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            }
        }

        val newVideoIndex =
            if (isLockingVideo) {
                val videoIndex = getCurrentVideoIndex()
                currentPosition = position
                videoIndex
            } else {
                currentPosition = position
                getCurrentVideoIndex()
            }
        syncPlayerVisibility(newVideoIndex)
        syncPlayerTimestamp(newVideoIndex)

        if (!shouldPostNextFrame)
            postNextFrame()
    }

    /**
     * Acts only on a change of index. Moving off every clip hides and pauses the player and leaves
     * timestamp edit by clicking its exit button, which saves any offset.
     */
    private fun syncPlayerVisibility(videoIndex: Int) {
        if (videoIndex != currentVideoIndex) {
            currentVideoIndex = videoIndex
            if (videoIndex < 0 || videoClips.size <= videoIndex) {
                playerView.visibility = View.GONE

                if (player != null && player!!.isPlaying) {
                    player?.pause()
                }

                if (controlMode == ControlMode.EDIT_TIMESTAMP)
                    btnExitEditTimestamp.performClick()
            } else
                playerView.visibility = View.VISIBLE
        }
    }

    /**
     * Callers run syncPlayerVisibility first, so currentVideoClip is the clip at videoIndex.
     * Locked: startTime = position - player seconds, e.g. 12.0 - 3.5 gives 8.5. Unlocked: target =
     * (position - startTime) * 1000, e.g. (12.0 - 8.5) gives 3500 ms.
     */
    private fun syncPlayerTimestamp(videoIndex: Int) {
        currentVideoClip?.apply {
            if (isLockingVideo) {
                val playerVideoTimestampSecond =
                    player?.currentPosition?.div(1000f) ?: return
                startTime =
                    currentPosition - playerVideoTimestampSecond

                return
            }

            val targetMillis =
                ((currentPosition - startTime) * 1000).roundToLong()

            Log.d(VideoChartFragment::class.java.simpleName, "syncPlayerTimestamp videoIndex:$videoIndex targetMillis:$targetMillis playbackState:${player?.playbackState}")
            // A position before the clip's start means no seek.
            if (targetMillis < 0) return

            if (player?.playbackState == Player.STATE_READY
                || player?.playbackState == Player.STATE_ENDED
            ) {
                player?.seekTo(videoIndex, targetMillis)
            } else {
                // The player cannot take the seek yet, so it is stored for playerListener.
                playerSeekTargetWindowIndex = videoIndex
                playerSeekTargetMillis = targetMillis
            }

        }
    }

    private fun getSensorColorByType(type: Int): Int {
        return if (type in sensorTypeColors.indices) {
            sensorTypeColors[type]
        } else Color.WHITE
    }

    /**
     * Clip ranges include both ends. The current clip wins while it still covers the position, so
     * overlaps do not flip clips. Otherwise the first covering clip is used, or -1.
     */
    private fun getCurrentVideoIndex(): Int {
        val clip = currentVideoClip
        return if (clip != null && (currentPosition >= clip.startTime && currentPosition <= clip.endTime)) {
            currentVideoIndex
        } else {
            videoClips.indexOfFirst {
                it.startTime <= currentPosition && currentPosition <= it.endTime
            }
        }
    }

    private fun render(lastFrameTimeNanos: Long?, currentFrameTimeNanos: Long) {
        val deltaNanos =
            currentFrameTimeNanos - (lastFrameTimeNanos ?: currentFrameTimeNanos)
        if (deltaNanos > 0) {
            fps = 0.8 * fps + 0.2 * (1e9 / deltaNanos)
        }
        val deltaSeconds = deltaNanos.toDouble() / 1_000_000_000L.toDouble()

        val videoIndex = getCurrentVideoIndex()
        syncPlayerVisibility(videoIndex)
        if (isPlaying) {
            // Example: speed 2 and a 16 ms frame move the position by 0.032 s.
            currentPosition += deltaSeconds.toFloat() * playbackSpeed

            // Leaving the range pauses, and the clamp below leaves the position on the bound.
            if (currentPosition !in minPosition..maxPosition) {
                pause()
            }
        }
        currentPosition = currentPosition.coerceIn(minPosition, maxPosition)

        player?.apply {
            // Sound plays only at 1x.
            volume = if (this@VideoChartFragment.playbackSpeed == 1f) 1f else 0f

            // ExoPlayer is not run backwards: while rewinding it stays paused and is seeked to the
            // position every frame.
            if (this@VideoChartFragment.playbackSpeed < 0) {
                if (this@VideoChartFragment.isPlaying) {
                    if (isPlaying) {
                        pause()
                    }
                    syncPlayerTimestamp(videoIndex)
                }
            } else {
                // The slow-motion sound plays only during forward play below 1x.
                when {
                    this@VideoChartFragment.isPlaying && this@VideoChartFragment.playbackSpeed < 1 -> {
                        if (!slowMoAudioPlayer.isPlaying) {
                            slowMoAudioPlayer.start()
                        }
                    }
                    this@VideoChartFragment.isPlaying && this@VideoChartFragment.playbackSpeed >= 1 || !this@VideoChartFragment.isPlaying -> {
                        if (slowMoAudioPlayer.isPlaying) {
                            slowMoAudioPlayer.pause()
                        }
                    }
                }

                // Starts the player when the fragment plays but the player does not; this seekTo
                // is the player's own, with the offset inside the clip.
                if (this@VideoChartFragment.isPlaying && !playWhenReady) {
                    val clip = currentVideoClip
                    if (clip != null) {
                        playWhenReady = true
                        seekTo(videoIndex, ((this@VideoChartFragment.currentPosition - clip.startTime) * 1000).roundToLong())
                    }
                } else if (!this@VideoChartFragment.isPlaying && isPlaying) {
                    pause()
                }
            }
        }

        // Clamped so a position outside the slider's range still gives a value inside it.
        slider.value = currentPosition.coerceIn(slider.valueFrom, slider.valueTo)

        // Centres each chart: left edge = position - visible range / 2, e.g. position 30 with a 10
        // s range starts at 25. All limit lines are removed first, so only one cursor shows.
        for (chart in charts) {
            val visibleXRange = chart.visibleXRange
            val xOffset = currentPosition - visibleXRange / 2
            val yOffset = currentMidY[chart] ?: 0f

            chart.moveViewTo(xOffset, yOffset, chart.axisLeft.axisDependency)
            chart.xAxis.removeAllLimitLines()
            val cursorLine = LimitLine(currentPosition)
            cursorLine.lineColor = Color.WHITE
            cursorLine.enableDashedLine(10f, 10f, 0f)
            context?.let {
                cursorLine.label = SystemHelper.precise_time_str(it, currentPosition.toDouble())
            }

            cursorLine.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
            cursorLine.textColor = Color.WHITE
            cursorLine.textSize = 12f
            chart.xAxis.addLimitLine(cursorLine)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops playback and the frame loop when the fragment is paused.
        if (isPlaying) {
            pause()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // A player released in onStop is built again for the clips, at the current position.
        if (player == null && videoClips.isNotEmpty()) {
            preparePlayer()
            seekPlayerToCurrentPosition()
        }
    }

    /**
     * Seeks to currentPosition unlocked, so that syncPlayerTimestamp moves the player there. Left
     * locked, it would instead rewrite the clip's startTime from the player position, undoing a
     * reset of it.
     */
    private fun seekPlayerToCurrentPosition() {
        val wasLockingVideo = isLockingVideo
        isLockingVideo = false
        seekTo(this, currentPosition)
        isLockingVideo = wasLockingVideo
    }

    override fun onStop() {
        super.onStop()
        player?.stop()
        player?.release()
        // Set to null so onStart knows to build a player again.
        player = null
    }

    /**
     * Builds one force and one power series per dataset, in dataset order, so sensor flags from
     * the chart selector index the same datasets. X is (sample index + sampleCountOffset) / 50,
     * e.g. index 100 with offset 25 gives 2.5. Axes are then lined up and ChartSetupRunnable is
     * posted to the main looper.
     */
    internal fun updateDatasets() {
        if (datasets.isEmpty()) {
            powerChart.clear()
            forceChart.clear()
            return
        }

        val forceDatasets = ArrayList<ArrayList<Entry>>()
        val powerDatasets = ArrayList<ArrayList<Entry>>()
        val forceTypeColors = ArrayList<Int>()
        val powerTypeColors = ArrayList<Int>()
        val forceSensorLabels = ArrayList<String>()
        val powerSensorLabels = ArrayList<String>()
        for (dataset in datasets) {
            forceDatasets.add(
                ArrayList(dataset.forceArray
                    .mapIndexed { index, value ->
                        Entry(
                            (index + dataset.sampleCountOffset).toFloat() / 50f,
                            value.toFloat()
                        )
                    }
                ))
            forceTypeColors.add(getSensorColorByType(dataset.sensorType))
            forceSensorLabels.add(Workout.sensorTypeToString(context, dataset.sensorType))

            powerDatasets.add(
                ArrayList(dataset.powerArray
                    .mapIndexed { index, value ->
                        Entry(
                            (index + dataset.sampleCountOffset).toFloat() / 50f,
                            value.toFloat()
                        )
                    }
                ))
            powerTypeColors.add(getSensorColorByType(dataset.sensorType))
            powerSensorLabels.add(Workout.sensorTypeToString(context, dataset.sensorType))
        }

        LineChartPlotter.setLineChartDataSet(
            forceChart,
            forceDatasets,
            forceSensorLabels,
            forceTypeColors
        )
        LineChartPlotter.setLineChartDataSet(
            powerChart,
            powerDatasets,
            powerSensorLabels,
            powerTypeColors
        )

        tidyAxis()

        Handler(Looper.getMainLooper()).also {
            it.post(ChartSetupRunnable(it, this@VideoChartFragment))
        }
    }

    /**
     * Gives every chart the largest left offset plus 8 and the smallest right offset, so their
     * plot areas start at the same left edge; the bottom offset also gains 8. Charts with no
     * viewport handler are skipped.
     */
    private fun tidyAxis() {
        val leftAxisOffset = charts.maxByOrNull { it.viewPortHandler?.offsetLeft() ?: 0f }?.viewPortHandler?.offsetLeft()
        val rightAxisOffset = charts.minByOrNull { it.viewPortHandler?.offsetRight() ?: 0f }?.viewPortHandler?.offsetRight()

        if (leftAxisOffset != null && rightAxisOffset != null)  {
            charts.forEach { it.takeIf { it.viewPortHandler != null }?.apply {
                setViewPortOffsets(leftAxisOffset + 8f, viewPortHandler.offsetTop(),
                    rightAxisOffset, viewPortHandler.offsetBottom() + 8f)
                invalidate()
            } }
        }
    }


    companion object {
        @JvmStatic
        fun newInstance(): VideoChartFragment {
            return VideoChartFragment().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }

    /**
     * chartIndex follows the order of charts. The flags are applied to the chart's data by index,
     * so the chart must have data with at least as many datasets as there are flags.
     */
    private val videoChartViewSelectedListener = object : ChartSelectViewFragment.ChartViewSelectedListener {
        override fun onChartSelected(chartIndex: Int, selected: Boolean) {
            charts[chartIndex].visibility = if (selected) View.VISIBLE else View.GONE
        }

        override fun onSensorTypeForChartSelected(
            chartIndex: Int,
            sensorTypeSelected: BooleanArray
        ) {
            charts[chartIndex].apply {
                for (index in sensorTypeSelected.indices) {
                    data.dataSets[index].isVisible = sensorTypeSelected[index]
                }
                invalidate()
            }
        }
    }

    /**
     * Given to each VideoLibraryFragment opened from the library button.
     */
    private val videoLibraryClickListener = VideoChartClickListener(this)

    /**
     * controlModeDidSet maps each mode to the tool bars it shows.
     */
    enum class ControlMode {
        NONE, PLAYBACK, PLAYBACK_ALPHA, DRAWING, EDIT_TIMESTAMP
    }

    /**
     * Holds its chart weakly and does nothing once the chart is gone. Panning or zooming seeks to
     * the centre of the visible x range.
     */
    inner class MyOnChartGestureListener(chart: LineChart) : OnChartGestureListener {
        private val chartRef = WeakReference(chart)

        override fun onChartGestureStart(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {

        }

        override fun onChartGestureEnd(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {

        }

        override fun onChartLongPressed(me: MotionEvent?) {

        }

        override fun onChartDoubleTapped(me: MotionEvent?) {

        }

        override fun onChartSingleTapped(me: MotionEvent?) {
            // Same toggle as the background tap.
            controlMode = when (controlMode) {
                ControlMode.NONE -> ControlMode.PLAYBACK
                ControlMode.PLAYBACK, ControlMode.PLAYBACK_ALPHA -> ControlMode.NONE
                else -> controlMode
            }
        }

        override fun onChartFling(me1: MotionEvent?, me2: MotionEvent?, velocityX: Float, velocityY: Float) {
            // Only logs the y values at the top and bottom of the plot.
            chartRef.get()?.let { chart ->
                val topValue = chart.getValuesByTouchPoint(
                    chart.viewPortHandler.contentLeft(), chart.viewPortHandler.contentTop(), YAxis.AxisDependency.LEFT)
                val bottomValue = chart.getValuesByTouchPoint(
                    chart.viewPortHandler.contentLeft(), chart.viewPortHandler.contentBottom(), YAxis.AxisDependency.LEFT)

                Log.d(VideoChartFragment::class.java.simpleName, "fling top ${topValue.y} bottom ${bottomValue.y}")
            }

        }

        override fun onChartScale(me: MotionEvent?, scaleX: Float, scaleY: Float) {
            chartRef.get()?.let {
                // Centre = highestVisibleX - range / 2, e.g. 40 - 10 / 2 = 35. The chart is the
                // sender, so it does not get the synthetic touch-down.
                seekTo(it, it.highestVisibleX - it.visibleXRange / 2)
            }
        }

        override fun onChartTranslate(me: MotionEvent?, dX: Float, dY: Float) {
            chartRef.get()?.let {
                seekTo(it, it.highestVisibleX - it.visibleXRange / 2)
                val topValue = it.getValuesByTouchPoint(it.viewPortHandler.contentLeft(), it.viewPortHandler.contentTop(), YAxis.AxisDependency.LEFT)
                val bottomValue = it.getValuesByTouchPoint(it.viewPortHandler.contentLeft(), it.viewPortHandler.contentBottom(), YAxis.AxisDependency.LEFT)

                // Example: top 100 and bottom 20 store 60, which render then keeps as this chart's
                // vertical centre.
                currentMidY[it] = ((topValue.y + bottomValue.y) / 2f).toFloat()
            }
        }
    }
}
