package com.ss.berris.home

import androidx.appcompat.app.AlertDialog
import aris.hacker.launcher.madrid.R
import indi.shinado.piping.bridge.IConfigBridge

/**
 * Offers the ways to change the launcher's plugins: its widget settings or another theme.
 */
class PluginSelector(private val size: Int, private val home: Home) {

    fun display() {
        AlertDialog.Builder(home)
                .setTitle(home.getString(R.string.config_select_plugins, size))
                .setItems(R.array.config_plugin_choices) { _, which ->
                    if (which == 0) {
                        home.config(IConfigBridge.WIDGET)
                    } else {
                        home.displayThemes("plugins")
                    }
                }
                .show()
    }
}
