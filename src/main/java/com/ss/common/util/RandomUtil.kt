/*
 * One shared Random sits behind static calls.
 */
package com.ss.common.util

import java.util.Random

object RandomUtil {
    private val random = Random()

    /**
     * A random int from min (inclusive) to max (exclusive): nextInt(8, 0) gives 0..7.
     */
    @JvmStatic
    fun nextInt(max: Int, min: Int): Int {
        // max comes first and must exceed min; equal values make the bound 0, and nextInt then
        // throws.
        return min + random.nextInt(max - min)
    }
}
