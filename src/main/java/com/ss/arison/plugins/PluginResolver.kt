/*
 * Stores each slot's plugin id in the private "plugins" preferences under "slot" plus the slot
 * number, so slot 2 uses "slot2"; setPluginId writes asynchronously through apply.
 */
package com.ss.arison.plugins

import android.app.Activity
import android.content.Context

/**
 * The plugin ids set in plugin slots 1 and 2.
 */
class PluginResolver(activity: Activity) {

    private val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The plugin id in the slot, -1 when no plugin is set there. */
    fun getPluginId(slot: Int): Int = prefs.getInt("slot$slot", -1)

    fun setPluginId(slot: Int, id: Int) = prefs.edit().putInt("slot$slot", id).apply()

    companion object {
        const val PREFS = "plugins"
    }
}
