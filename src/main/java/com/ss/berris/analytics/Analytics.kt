/*
 * Sends report and track to the debug log under the Analytics tag; the three-argument track puts
 * the category first, giving "ads: shown".
 */
package com.ss.berris.analytics

import android.content.Context
import com.ss.common.Logger

/**
 * Usage analytics; events go to the debug log.
 */
object Analytics {
    private const val TAG = "Analytics"

    @JvmStatic
    fun report(context: Context, event: String) {
        Logger.d(TAG, event)
    }

    @JvmStatic
    fun track(context: Context, event: String) {
        Logger.d(TAG, event)
    }

    @JvmStatic
    fun track(context: Context, category: String, event: String) {
        Logger.d(TAG, "$category: $event")
    }
}
