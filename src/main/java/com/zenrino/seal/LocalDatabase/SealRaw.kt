/*
 * Parses a binary SEALRAW sensor recording and exposes its timing, per-sensor samples, a CSV
 * export and the video clips that overlap it. loadHeader must run first: it checks the 7-byte
 * identifier and version byte, fills the start time, time resolution and sensor-id-to-type map,
 * and sets bodyOffset. fullyLoadBody and toCSV then dispatch on version, skip to bodyOffset and
 * walk the same body layout of per-sensor blocks, whose records are 4, 8 or 14 bytes wide for
 * versions 1, 2 and 3. Only fullyLoadBody raises durationSampleCount, so it must run before the
 * end-time getter or lookupVideoClips, or the end time equals the start time. lookupVideoClips
 * matches MP4 files named by start and end milliseconds against that span and places each one on
 * the recording's timeline.
 */
package com.zenrino.seal.LocalDatabase

import android.content.Context
import android.media.MediaMetadataRetriever
import android.util.Log
import android.util.SparseIntArray
import com.zenrino.seal.Helper.StorageHelper
import com.zenrino.seal.Helper.getInt16BE
import com.zenrino.seal.Helper.getUInt32BE
import com.zenrino.seal.Helper.getUInt32LE
import com.zenrino.seal.Helper.readBytes
import com.zenrino.seal.R
import de.siegmar.fastcsv.writer.CsvWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter

/**
 * Mutable parse state for one file; the header fields are written by loadHeader, the duration and
 * dataset list by fullyLoadBody, and every other method reads them.
 */
class SealRaw(val file: File) {
    var version = 0
    /**
     * Stays null until a version 1 to 3 header has been read; every body reader and CSV writer
     * checks it and returns null while it is unset.
     */
    var bodyOffset: Long? = null

    var startTime = 0L      // second
    var startTimeFrac = 0   // fractions
    /**
     * Every time conversion divides by this value, so the millisecond getters need it to be
     * nonzero; the CSV writers divide it as a float.
     */
    var timeRes = 0         // Fractions per second
    /**
     * Largest end sample (start offset plus record count) seen across all sensor blocks, in units
     * of 1/timeRes; it is only ever raised and never reset.
     */
    var durationSampleCount: Long = 0

    /**
     * Maps sensor id to the type byte from the header; looking up an id the header did not list
     * yields SparseIntArray's default of 0.
     */
    var sensorSparseIntArray = SparseIntArray()
    /**
     * Each fullyLoadBody call appends to this list rather than replacing it, and the same list
     * object is returned to the caller.
     */
    var sensorDataList = ArrayList<SensorDataset>()

    companion object {
        const val IDENTIFIER = "SEALRAW"
    }

    fun getStartTimeMillis(): Long {
        // Example: startTime 10, startTimeFrac 25, timeRes 50 gives 10000 + 25 * (1000 / 50) =
        // 10000 + 500 = 10500 ms.
        return (startTime * 1000L) + (startTimeFrac * (1000 / timeRes))
    }

    fun getDurationMillis(): Long {
        // Example: durationSampleCount 150 at timeRes 50 gives 150 * 1000 / 50 = 3000 ms.
        return (durationSampleCount * 1000) / timeRes
    }

    /**
     * Used by lookupVideoClips for the overlap test; before fullyLoadBody has run this equals
     * getStartTimeMillis.
     */
    fun getEndTimeMillis(): Long {
        return getStartTimeMillis() + getDurationMillis()
    }

    /**
     * Returns true only when the identifier matches, the version byte is present and a version 1
     * to 3 header parses; each failure is logged and returns false.
     */
    fun loadHeader(): Boolean {
        FileInputStream(file).use {
            // Check identifier
            val identifier = readBytes(it, 7)?.let { bytes -> String(bytes) }
            // The identifier comparison ignores case, and a file shorter than 7 bytes fails when
            // readBytes yields null.
            if (identifier == null || identifier.uppercase() != IDENTIFIER.uppercase()) {
                Log.e(this::class.java.simpleName, "Not a SEALRAW file")
                return false
            }

            // Check version
            version = it.read()
            // read() returns a single byte as 0 to 255, or -1 at end of file, which is the only
            // value rejected here.
            if (version < 0) {
                Log.e(this::class.java.simpleName, "Invalid SEALRAW version")
                return false
            }
            // Any version other than 1, 2 or 3 fails header loading, and bodyOffset then stays null.
            return when (version) {
                1 -> loadHeaderV1(it)
                // Versions 1, 2 and 3 share the same header layout; only the body record size
                // differs.
                2, 3 -> loadHeaderV1(it)
                else -> false
            }
        }
    }

    /**
     * Reads the byte after the version as the total header length, then the remaining header
     * bytes: start seconds, fraction, resolution and sensor id/type pairs.
     */
    private fun loadHeaderV1(fis: FileInputStream): Boolean {
        // Header length
        val headerLength = fis.read()
        if (headerLength < 0) {
            Log.e(this::class.java.simpleName, "Invalid SEALRAW header length")
            return false
        }
        // The length counts from the start of the file, so it doubles as the offset where the body
        // begins.
        bodyOffset = headerLength.toLong()

        // Parse header
        readBytes(fis, headerLength - 8 - 1)?.let { headerBytes ->
            startTime = getUInt32LE(headerBytes, 0).toLong()
            // Bytes 0 to 3 are the little-endian start seconds; bytes 4 and 5 are read as signed
            // bytes and widened to Int.
            startTimeFrac = headerBytes[4].toInt()
            timeRes = headerBytes[5].toInt()

            // Sensor pairs start at byte 6, two bytes each; a repeated sensor id overwrites the
            // earlier type.
            for (i in 6 until headerBytes.size step 2) {
                val sensorId = headerBytes[i]
                val sensorType = headerBytes[i + 1]
                sensorSparseIntArray.put(sensorId.toInt(), sensorType.toInt())
            }

            return true
        } ?: return false
    }

    /**
     * Needs loadHeader first for the version and body offset; an unknown version returns null
     * without reading.
     */
    fun fullyLoadBody(): ArrayList<SensorDataset>? {
        return when (version) {
            1 -> fullyLoadBodyV1()
            2 -> fullyLoadBodyV2()
            3 -> fullyLoadBodyV3()
            else -> null
        }
    }

    /**
     * Version 3 records are 14 bytes: force, power, large pressure, small pressure, pitch, roll
     * and yaw as big-endian 16-bit values.
     */
    private fun fullyLoadBodyV3(): ArrayList<SensorDataset>? {
        if (bodyOffset == null) {
            Log.e(this::class.java.simpleName, "Header not loaded")
            return null
        }

        // Parse body
        FileInputStream(file).use {
            // Skips the header so the stream sits at the first sensor block.
            it.skip(bodyOffset!!)
            while (true) {
                // Each block starts with a 1-byte sensor id, a 4-byte big-endian sample offset and
                // a 4-byte big-endian record count; the loop stops at end of file or when
                // available() throws.
                try {
                    // Check if there is still data to read
                    if (it.available() <= 0) {
                        break
                    }
                } catch (ex: Exception) {
                    break
                }

                val sensorId = it.read()
                if (sensorId < 0) {
                    break
                }

                val sampleCountOffset = readBytes(it, 4)?.let { bytes -> getUInt32BE(bytes, 0) }
                val numberOfRecords = readBytes(it, 4)?.let { bytes -> getUInt32BE(bytes, 0) }
                if (sampleCountOffset == null || numberOfRecords == null) {
                    break
                }

                // Stops before allocating seven arrays when the declared count is negative or
                // would need more bytes than the file has left; blocks parsed so far are kept.
                if (!fitsInRemaining(it, numberOfRecords, 14)) {
                    break
                }

                // Write duration
                val duration = sampleCountOffset + numberOfRecords
                // Example: offset 100 with 50 records ends at sample 150; a later block ending at
                // 120 leaves durationSampleCount at 150.
                durationSampleCount = durationSampleCount.coerceAtLeast(duration.toLong())

                val forceArray = IntArray(numberOfRecords)
                val powerArray = IntArray(numberOfRecords)
                val largePressureArray = IntArray(numberOfRecords)
                val smallPressureArray = IntArray(numberOfRecords)
                val pitchArray = IntArray(numberOfRecords)
                val rollArray = IntArray(numberOfRecords)
                val yawArray = IntArray(numberOfRecords)

                // Record i starts at byte i * 14 and each field sits 2 bytes after the previous
                // one; if the read yields null the arrays stay zero-filled and the dataset is
                // still added.
                readBytes(it, numberOfRecords * 14)?.let { bytes ->
                    for (i in 0 until numberOfRecords) {
                        forceArray[i] = getInt16BE(bytes, i * 14)
                        powerArray[i] = getInt16BE(bytes, i * 14 + 2)
                        largePressureArray[i] = getInt16BE(bytes, i * 14 + 4)
                        smallPressureArray[i] = getInt16BE(bytes, i * 14 + 6)
                        pitchArray[i] = getInt16BE(bytes, i * 14 + 8)
                        rollArray[i] = getInt16BE(bytes, i * 14 + 10)
                        yawArray[i] = getInt16BE(bytes, i * 14 + 12)
                    }
                }

                // The sensor type comes from the header map, so an id missing from the header is
                // stored with type 0.
                sensorDataList.add(SensorDataset(sensorId, sensorSparseIntArray[sensorId], sampleCountOffset.toLong(), numberOfRecords.toLong(), forceArray, powerArray, largePressureArray, smallPressureArray, pitchArray, rollArray, yawArray))
            }
        }

        return sensorDataList
    }

    /**
     * Version 2 records are 8 bytes: force, power, large pressure and small pressure, each a
     * big-endian 16-bit value; block parsing matches version 3.
     */
    private fun fullyLoadBodyV2(): ArrayList<SensorDataset>? {
        if (bodyOffset == null) {
            Log.e(this::class.java.simpleName, "Header not loaded")
            return null
        }

        // Parse body
        FileInputStream(file).use {
            it.skip(bodyOffset!!)
            while (true) {
                try {
                    // Check if there is still data to read
                    if (it.available() <= 0) {
                        break
                    }
                } catch (ex: Exception) {
                    break
                }

                val sensorId = it.read()
                if (sensorId < 0) {
                    break
                }

                val sampleCountOffset = readBytes(it, 4)?.let { bytes -> getUInt32BE(bytes, 0) }
                val numberOfRecords = readBytes(it, 4)?.let { bytes -> getUInt32BE(bytes, 0) }
                if (sampleCountOffset == null || numberOfRecords == null) {
                    break
                }

                // Rejects counts whose 8-byte records cannot fit in the bytes left in the file.
                if (!fitsInRemaining(it, numberOfRecords, 8)) {
                    break
                }

                // Write duration
                val duration = sampleCountOffset + numberOfRecords
                durationSampleCount = durationSampleCount.coerceAtLeast(duration.toLong())

                val forceArray = IntArray(numberOfRecords)
                val powerArray = IntArray(numberOfRecords)
                val largePressureArray = IntArray(numberOfRecords)
                val smallPressureArray = IntArray(numberOfRecords)

                readBytes(it, numberOfRecords * 8)?.let { bytes ->
                    for (i in 0 until numberOfRecords) {
                        forceArray[i] = getInt16BE(bytes, i * 8)
                        powerArray[i] = getInt16BE(bytes, i * 8 + 2)
                        largePressureArray[i] = getInt16BE(bytes, i * 8 + 4)
                        smallPressureArray[i] = getInt16BE(bytes, i * 8 + 6)
                    }
                }

                sensorDataList.add(SensorDataset(sensorId, sensorSparseIntArray[sensorId], sampleCountOffset.toLong(), numberOfRecords.toLong(), forceArray, powerArray, largePressureArray, smallPressureArray))
            }
        }

        return sensorDataList
    }

    /**
     * Version 1 records are 4 bytes, force then power, and the datasets leave the pressure and
     * orientation arrays null.
     */
    private fun fullyLoadBodyV1(): ArrayList<SensorDataset>? {
        if (bodyOffset == null) {
            Log.e(this::class.java.simpleName, "Header not loaded")
            return null
        }

        // Parse body
        FileInputStream(file).use {
            it.skip(bodyOffset!!)
            while (true) {
                try {
                    // Check if there is still data to read
                    if (it.available() <= 0) {
                        break
                    }
                } catch (ex: Exception) {
                    break
                }

                val sensorId = it.read()
                if (sensorId < 0) {
                    break
                }

                val sampleCountOffset = readBytes(it, 4)?.let { bytes -> getUInt32BE(bytes, 0) }
                val numberOfRecords = readBytes(it, 4)?.let { bytes -> getUInt32BE(bytes, 0) }
                if (sampleCountOffset == null || numberOfRecords == null) {
                    break
                }

                if (!fitsInRemaining(it, numberOfRecords, 4)) {
                    break
                }

                // Write duration
                val duration = sampleCountOffset + numberOfRecords
                durationSampleCount = durationSampleCount.coerceAtLeast(duration.toLong())

                val forceArray = IntArray(numberOfRecords)
                val powerArray = IntArray(numberOfRecords)

                readBytes(it, numberOfRecords * 4)?.let { bytes ->
                    for (i in 0 until numberOfRecords) {
                        forceArray[i] = getInt16BE(bytes, i * 4)
                        powerArray[i] = getInt16BE(bytes, i * 4 + 2)
                    }
                }

                sensorDataList.add(SensorDataset(sensorId, sensorSparseIntArray[sensorId], sampleCountOffset.toLong(), numberOfRecords.toLong(), forceArray, powerArray))
            }
        }

        return sensorDataList
    }

    /**
     * Checks a block's declared size against the file before any arrays are allocated; example: 10
     * records of 14 bytes need 140 bytes at or after the current position.
     */
    private fun fitsInRemaining(fis: FileInputStream, numberOfRecords: Int, recordSize: Int): Boolean {
        if (numberOfRecords < 0) return false
        // The channel position follows the stream's own reads, so this is the count of unread
        // bytes in the file.
        val remaining = fis.channel.size() - fis.channel.position()
        return numberOfRecords.toLong() * recordSize <= remaining
    }

    /**
     * Writes one CSV row per record for the loaded version and returns the file; an unknown
     * version returns null without touching csvFile.
     */
    fun toCSV(context: Context, csvFile: File): File? {
        return when (version) {
            1 -> toCSVv1(context, csvFile)
            2 -> toCSVv2(context, csvFile)
            3 -> toCSVv3(context, csvFile)
            else -> null
        }
    }

    /**
     * Rows hold time in seconds, sensor id, sensor type name and the seven 16-bit fields, using
     * the block layout that fullyLoadBodyV3 reads.
     */
    private fun toCSVv3(context: Context, csvFile: File): File? {
        try {
            // FileWriter creates or overwrites csvFile, and use closes the CSV writer even on the
            // early return below.
            CsvWriter().apply { setLineDelimiter(System.lineSeparator().toCharArray()) }.append(FileWriter(csvFile)).use { csv ->
                csv.appendLine(*context.resources.getStringArray(R.array.raw_csv_headers_v3))
                // The column header row is already written at this point, so a missing header
                // leaves a file holding only that row, and the method returns null.
                if (bodyOffset == null) {
                    Log.e(this::class.java.simpleName, "Header not loaded")
                    return null
                }

                // Parse body
                FileInputStream(file).use {
                    it.skip(bodyOffset!!)
                    while (true) {
                        try {
                            if (it.available() <= 0) {
                                break
                            }
                        } catch (ex: Exception) {
                            break
                        }

                        val sensorId = it.read()
                        if (sensorId < 0) {
                            break
                        }

                        val sampleCountOffset = readBytes(it, 4)?.let { bytes -> getUInt32BE(bytes, 0) }
                        val numberOfRecords = readBytes(it, 4)?.let { bytes -> getUInt32BE(bytes, 0) }
                        if (sampleCountOffset == null || numberOfRecords == null) {
                            break
                        }

                        if (!fitsInRemaining(it, numberOfRecords, 14)) {
                            break
                        }

                        // Unlike fullyLoadBody, this export does not update durationSampleCount or
                        // sensorDataList.
                        readBytes(it, numberOfRecords * 14)?.let { bytes ->
                            for (i in 0 until numberOfRecords) {
                                // Time comes from the absolute sample index; example: offset 100,
                                // i 5, timeRes 50 gives 105 / 50 = 2.1 seconds.
                                val tSeconds = (sampleCountOffset + i) / timeRes.toFloat()
                                csv.appendLine(
                                    tSeconds.toString(),
                                    sensorId.toString(),
                                    Workout.sensorTypeToString(context, sensorSparseIntArray[sensorId]),
                                    getInt16BE(bytes, i * 14).toString(),
                                    getInt16BE(bytes, i * 14 + 2).toString(),
                                    getInt16BE(bytes, i * 14 + 4).toString(),
                                    getInt16BE(bytes, i * 14 + 6).toString(),
                                    getInt16BE(bytes, i * 14 + 8).toString(),
                                    getInt16BE(bytes, i * 14 + 10).toString(),
                                    getInt16BE(bytes, i * 14 + 12).toString()
                                )
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Any exception is logged and the method still returns csvFile, which may then hold
            // only part of the rows.
            Log.e(SealRaw::class.simpleName, ex.message.toString())
        }

        return csvFile
    }

    /**
     * Same flow as the version 3 export, with 8-byte records and four value columns.
     */
    private fun toCSVv2(context: Context, csvFile: File): File? {
        try {
            CsvWriter().apply { setLineDelimiter(System.lineSeparator().toCharArray()) }.append(FileWriter(csvFile)).use { csv ->
                csv.appendLine(*context.resources.getStringArray(R.array.raw_csv_headers_v2))
                if (bodyOffset == null) {
                    Log.e(this::class.java.simpleName, "Header not loaded")
                    return null
                }

                // Parse body
                FileInputStream(file).use {
                    it.skip(bodyOffset!!)
                    while (true) {
                        try {
                            if (it.available() <= 0) {
                                break
                            }
                        } catch (ex: Exception) {
                            break
                        }

                        val sensorId = it.read()
                        if (sensorId < 0) {
                            break
                        }

                        val sampleCountOffset = readBytes(it, 4)?.let { bytes -> getUInt32BE(bytes, 0) }
                        val numberOfRecords = readBytes(it, 4)?.let { bytes -> getUInt32BE(bytes, 0) }
                        if (sampleCountOffset == null || numberOfRecords == null) {
                            break
                        }

                        if (!fitsInRemaining(it, numberOfRecords, 8)) {
                            break
                        }

                        readBytes(it, numberOfRecords * 8)?.let { bytes ->
                            for (i in 0 until numberOfRecords) {
                                val tSeconds = (sampleCountOffset + i) / timeRes.toFloat()
                                csv.appendLine(
                                    tSeconds.toString(),
                                    sensorId.toString(),
                                    Workout.sensorTypeToString(context, sensorSparseIntArray[sensorId]),
                                    getInt16BE(bytes, i * 8).toString(),
                                    getInt16BE(bytes, i * 8 + 2).toString(),
                                    getInt16BE(bytes, i * 8 + 4).toString(),
                                    getInt16BE(bytes, i * 8 + 6).toString()
                                )
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(SealRaw::class.simpleName, ex.message.toString())
        }

        return csvFile
    }

    /**
     * Same flow as the version 3 export, with 4-byte records and only force and power columns.
     */
    private fun toCSVv1(context: Context, csvFile: File): File? {
        try {
            CsvWriter().apply { setLineDelimiter(System.lineSeparator().toCharArray()) }.append(FileWriter(csvFile)).use { csv ->
                csv.appendLine(*context.resources.getStringArray(R.array.raw_csv_headers_v1))
                if (bodyOffset == null) {
                    Log.e(this::class.java.simpleName, "Header not loaded")
                    return null
                }

                // Parse body
                FileInputStream(file).use {
                    it.skip(bodyOffset!!)
                    while (true) {
                        try {
                            if (it.available() <= 0) {
                                break
                            }
                        } catch (ex: Exception) {
                            break
                        }

                        val sensorId = it.read()
                        if (sensorId < 0) {
                            break
                        }

                        val sampleCountOffset = readBytes(it, 4)?.let { bytes -> getUInt32BE(bytes, 0) }
                        val numberOfRecords = readBytes(it, 4)?.let { bytes -> getUInt32BE(bytes, 0) }
                        if (sampleCountOffset == null || numberOfRecords == null) {
                            break
                        }

                        if (!fitsInRemaining(it, numberOfRecords, 4)) {
                            break
                        }

                        readBytes(it, numberOfRecords * 4)?.let { bytes ->
                            for (i in 0 until numberOfRecords) {
                                val tSeconds = (sampleCountOffset + i) / timeRes.toFloat()
                                csv.appendLine(
                                    tSeconds.toString(),
                                    sensorId.toString(),
                                    Workout.sensorTypeToString(context, sensorSparseIntArray[sensorId]),
                                    getInt16BE(bytes, i * 4).toString(),
                                    getInt16BE(bytes, i * 4 + 2).toString()
                                )
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(SealRaw::class.simpleName, ex.message.toString())
        }

        return csvFile
    }

    /**
     * Collects MP4 clips from the video directory whose start/end milliseconds, taken from the
     * file name, overlap this recording, and returns them ordered by start time.
     */
    fun lookupVideoClips(context: Context, copiedFrom: String?, videoOffsetMap: HashMap<String, Float>?): ArrayList<VideoClip> {
        val videoClips = ArrayList<VideoClip>()
        // The directory depends on copiedFrom through StorageHelper; a null listing yields an
        // empty result.
        val files = StorageHelper.videoDir(context, copiedFrom).listFiles { _, name -> name.lowercase().endsWith(".mp4") }
        // Group 1 is the clip's start time and group 2 its end time in epoch milliseconds; files
        // whose names do not match are skipped.
        val fileNameRegex = """([0-9]+)_([0-9]+).mp4""".toRegex()

        files?.forEach { file ->
            fileNameRegex.find(file.name)?.groupValues?.let { groups ->
                try {
                    val startTimeMillis = groups[1].toLong()
                    val endTimeMillis = groups[2].toLong()
                    // Two spans overlap unless one starts after the other ends; example: a
                    // recording from 10000 to 13000 skips a clip from 14000 to 20000.
                    if ((startTimeMillis > getEndTimeMillis()) || (getStartTimeMillis() > endTimeMillis)) {
                        // Video not within clip
                        return@forEach
                    }

                    // The retriever reads the clip through the stream's file descriptor to get its
                    // duration and frame size.
                    val fis = FileInputStream(file)
                    MediaMetadataRetriever().apply {
                        setDataSource(fis.fd)
                        val lastModified = file.lastModified()
                        // A missing duration, width or height falls back to 0.
                        val duration = (extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
                            ?: 0)
                        val videoWidth = (extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt()
                            ?: 0)
                        val videoHeight = (extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()
                            ?: 0)

                        Log.d(SealRaw::class.simpleName, "startTimeMillis ${getStartTimeMillis()}, lastModified $lastModified, startTime $startTimeMillis, endTime $endTimeMillis, duration $duration")

                        // Per-clip adjustment in seconds, keyed by file name without extension; it
                        // defaults to 0 when the map or entry is absent.
                        val videoOffset = videoOffsetMap?.get(file.nameWithoutExtension) ?: 0f
                        // The clip's start is its end minus its duration, taken relative to the
                        // recording start; example: end 25000, duration 5000, start 10000 gives 10
                        // seconds plus the offset.
                        val videoStart = ((endTimeMillis - duration - getStartTimeMillis()) / 1000f) + videoOffset
                        videoClips.add(
                            VideoClip(
                                file,
                                videoStart,
                                duration / 1000f,
                                videoWidth,
                                videoHeight
                            )
                        )

                        release()
                    }
                    fis.close()
                } catch (ex: Exception) {
                    // A failure on one file is logged and only that clip is skipped; the loop
                    // continues with the next file.
                    Log.e(SealRaw::class.simpleName, ex.message ?: "Unknown exception")
                }
            }
        }

        // Orders clips by each clip's startTime, the timeline position computed above.
        if (videoClips.size > 1) {
            videoClips.sortBy { it.startTime }
        }

        return videoClips
    }

    class DataPoint(val tMillis: Long) {
        var forceArray = SparseIntArray()
        var powerArray = SparseIntArray()
    }

    /**
     * One sensor block: force and power always present; pressure arrays only from version 2 and 3
     * files, pitch, roll and yaw only from version 3.
     */
    data class SensorDataset(val sensorId: Int, val sensorType: Int, val sampleCountOffset: Long, val numberOfRecords: Long, val forceArray: IntArray, val powerArray: IntArray, val largePressureArray: IntArray? = null, val smallPressureArray: IntArray? = null, val pitchArray: IntArray? = null, val rollArray: IntArray? = null, val yawArray: IntArray? = null) {
        /**
         * Arrays compare by identity by default, so equality is redefined to compare array
         * contents, with two null arrays counting as equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || this::class != other::class) return false

            other as SensorDataset

            if (sensorId != other.sensorId) return false
            if (sensorType != other.sensorType) return false
            if (sampleCountOffset != other.sampleCountOffset) return false
            if (numberOfRecords != other.numberOfRecords) return false
            if (!forceArray.contentEquals(other.forceArray)) return false
            if (!powerArray.contentEquals(other.powerArray)) return false
            if (!largePressureArray.contentEquals(other.largePressureArray)) return false
            if (!smallPressureArray.contentEquals(other.smallPressureArray)) return false
            if (!pitchArray.contentEquals(other.pitchArray)) return false
            if (!rollArray.contentEquals(other.rollArray)) return false
            if (!yawArray.contentEquals(other.yawArray)) return false

            return true
        }

        /**
         * Hashes the same fields by content so that equal datasets give equal hashes; a null array
         * contributes 0.
         */
        override fun hashCode(): Int {
            var result = sensorId
            result = 31 * result + sensorType
            result = 31 * result + sampleCountOffset.hashCode()
            result = 31 * result + numberOfRecords.hashCode()
            result = 31 * result + forceArray.contentHashCode()
            result = 31 * result + powerArray.contentHashCode()
            result = 31 * result + largePressureArray.contentHashCode()
            result = 31 * result + smallPressureArray.contentHashCode()
            result = 31 * result + pitchArray.contentHashCode()
            result = 31 * result + rollArray.contentHashCode()
            result = 31 * result + yawArray.contentHashCode()
            return result
        }
    }
}
