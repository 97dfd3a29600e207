/*
 * Forwards debug messages unchanged to android.util.Log.d under the given tag.
 */
package com.ss.common

import android.util.Log

object Logger {
    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
