package com.ss.berris.home

import aris.hacker.launcher.madrid.R
import com.ss.arison.plugins.PluginIcons
import com.ss.arison.plugins.PluginPicker
import com.ss.arison.plugins.PluginResolver
import com.ss.common.WrapImageLoader

/**
 * Lists the launcher's len widgets; a pick goes in the slot chosen and calls back with its index.
 * "Unlock all" calls onPurchase.
 */
class WidgetSelector(private val len: Int, private val home: Home, private val imageLoader: WrapImageLoader) {

    fun display(callback: (Int, Boolean) -> Unit, onPurchase: () -> Unit) {
        val names = List(len) { home.getString(R.string.config_widget_name, it + 1) }
        PluginPicker.builder(home, names) { which, slot ->
            PluginResolver(home).setPluginId(slot, PluginIcons.ids[which])
            callback(which, true)
        }
                .setTitle(R.string.title_config_widgets)
                .setNeutralButton(R.string.config_unlock_all) { _, _ -> onPurchase() }
                .show()
    }
}
