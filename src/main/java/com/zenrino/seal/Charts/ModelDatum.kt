package com.zenrino.seal.Charts

/**
 * One sample: translation dx/dy/dz and rotation angles ax/ay/az in degrees.
 */
data class ModelDatum(var force: Int, var dx: Float, var dy: Float, var dz: Float, var ax: Float, var ay: Float, var az: Float)
