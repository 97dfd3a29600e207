/*
 * Offers size plugin names in PluginPicker and stores the picked plugin's id in the chosen slot
 * through PluginResolver; names are numbered from 1, so index 0 shows as widget 1.
 */
package com.ss.berris.home

import aris.hacker.launcher.madrid.R
import com.ss.arison.plugins.PluginIcons
import com.ss.arison.plugins.PluginPicker
import com.ss.arison.plugins.PluginResolver

/**
 * Lists the first size plugins; the one picked goes in the slot chosen.
 */
class PluginSelector(private val size: Int, private val home: Home) {

    fun display() {
        val names = List(size) { home.getString(R.string.config_widget_name, it + 1) }
        PluginPicker.builder(home, names) { index, slot -> PluginResolver(home).setPluginId(slot, PluginIcons.ids[index]) }
                .setTitle(home.getString(R.string.config_select_plugins, size))
                .show()
    }
}
