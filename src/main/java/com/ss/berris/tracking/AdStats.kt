/*
 * Each record call reads a counter, adds one, writes it back with apply, then logs the new value.
 */
package com.ss.berris.tracking

import android.content.Context
import com.ss.common.Logger

/**
 * Per-slot ad funnel counters (requested, loaded, displayed, shown, clicked, error), kept in
 * SharedPreferences under "<event>_<slot>".
 */
class AdStats(context: Context) {

    private val prefs = context.getSharedPreferences("ad_stats", Context.MODE_PRIVATE)

    fun recordRequested(slot: Int) = count("request", slot)

    fun recordLoaded(slot: Int) = count("loaded", slot)

    fun recordDisplayed(slot: Int) = count("displayed", slot)

    fun recordShown(slot: Int) = count("shown", slot)

    fun recordClicked(slot: Int) = count("clicked", slot)

    fun logError(slot: Int, msg: String) {
        Logger.d("AdStats", "error $slot: $msg")
        count("error", slot)
    }

    private fun count(event: String, slot: Int) {
        // A click on slot 3 gives the key "clicked_3"; requests use the prefix "request".
        val key = "${event}_$slot"
        // A missing key reads as 0, so the first event stores 1.
        val times = prefs.getInt(key, 0) + 1
        prefs.edit().putInt(key, times).apply()
        Logger.d("AdStats", "$key = $times")
    }
}
