/*
 * Writes each call as one debug-log line under the AdTracker tag, so logEventWithValue(ctx,
 * "show", "slot", "2") logs "show: slot=2".
 */
package com.ss.berris.analytics

import android.content.Context
import com.ss.common.Logger

/**
 * Ad and funnel event tracking; events go to the debug log.
 */
object AdTracker {
    private const val TAG = "AdTracker"

    @JvmStatic
    fun logEvent(context: Context, event: String) {
        Logger.d(TAG, event)
    }

    @JvmStatic
    fun logEvent(context: Context, event: String, msg: String) {
        Logger.d(TAG, "$event: $msg")
    }

    @JvmStatic
    fun logSingleEvent(context: Context, event: String) {
        Logger.d(TAG, event)
    }

    @JvmStatic
    fun logEventWithValue(context: Context, event: String, key: String, value: String) {
        Logger.d(TAG, "$event: $key=$value")
    }
}
