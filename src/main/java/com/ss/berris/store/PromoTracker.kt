/*
 * Builds event names from a prefix and `from`, then forwards them to AdTracker. For example, from
 * "store" gives "TH5_store" or "pro_store".
 */
package com.ss.berris.store

import android.content.Context
import com.ss.berris.analytics.AdTracker

object PromoTracker {
    fun logTh5Event(context: Context, from: String, msg: String) {
        AdTracker.logEvent(context, "TH5_$from", msg)
    }

    fun logTh5Click(context: Context, from: String, value: String) {
        AdTracker.logEventWithValue(context, "TH5_$from", "click", value)
    }

    fun logProEvent(context: Context, from: String, msg: String) {
        AdTracker.logEvent(context, "pro_$from", msg)
    }
}
