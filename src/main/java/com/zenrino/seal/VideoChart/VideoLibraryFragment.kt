/*
 * Shows the video clips held by a shared activity view model as a list, and lets the user play,
 * edit timestamps for, delete, add or upload them. Row button clicks go to the fragment's own
 * listener, which does the local work and then forwards the event to parentVideoClickListener, set
 * by the hosting code. The adapter reads the videoClips field by index; the view model's LiveData
 * replaces that field whenever its contents differ, and deletes remove entries from it directly.
 * Uploads send each clip's file through TransferUtility, show per-row progress through
 * uploadProgress, and on completion add the S3 key to the workout in DynamoDB and in the local
 * database when swimTime is set.
 */
package com.zenrino.seal.VideoChart

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapperConfig
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.zenrino.seal.Helper.alert
import com.zenrino.seal.Helper.confirm
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper
import com.zenrino.seal.LocalDatabase.VideoClip
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.R
import com.zenrino.seal.Settings.UserSetting
import com.zenrino.seal.aws.AWSMobileClient
import com.zenrino.seal.aws.DynamoDB.SealWorkoutTable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import kotlin.math.roundToLong


class VideoLibraryFragment : Fragment() {
    /**
     * Events raised by row buttons and the file picker; the same interface types both the
     * fragment's own handler and the parent callback.
     */
    interface VideoClickListener{
        fun onPlayClicked(position: Int)
        fun onEditTimestampClicked(position: Int)
        fun onDeleteClicked(position: Int)
        fun onVideoFilePicked(uri: Uri)
    }

    /**
     * Each forwarding call uses a safe call, so while this is null the events have only their
     * local effects, such as popping the back stack or deleting the file.
     */
    var parentVideoClickListener: VideoClickListener? = null

    /**
     * Created in onViewCreated; being lateinit, any access before then throws.
     */
    internal lateinit var viewAdapter: VideoRecyclerViewAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Scoped to the activity, so it holds the same instance the activity and its other fragments
     * get.
     */
    internal val viewModel by activityViewModels<VideoChartViewModel>()
    /**
     * Read by index by the adapter; the observer reassigns it as a whole, while delete removes
     * from it in place.
     */
    internal var videoClips = ArrayList<VideoClip>()
    /**
     * Registered in onCreate because activity-result launchers must be registered before the
     * fragment is started.
     */
    private var filePickerLauncher: ActivityResultLauncher<Array<String>>? = null

    /**
     * Handles row events inside the fragment before handing them to parentVideoClickListener.
     */
    private var videoClickListener = object: VideoClickListener {
        override fun onEditTimestampClicked(position: Int) {
            Log.d(VideoLibraryFragment::class.simpleName, "Edit timestamp $position")
            // The immediate pop runs synchronously, so this fragment is already gone from the back
            // stack when the parent handles the event.
            parentFragmentManager.popBackStackImmediate()
            parentVideoClickListener?.onEditTimestampClicked(position)
        }

        override fun onPlayClicked(position: Int) {
            Log.d(VideoLibraryFragment::class.simpleName, "Play $position")
            parentFragmentManager.popBackStackImmediate()
            parentVideoClickListener?.onPlayClicked(position)
        }

        override fun onDeleteClicked(position: Int) {
            Log.d(VideoLibraryFragment::class.simpleName, "Delete $position")
            // Nothing changes unless the user confirms; unlike play and edit, this path does not
            // pop the back stack.
            confirm(this@VideoLibraryFragment,
                getString(R.string.confirm_delete_video_title),
                getString(R.string.confirm_delete_video_message),
                getString(R.string.Yes),
                getString(R.string.No)) {
                if (it) {
                    // removeAt returns the removed clip, whose file is then deleted from storage;
                    // e.g. removing position 2 of 5 leaves 4 rows and shifts later clips up by
                    // one.
                    videoClips.removeAt(position).file.delete()
                    viewAdapter.notifyItemRemoved(position)
                    // When the reloaded list holds the same clips as the already-shortened local
                    // list, the observer sees no difference and does no full refresh.
                    viewModel.reloadVideoClips()
                    parentVideoClickListener?.onDeleteClicked(position)
                }
            }
        }

        // Picked files reach the parent from the launcher callback in onCreate, not through this
        // handler.
        override fun onVideoFilePicked(uri: Uri) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
        // OpenDocument delivers null when the user leaves the picker without choosing a file,
        // which leads to the error alert.
        filePickerLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                // Non-immediate pop: the transaction is queued, and the parent receives the URI
                // before this fragment is actually removed.
                parentFragmentManager.popBackStack()
                parentVideoClickListener?.onVideoFilePicked(uri)
            } else {
                alert(
                    this,
                    getString(R.string.Error),
                    getString(R.string.cannot_open_file),
                    getString(R.string.OK)
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_video_library, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewManager = LinearLayoutManager(context)
        viewAdapter = VideoRecyclerViewAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            // Declares that the list's own size does not depend on how many items the adapter
            // holds.
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
        // The two containsAll checks compare contents while ignoring order, so local [A, B]
        // against new [B, A] skips the refresh, while new [A, B, C] triggers it.
        viewModel.videoClips.observe(viewLifecycleOwner) {
            if (!videoClips.containsAll(it) || !it.containsAll(videoClips)) {
                // Replace the whole list whenever its contents differ
                Handler(Looper.getMainLooper()).post {
                    // Posting to the main looper defers the swap until the current message
                    // finishes; a null emission becomes an empty list.
                    videoClips = it ?: ArrayList()
                    @Suppress("NotifyDataSetChanged")
                    viewAdapter.notifyDataSetChanged()
                    // The no-videos message appears only when there are no clips and copiedFrom is
                    // null or empty.
                    requireView().findViewById<TextView>(R.id.txtNoVideos).visibility =
                        if (videoClips.isEmpty() && viewModel.copiedFrom.isNullOrEmpty()) View.VISIBLE else View.GONE
                }
            }
        }
        // Sets the first state before any emission; videoClips lives on the fragment, so after a
        // view is recreated it can still hold the previous view's clips.
        requireView().findViewById<TextView>(R.id.txtNoVideos).visibility =
            if (videoClips.isEmpty() && viewModel.copiedFrom.isNullOrEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<MaterialButton>(R.id.btnAdd).let {
            // Adding files is offered only when copiedFrom is null or empty.
            it.visibility = if (viewModel.copiedFrom.isNullOrEmpty()) View.VISIBLE else View.GONE
            it.setOnClickListener {
                filePickerLauncher?.launch(arrayOf("video/*"))
            }
        }
        // Starts one upload per clip at once, after a confirmation dialog.
        requireView().findViewById<MaterialButton>(R.id.btnUpload).setOnClickListener {
            confirm(this@VideoLibraryFragment,
                getString(R.string.confirm_video_upload_title),
                getString(R.string.confirm_video_upload_message),
                getString(R.string.Yes),
                getString(R.string.No)) {
                if (it) {
                    // With no context, or no cached user email, the whole upload is skipped
                    // without any message.
                    context?.let { context ->
                        val userSetting = UserSetting(context)
                        userSetting.cacheUserEmail?.let { userEmail ->
                            for ((i, clip) in videoClips.withIndex()) {
                                // A non-null progress makes bind show the upload label at 0% and
                                // detach the delete click; the non-null payload lets the default
                                // item animator reuse the same holder instead of cross-fading it.
                                clip.uploadProgress = 0.0
                                viewAdapter.notifyItemChanged(i, Unit)
                                // For example, file clip1.mp4 is uploaded under the key
                                // <email>/VIDEOS/clip1.mp4; the same key is later recorded on the
                                // workout.
                                val s3Key = "$userEmail/VIDEOS/${clip.file.name}"
                                val transferObserver = AWSMobileClient.defaultMobileClient().getTransferUtility(context).upload(
                                    "sealapp",
                                    s3Key,
                                    clip.file
                                )
                                // The listener is attached after upload has already started the
                                // transfer.
                                transferObserver.setTransferListener(object : TransferListener {
                                    override fun onStateChanged(id: Int, state: TransferState?) {
                                        // Failed, canceled and completed transfers reset the row;
                                        // any other state is ignored here.
                                        when (state) {
                                            TransferState.FAILED, TransferState.CANCELED -> {
                                                // Transfer callbacks may arrive off the main thread,
                                                // so UI work is moved to Main. A fragment the user
                                                // has left is no longer added and shows no message.
                                                lifecycleScope.launch(Dispatchers.Main) {
                                                    if (isAdded) {
                                                        Snackbar.make(view,
                                                            getString(R.string.video_upload_error, clip.file.name),
                                                            Snackbar.LENGTH_LONG
                                                        ).show()
                                                    }
                                                    // Cleared even when the fragment is no longer added,
                                                    // which restores the Delete button on that row.
                                                    clip.uploadProgress = null
                                                    viewAdapter.notifyItemChanged(i)
                                                }
                                            }
                                            TransferState.COMPLETED -> {
                                                lifecycleScope.launch(Dispatchers.Main) {
                                                    if (isAdded) {
                                                        Snackbar.make(view,
                                                            getString(R.string.video_upload_done, clip.file.name),
                                                            Snackbar.LENGTH_LONG
                                                        ).show()
                                                    }
                                                    clip.uploadProgress = null
                                                    viewAdapter.notifyItemChanged(i)
                                                }
                                                // With no swimTime in the view model, the file stays
                                                // uploaded but no workout is updated.
                                                viewModel.swimTime?.let {
                                                    val workout = SealWorkoutTable()
                                                    workout.userID = userEmail
                                                    workout.swimTime = it
                                                    // Stored in whole seconds, not milliseconds.
                                                    workout.lastEditTime = System.currentTimeMillis() / 1000
                                                    workout.videoS3Keys = hashSetOf(s3Key)
                                                    // APPEND_SET adds the given set values to the stored
                                                    // set instead of overwriting it, so keys from
                                                    // earlier uploads stay on the item.
                                                    val ddbMapperConfig = DynamoDBMapperConfig.Builder()
                                                        .withSaveBehavior(DynamoDBMapperConfig.SaveBehavior.APPEND_SET)
                                                        .withConsistentReads(DynamoDBMapperConfig.ConsistentReads.CONSISTENT)
                                                        .build()
                                                    // Remote and local saves both block, so they run on
                                                    // the IO dispatcher; a failed DynamoDB save is only
                                                    // logged, and the local update still runs.
                                                    lifecycleScope.launch(Dispatchers.IO) {
                                                        try {
                                                            AWSMobileClient.defaultMobileClient().dynamoDBMapper.save(workout, ddbMapperConfig)
                                                        } catch (e: Exception) {
                                                            Log.e(VideoLibraryFragment::class.simpleName, e.toString())
                                                        }
                                                        // Only userID and swimTime are set; this object
                                                        // serves as the key for the local lookup.
                                                        val workoutLocal = Workout().apply {
                                                            userID = userEmail
                                                            swimTime = it
                                                        }
                                                        val db = LocalDatabaseHelper(context)
                                                        // The set is created when absent, and because it is
                                                        // a HashSet, adding the same key twice leaves one
                                                        // entry.
                                                        db.workoutTable.get(workoutLocal).apply {
                                                            if (videoS3Keys == null) {
                                                                videoS3Keys = HashSet()
                                                            }
                                                            videoS3Keys?.add(s3Key)
                                                            db.workoutTable.put(this)
                                                        }
                                                    }
                                                }
                                            }
                                            else -> {
                                            }
                                        }
                                    }

                                    // Converts bytes into a 0–1 fraction; e.g. 2,500,000 of
                                    // 10,000,000 gives 0.25, which bind shows as 25. A zero total
                                    // yields 0.0 instead of dividing by zero.
                                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                                        lifecycleScope.launch(Dispatchers.Main) {
                                            clip.uploadProgress = if (bytesTotal > 0)
                                                bytesCurrent.toDouble() / bytesTotal
                                            else
                                                0.0
                                            viewAdapter.notifyItemChanged(i, Unit)
                                        }
                                    }

                                    // Only shows the message; resetting the row's progress is left
                                    // to onStateChanged.
                                    override fun onError(id: Int, ex: Exception?) {
                                        if (isAdded) {
                                            Snackbar.make(view,
                                                getString(R.string.video_upload_error, clip.file.name),
                                                Snackbar.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                })
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inner class so it can read videoClips, the context and string resources of the fragment.
     */
    inner class VideoRecyclerViewAdapter : RecyclerView.Adapter<VideoRecyclerViewAdapter.ViewHolder>() {

        /**
         * One holder object acts as the click listener for all three of its buttons and tells them
         * apart by view id.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
            private val txtStartTime = itemView.findViewById<TextView>(R.id.startTime)
            private val txtEndTime = itemView.findViewById<TextView>(R.id.endTime)
            private val imgThumbnail = itemView.findViewById<ImageView>(R.id.thumbnail)
            private val txtSize = itemView.findViewById<TextView>(R.id.txtSize)
            private val btnPlay = itemView.findViewById<MaterialButton>(R.id.btnPlay)
            private val btnDelete = itemView.findViewById<MaterialButton>(R.id.btnDelete)
            private val btnEditTimestamp = itemView.findViewById<MaterialButton>(R.id.btnEditTimestamp)

            fun bind(videoClip: VideoClip) {
                // File.length() is 0 for a file that no longer exists, so a missing file shows as
                // zero bytes.
                txtSize.text = Formatter.formatFileSize(context, videoClip.file.length())
                // formatElapsedTime takes seconds, so 65.4 rounds to 65 and shows as 01:05.
                txtStartTime.text = DateUtils.formatElapsedTime(videoClip.startTime.roundToLong())
                txtEndTime.text = DateUtils.formatElapsedTime(videoClip.endTime.roundToLong())
                imgThumbnail.setImageBitmap(videoClip.thumbnail)

                btnPlay.setOnClickListener(this)
                btnEditTimestamp.setOnClickListener(this)
                // While uploading, the delete button becomes a progress label with no click
                // handler; e.g. 0.257 shows as 26.
                if (videoClip.uploadProgress != null) {
                    btnDelete.setOnClickListener(null)
                    btnDelete.text = getString(R.string.video_upload_progress, (videoClip.uploadProgress!! * 100).roundToInt())
                    btnDelete.icon = ContextCompat.getDrawable(btnDelete.context, R.drawable.ic_cloud_upload)
                } else {
                    btnDelete.setOnClickListener(this)
                    btnDelete.text = getString(R.string.Delete)
                    btnDelete.icon = ContextCompat.getDrawable(btnDelete.context, R.drawable.ic_delete_forever)
                }
            }

            /**
             * Dispatches on the clicked button's id, passing the holder's current position in the
             * adapter.
             */
            override fun onClick(v: View?) {
                when(v?.id) {
                    btnPlay.id -> videoClickListener.onPlayClicked(absoluteAdapterPosition)
                    btnDelete.id -> videoClickListener.onDeleteClicked(absoluteAdapterPosition)
                    btnEditTimestamp.id -> videoClickListener.onEditTimestampClicked(absoluteAdapterPosition)
                }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // create a new view
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.video_library_item, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val videoClip = videoClips[position]
            holder.bind(videoClip)
        }

        /**
         * Reads the current field each time, so swapping the list and calling notifyDataSetChanged
         * is enough to show the new clips.
         */
        override fun getItemCount() = videoClips.size

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment VideoLibraryFragment.
         */
        @JvmStatic
        fun newInstance() =
            VideoLibraryFragment().apply {
                // Sets an empty Bundle, so arguments is non-null for instances built here.
                arguments = Bundle().apply {
                }
            }
    }
}
