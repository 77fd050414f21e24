/*
 * Describes a pool length as a number plus a unit. A fixed, ordered list serves as choices picked
 * by index, and each length can be converted to metres.
 */
package com.zenrino.seal.CustomTypes

import kotlin.jvm.JvmStatic

class PoolLength(val value: Double, val unit: Unit) {

    companion object {

        @JvmStatic
        fun get(index: Int) : PoolLength {

            // Out-of-range indices fall back to the first option
            val i = if(index < options.size) index else 0
            return options[i]
        }

        @JvmStatic
        var options: Array<PoolLength> = arrayOf(
                PoolLength( 25.0,unit = Unit.meter),
                PoolLength( 50.0, unit = Unit.meter),
                PoolLength( 25.0, unit = Unit.yard),

                PoolLength( 33.3, unit = Unit.meter),
                PoolLength( 33.3, unit = Unit.yard),

                PoolLength( 16.0, unit = Unit.meter),
                PoolLength( 20.0, unit = Unit.meter),
                PoolLength( 30.0, unit = Unit.meter),
                PoolLength( 138.0, unit = Unit.meter),
                PoolLength( 100.0, unit = Unit.yard),
                PoolLength( 13.3, unit = Unit.yard),
                PoolLength( 60.0, unit = Unit.meter),

                PoolLength( 18.0, unit = Unit.meter),
        )
    }

    /**
     * value is the length of one unit in metres.
     */
    enum class Unit(val value: Double) {
        meter(1.0), yard(0.9144);
    }

    /**
     * Converts to metres, for example 25 yards: 25 × 0.9144 = 22.86.
     */
    val meter: Double get() {

        return value * unit.value
    }

}
