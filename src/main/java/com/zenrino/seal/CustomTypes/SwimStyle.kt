/*
 * Lists stroke and activity states with integer codes. Codes can be read back by index or from
 * text prefixes.
 */
package com.zenrino.seal.CustomTypes

import kotlin.jvm.JvmStatic

enum class SwimStyle (private val value: Int) {

    IDLE(0),

    SWIM(1),

    FREESTYLE(2),
    BACK(3),
    BREAST(4),
    BUTTERFLY(5),
    NOT_SURE(6),
    UNKNOWN(7),

    REST(8);

    fun rawValue(): Int = value

    companion object {

        @JvmStatic
        fun fromIndex(index: Int, default: SwimStyle = UNKNOWN): SwimStyle{
            when(index){
                in 0..REST.rawValue() -> return SwimStyle.values()[index]
                else -> return default
            }
        }

        @JvmStatic
        fun parse(str: String, default: SwimStyle = UNKNOWN): SwimStyle {

            when {
                str.startsWith("idle", ignoreCase = true) -> return IDLE
                str.startsWith("swim", ignoreCase = true) -> return SWIM
                str.startsWith("free", ignoreCase = true) -> return FREESTYLE
                str.startsWith("back", ignoreCase = true) -> return BACK
                str.startsWith("breast", ignoreCase = true) -> return BREAST
                str.startsWith("butterfly", ignoreCase = true) -> return BUTTERFLY

                str.startsWith("rest", ignoreCase = true) -> return REST

                else -> return default
            }
        }
    }
}
