/*
 * Holds one sample: an integer force, an offset and three rotation angles.
 */
package com.zenrino.seal.Charts

data class ModelDatum(@JvmField var force: Int, @JvmField var dx: Float, @JvmField var dy: Float, @JvmField var dz: Float, var ax: Float, var ay: Float, var az: Float)
