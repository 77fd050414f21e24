package com.zenrino.seal.Helper

import android.content.Context
import android.net.Uri
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.Settings.UserSetting
import com.zenrino.seal.aws.AWSMobileClient
import com.zenrino.seal.aws.DynamoDB.SealWorkoutTable
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.util.Date
import java.util.concurrent.Executors
import kotlin.coroutines.resume

/**
 * The workout files in the app's bucket, through the S3 client and TransferUtility of
 * AWSMobileClient.
 */
object S3Helper {
    private const val BUCKET = "sealapp"
    private const val URL_VALIDITY_MILLIS = 7 * 24 * 3600 * 1000L
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * For each object key, a fresh download URL of the object, or, when S3 refuses it, a text
     * "key=<key>, value=Error, response=<S3 error>" (which holds ">AccessDenied<" when access was
     * denied).
     */
    fun checkFilesValidation(files: Map<String, String?>): Task<Map<String, String>> = Tasks.call(executor) {
        val s3 = AWSMobileClient.defaultMobileClient().amazonS3Client
        files.keys.associateWith { key ->
            try {
                s3.getObjectMetadata(BUCKET, key)
                s3.generatePresignedUrl(BUCKET, key, Date(System.currentTimeMillis() + URL_VALIDITY_MILLIS)).toString()
            } catch (e: AmazonS3Exception) {
                "key=$key, value=Error, response=<Error><Code>${e.errorCode}</Code><Message>${e.errorMessage}</Message></Error>"
            } catch (e: Exception) {
                "key=$key, value=Error, response=${e.message}"
            }
        }
    }

    /**
     * The object key of an S3 URL, path-style ("/sealapp/<key>") or virtual-hosted
     * ("sealapp.s3…/<key>"). Throws on a URL that is not one.
     */
    fun urlToKey(url: String): String {
        val uri = URI(url)
        val path = uri.rawPath?.removePrefix("/") ?: throw IllegalArgumentException("No path in $url")
        val key = if (uri.host?.startsWith("$BUCKET.") == true) path
        else path.removePrefix("$BUCKET/").takeIf { it != path } ?: throw IllegalArgumentException("Not in $BUCKET: $url")
        return URLDecoder.decode(key, "UTF-8")
    }

    /** The summed size of the objects. */
    fun getTotalLength(context: Context, keys: List<String>): Long {
        val s3 = AWSMobileClient.defaultMobileClient().amazonS3Client
        return keys.sumOf { s3.getObjectMetadata(BUCKET, it).contentLength }
    }

    /**
     * Downloads each video into the user's video folder, one after the other, reporting the
     * overall percentage. Gives the keys downloaded and the file URIs of the downloaded videos.
     */
    suspend fun downloadVideosFromMultipleKeys(
        context: Context,
        account: String?,
        keys: List<String>,
        onProgress: suspend (progress: Double, key: String?, file: File?) -> Unit
    ): Pair<List<String>, List<Uri>> {
        val transferUtility = AWSMobileClient.defaultMobileClient().getTransferUtility(context)
        val downloaded = ArrayList<String>()
        val uris = ArrayList<Uri>()
        keys.forEachIndexed { i, key ->
            val file = File(StorageHelper.videoDir(context, null), key.split("/").last())
            val completed = suspendCancellableCoroutine<Boolean> { continuation ->
                transferUtility.download(BUCKET, key, file, object : TransferListener {
                    override fun onStateChanged(id: Int, state: TransferState?) {
                        if (!continuation.isActive) return
                        when (state) {
                            TransferState.COMPLETED -> continuation.resume(true)
                            TransferState.FAILED, TransferState.CANCELED -> continuation.resume(false)
                            else -> {}
                        }
                    }

                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {}

                    override fun onError(id: Int, ex: Exception?) {
                        if (continuation.isActive) continuation.resume(false)
                    }
                })
            }
            if (completed) {
                downloaded.add(key)
                uris.add(Uri.fromFile(file))
            }
            onProgress((i + 1) * 100.0 / keys.size, key, file)
        }
        return downloaded to uris
    }

    /**
     * Gives the workout to another user: a copy of its SEAL_WORKOUT item under toUserId, marked
     * as copied from this user, and copies of its newest .json and .seal files. False when any
     * step fails.
     */
    fun updateWorkoutCopiedFromList(userSetting: UserSetting, workout: Workout, toUserId: String): Boolean {
        return try {
            val client = AWSMobileClient.defaultMobileClient()
            val mapper = client.dynamoDBMapper
            val item = mapper.load(SealWorkoutTable::class.java, workout.userID, workout.swimTime) ?: return false
            item.userID = toUserId
            item.lastEditTime = System.currentTimeMillis() / 1000
            item.copiedFrom = workout.userID + ";" + userSetting.cacheUserName
            mapper.save(item)

            val s3 = client.amazonS3Client
            val summaries = s3.listObjectsV2(BUCKET, "${workout.userID}/RAWDATA/${workout.swimTime}_").objectSummaries
            for (suffix in arrayOf(".json", ".seal")) {
                summaries.filter { it.key.endsWith(suffix, ignoreCase = true) }
                    .maxByOrNull { it.lastModified }
                    ?.let { s3.copyObject(BUCKET, it.key, BUCKET, toUserId + it.key.removePrefix(workout.userID)) }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Downloads the newest raw .seal file of the account's workout into its seal file; null when
     * the cloud has none.
     */
    fun downloadSealFile(context: Context, account: String?, workout: Workout): File? {
        val s3 = AWSMobileClient.defaultMobileClient().amazonS3Client
        val newest = s3.listObjectsV2(BUCKET, "$account/RAWDATA/${workout.swimTime}_").objectSummaries
            .filter { it.key.endsWith(".seal", ignoreCase = true) }
            .maxByOrNull { it.lastModified } ?: return null
        val file = workout.getSealFile(context) ?: return null
        file.parentFile?.mkdirs()
        s3.getObject(BUCKET, newest.key).objectContent.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }
}
