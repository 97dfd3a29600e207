/*
 * Forwards each ad message to AdTracker under the fixed event name "Ad4".
 */
package com.ss.berris.configs

import android.content.Context
import com.ss.berris.analytics.AdTracker

object AdEventLogger {
    fun logAdEvent(context: Context, msg: String) {
        AdTracker.logEvent(context, "Ad4", msg)
    }
}
