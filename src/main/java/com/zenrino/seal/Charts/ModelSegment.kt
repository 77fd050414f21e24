/*
 * Builds transforms for a list of samples from one sensor and packs them into one flat float
 * array. The sensor type decides which body-part model is used and whether the geometry is
 * mirrored. For each sample, computeModelMatrices makes one mirror-and-rotate matrix and combines
 * it with four translations. Fill modelData before calling it, because each call replaces
 * modelMatrices.
 */
package com.zenrino.seal.Charts

import android.opengl.Matrix
import java.nio.FloatBuffer

class ModelSegment (var sensorType: Int) {

    var modelData = ArrayList<ModelDatum>()
    var startOffset = 0
    var colors: FloatBuffer? = null

    /**
     * Types 0 and 2 count as left, and their geometry is flipped along z.
     */
    val isLeft: Boolean
        get() = sensorType == 0 || sensorType == 2

    val isFoot: Boolean
        get() = sensorType == 2 || sensorType == 3

    var mvCols = Array<FloatBuffer?>(4) { null }
    var mvpCols = Array<FloatBuffer?>(4) { null }
    var modelMatrices = FloatArray(0)

    // maps the sensor type to the body part model that is drawn for it
    val modelType: HandRenderer.ModelType
        get() {
            val ret: HandRenderer.ModelType
            when (sensorType) {
                0,
                1 -> ret = HandRenderer.ModelType.HAND
                2,
                3 -> ret = HandRenderer.ModelType.FOOT
                4,
                5 -> ret =  HandRenderer.ModelType.FOREARM
                6 -> ret = HandRenderer.ModelType.TORSO
                7 -> ret =  HandRenderer.ModelType.HEAD
                8,
                9 -> ret = HandRenderer.ModelType.KNEE
                else -> {
                    // Any type not listed above falls back to HAND.
                    ret = HandRenderer.ModelType.HAND
                }
            }
            return ret
        }


    var maxForce = 0

    fun computeModelMatrices() {
        // The matrix for sample i and position k starts at 64*i + 16*k, so i=2, k=1 starts at 144.
        // An empty modelData gives an empty array.
        val mms = FloatArray(16 * 4 * modelData.size)
        for (i in modelData.indices) {
            val scale = FloatArray(16)
            val origins = arrayOf(FloatArray(16), FloatArray(16), FloatArray(16), FloatArray(16))
            val offset = FloatArray(16)

            Matrix.setIdentityM(scale, 0)

            // origins
            for (k in origins.indices) {
                Matrix.setIdentityM(origins[k], 0)
                when (k) {
                    0 -> Matrix.translateM(origins[k], 0,
                            modelData[i].dx,
                            modelData[i].dy,
                            modelData[i].dz
                    )
                    // Positions 1 to 3 place the sample index along one axis and keep one of the
                    // sample's own offsets. For i=3, position 1 is (3, dy, 0), position 2 is (3,
                    // 0, dz) and position 3 is (0, dy, 3).
                    1 -> Matrix.translateM(origins[k], 0,
                            i * 1f, modelData[i].dy, 0f
                    )
                    2 -> Matrix.translateM(origins[k], 0,
                            i * 1f, 0f, modelData[i].dz
                    )
                    3 -> Matrix.translateM(origins[k], 0,
                            0f, modelData[i].dy, i * 1f
                    )
                }
            }

            // offset
            Matrix.setIdentityM(offset, 0)

            // rotations
            Matrix.rotateM(offset, 0, modelData[i].ax, 1f, 0f, 0f)
            Matrix.rotateM(offset, 0, modelData[i].ay, 0f, 1f, 0f)
            // rotateM post-multiplies, so offset = Rx·Ry·Rz. The z rotation, taken about negative
            // z, acts first on a vertex.
            Matrix.rotateM(offset, 0, modelData[i].az, 0f, 0f, -1f)

            // scaling to mirror to different hand
            Matrix.scaleM(scale, 0, 1f, 1f, if (isLeft) -1f else 1f)

            // combine scale and rotation
            val mm = FloatArray(16)

            Matrix.setIdentityM(mm, 0)
            // The result is mm = offset·scale, so mirroring happens before rotation.
            Matrix.multiplyMM(mm, 0, scale, 0, mm, 0)
            Matrix.multiplyMM(mm, 0, offset, 0, mm, 0)

            // stich each modelMatrix and its associated origin relative to some other point
            for (k in origins.indices) {
                val om = FloatArray(16)
                // om = origin·offset·scale, so a vertex is mirrored, then rotated, then translated
                // to position k.
                Matrix.multiplyMM(om, 0, origins[k], 0, mm, 0)
                System.arraycopy(om, 0, mms, 16 * 4 * i + 16 * k, 16)
            }
        }
        modelMatrices = mms // array of all transformations to all points of the models
    }

}
