package com.zenrino.seal.Helper

import java.io.InputStream

/**
 * Reads exactly count bytes, or gives null when the stream ends first.
 */
fun readBytes(input: InputStream, count: Int): ByteArray? {
    if (count < 0) return null
    val bytes = ByteArray(count)
    var read = 0
    while (read < count) {
        val n = input.read(bytes, read, count - read)
        if (n < 0) return null
        read += n
    }
    return bytes
}

/** Unsigned little-endian 32-bit value. */
fun getUInt32LE(bytes: ByteArray, offset: Int): Long =
    DataHelper.longUnsignedAtOffset(bytes, offset).toLong() and 0xFFFFFFFFL

/** Big-endian 32-bit value as Int: values of 2^31 and more come out negative. */
fun getUInt32BE(bytes: ByteArray, offset: Int): Int =
    DataHelper.longUnsignedAtOffsetBigEndian(bytes, offset)

/** Signed big-endian 16-bit value. */
fun getInt16BE(bytes: ByteArray, offset: Int): Int =
    (bytes[offset].toInt() shl 8) or (bytes[offset + 1].toInt() and 0xFF)
