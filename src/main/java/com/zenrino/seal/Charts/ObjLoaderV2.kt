/*
 * Parses a Wavefront-style OBJ text stream into flat per-corner position and normal arrays for
 * drawing unindexed triangles. The companion object caches one loader per asset name and scale;
 * callers then call openfile, which reads the stream once under a lock and fills nVertices,
 * posData and normData. Positions are multiplied by scale, while normals are not. Texture
 * coordinates are parsed but copied into no output array.
 */
package com.zenrino.seal.Charts

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.jvm.JvmStatic

class ObjLoaderV2(
    private val inputStream: java.io.InputStream,
    private val scale: Float
) {

    /**
     * Set only after a full parse; once true, openfile returns at once without touching the
     * stream.
     */
    private var fileOpened = false
    private val lock = Any()

    /**
     * Number of triangle corners, three per face; posData and normData each hold three floats per
     * corner.
     */
    @JvmField
    var nVertices = 0

    @JvmField
    var posData = floatArrayOf()

    @JvmField
    var normData = floatArrayOf()

    fun openfile(): Boolean {
        synchronized(lock) {
            if (fileOpened) return fileOpened
            // Rewinds to the stream's mark, so the stream must support mark and reset.
            inputStream.reset()
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            var line = reader.readLine()

            // a coordinate: digits before or after the point or both, with an optional exponent
            val n = "(-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][-+]?[0-9]+)?)"
            val pattern_v =
                "(v)\\s+$n\\s+$n\\s+$n".toRegex()
            val pattern_vt =
                "(vt)\\s+$n\\s+$n".toRegex()
            val pattern_vn =
                "(vn)\\s+$n\\s+$n\\s+$n".toRegex()
            // Only triangles with all three slashes per corner match; the texture index may be
            // empty, as in 3//5.
            val pattern_f =
                "(f)\\s+([0-9]+)\\/([0-9]*)\\/([0-9]+)\\s+([0-9]+)\\/([0-9]*)\\/([0-9]+)\\s+([0-9]+)\\/([0-9]*)\\/([0-9]+)".toRegex()

            val vertices = ArrayList<FloatArray>()
            val texCoords = ArrayList<FloatArray>()
            val normals = ArrayList<FloatArray>()
            val faces = ArrayList<IntArray>()

            // Patterns are tried in order and the first match wins; lines matching none, such as
            // comments, are skipped.
            while (line != null) {
                (pattern_v.find(line) ?: pattern_vt.find(line)
                ?: pattern_vn.find(line) ?: pattern_f.find(line))?.let { match ->
                    when (match.groups[1]?.value) {
                        "v" -> {
                            vertices.add(
                                floatArrayOf(
                                    (match.groups[2]?.value?.toFloatOrNull() ?: 0f) * scale,
                                    (match.groups[3]?.value?.toFloatOrNull() ?: 0f) * scale,
                                    (match.groups[4]?.value?.toFloatOrNull() ?: 0f) * scale
                                )
                            )
                        }
                        "vt" -> {
                            texCoords.add(
                                floatArrayOf(
                                    match.groups[2]?.value?.toFloatOrNull() ?: 0f,
                                    match.groups[3]?.value?.toFloatOrNull() ?: 0f
                                )
                            )
                        }
                        "vn" -> {
                            normals.add(
                                floatArrayOf(
                                    match.groups[2]?.value?.toFloatOrNull() ?: 0f,
                                    match.groups[3]?.value?.toFloatOrNull() ?: 0f,
                                    match.groups[4]?.value?.toFloatOrNull() ?: 0f
                                )
                            )
                        }
                        "f" -> {
                            // three v/vt/vn index triples, 1-based
                            faces.add(IntArray(9) { match.groups[it + 2]?.value?.toIntOrNull() ?: 0 })
                        }
                        else -> {}
                    }
                }
                line = reader.readLine()
            }

            val count = faces.size * 3
            val positions = FloatArray(count * 3)
            val norms = FloatArray(count * 3)

            // Each face expands into three corners, with 1-based indices shifted to 0-based; face
            // i, corner j, axis d lands at i*9+3*j+d, so the x of face 1, corner 1 goes to index
            // 12.
            for (i in faces.indices) {
                for (j in 0..2) {
                    val vindex = faces[i][3 * j] - 1
                    val nindex = faces[i][3 * j + 2] - 1
                    for (d in 0..2) {
                        positions[i * 9 + 3 * j + d] = vertices[vindex][d]
                        norms[i * 9 + 3 * j + d] = normals[nindex][d]
                    }
                }
            }
            nVertices = count
            posData = positions
            normData = norms
            fileOpened = true
        }

        return fileOpened
    }

    companion object {
        @JvmStatic
        val instances = HashMap<String, ObjLoaderV2>()

        @JvmStatic
        fun getInstance(
            assetName: String,
            inputStream: java.io.InputStream,
            scale: Float
        ): ObjLoaderV2 {
            // Scale is part of the key because it is baked into posData; a cached loader keeps the
            // stream it was first given, and getInstance does not itself parse.
            val key = "$assetName@$scale"
            return instances[key] ?: ObjLoaderV2(inputStream, scale).also { instances[key] = it }
        }
    }
}
