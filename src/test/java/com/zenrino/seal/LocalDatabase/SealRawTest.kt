/*
 * Writes small SEALRAW files byte by byte into a temporary folder, then checks that SealRaw reads
 * their header and per-sensor blocks, exports CSV and refuses bad input. loadHeader has to succeed
 * before fullyLoadBody returns the datasets. The helpers write unsigned 32-bit values in either
 * byte order and signed 16-bit big-endian values.
 */
package com.zenrino.seal.LocalDatabase

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SealRawTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * u32le writes the low byte first and u32be the high byte first; for example, 100 as u32be is
     * 00 00 00 64.
     */
    private fun ByteArrayOutputStream.u32le(v: Long) = (0..3).forEach { write((v shr (8 * it)).toInt() and 0xFF) }
    private fun ByteArrayOutputStream.u32be(v: Long) = (3 downTo 0).forEach { write((v shr (8 * it)).toInt() and 0xFF) }
    private fun ByteArrayOutputStream.i16be(v: Int) { write((v shr 8) and 0xFF); write(v and 0xFF) }

    /**
     * Two sensors, each block holding (force, power) records; versions 2 and 3 add fields k = 2.. of
     * value 10 * k + record index.
     */
    private fun sealFile(identifier: String = "SEALRAW", version: Int = 1, timeRes: Int = 50): File {
        // Fields per record: 4 for version 2, 7 for version 3, and 2 (force and power) for any
        // other version.
        val fields = mapOf(2 to 4, 3 to 7)[version] ?: 2
        // These are (sensorId, sensorType) pairs.
        val sensors = listOf(3 to 0, 4 to 6)
        val out = ByteArrayOutputStream()
        out.write(identifier.toByteArray())
        out.write(version)
        // Header length byte: 9 + 6 + 2 per sensor, which is 19 for two sensors.
        out.write(9 + 6 + 2 * sensors.size)
        // Little-endian; it is read back as startTime.
        out.u32le(1_700_000_000L)
        out.write(25)
        // Samples per second: 50 here turns 102 samples into 2040 ms.
        out.write(timeRes)
        sensors.forEach { (id, type) -> out.write(id); out.write(type) }
        // sensor 3: 3 records from sample 0; sensor 4: 2 records from sample 100
        fun block(id: Int, offset: Long, records: List<Pair<Int, Int>>) {
            // Each block holds a sensor id byte, a big-endian start sample and record count, then
            // its records.
            out.write(id); out.u32be(offset); out.u32be(records.size.toLong())
            // Extra field k holds 10 * k + r; for example, version 3 record 1 gives 21, 31, 41,
            // 51, 61.
            records.forEachIndexed { r, (f, p) -> out.i16be(f); out.i16be(p); (2 until fields).forEach { out.i16be(10 * it + r) } }
        }
        block(3, 0, listOf(100 to 5, -200 to 6, 300 to -7))
        block(4, 100, listOf(1000 to 10, 2000 to 20))
        return folder.newFile().apply { writeBytes(out.toByteArray()) }
    }

    @Test
    fun parsesHeaderAndSensorDatasets() {
        val raw = SealRaw(sealFile())
        assertTrue(raw.loadHeader())
        assertEquals(1_700_000_000L, raw.startTime)
        assertEquals(50, raw.timeRes)

        val datasets = raw.fullyLoadBody()!!

        assertEquals(listOf(3, 4), datasets.map { it.sensorId })
        assertEquals(listOf(0, 6), datasets.map { it.sensorType })
        assertArrayEquals(intArrayOf(100, -200, 300), datasets[0].forceArray)
        assertArrayEquals(intArrayOf(5, 6, -7), datasets[0].powerArray)
        assertEquals(100L, datasets[1].sampleCountOffset)
        assertArrayEquals(intArrayOf(1000, 2000), datasets[1].forceArray)
        // Sensor 4 starts at sample 100 with 2 records, so the duration is 102 samples, and 102 *
        // 1000 / 50 = 2040 ms.
        assertEquals(102L, raw.durationSampleCount)
        assertEquals(102L * 1000 / 50, raw.getDurationMillis())
    }

    @Test
    fun readsVersion3AndExportsTimeAtTheFilesRate() {
        val raw = SealRaw(sealFile(version = 3, timeRes = 100))
        assertTrue(raw.loadHeader())
        val datasets = raw.fullyLoadBody()!!
        assertArrayEquals(intArrayOf(1000, 2000), datasets[1].forceArray)
        // Yaw is field 6 in version 3, so it holds 60 + r.
        assertArrayEquals(intArrayOf(60, 61), datasets[1].yawArray)

        val app = RuntimeEnvironment.getApplication()
        val rows = raw.toCSV(app, folder.newFile())!!.readLines().map { it.split(",") }
        // sample 101 at 100 samples per second
        assertEquals(listOf("1.01", "4", Workout.sensorTypeToString(app, 6), "2000", "20", "21", "31", "41", "51", "61"), rows.last())
        // rows[2] is sensor 3's record at sample 1, and 1 / 100 gives 0.01 s.
        assertEquals(listOf("0.01", "3"), rows[2].take(2))
    }

    @Test
    fun refusesFilesItCannotRead() {
        assertFalse(SealRaw(sealFile(identifier = "SEALRAX")).loadHeader())
        assertFalse(SealRaw(sealFile(version = 7)).loadHeader())
        // Only 4 bytes, shorter than the 7-byte identifier.
        assertFalse(SealRaw(folder.newFile().apply { writeBytes("SEAL".toByteArray()) }).loadHeader())
        // version is set by hand, but loadHeader never ran, so fullyLoadBody returns null.
        assertNull(SealRaw(sealFile()).apply { version = 1 }.fullyLoadBody())
    }

    @Test
    fun keepsTheBlocksBeforeACorruptRecordCount() {
        val file = sealFile()
        // a third block whose count runs past the end of the file
        file.appendBytes(byteArrayOf(5, 0, 0, 0, 0, 0x7F, 0, 0, 0, 1, 2))
        val raw = SealRaw(file)
        assertTrue(raw.loadHeader())
        assertEquals(listOf(3, 4), raw.fullyLoadBody()!!.map { it.sensorId })
    }
}
