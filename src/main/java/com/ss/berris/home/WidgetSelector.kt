/*
 * Builds numbered widget names, labelling the locked ones, and lets the user pick one through
 * PluginPicker. The free count comes from remote config each time display runs, and premium is
 * read once at that point. E.g. with a free count of 3 and no premium, indexes 0 to 2 are usable
 * and index 3, shown as widget 4, is locked.
 */
package com.ss.berris.home

import app.remoteconfig.RemoteConfigManager
import aris.hacker.launcher.madrid.R
import com.ss.arison.plugins.PluginIcons
import com.ss.arison.plugins.PluginPicker
import com.ss.arison.plugins.PluginResolver
import com.ss.common.WrapImageLoader

/**
 * Lists the launcher's len widgets; those from the remote count_to_lock_widget on are locked for
 * non-premium users. A usable pick goes in the slot chosen and calls back with its index and true;
 * a locked pick calls back with false and calls onPurchase, as "Unlock all" does.
 */
class WidgetSelector(private val len: Int, private val home: Home, private val imageLoader: WrapImageLoader) {

    fun display(callback: (Int, Boolean) -> Unit, onPurchase: () -> Unit) {
        val premium = home.isPremium()
        val free = home.remoteConfig.getInt(RemoteConfigManager.countToLockWidget)
        val names = List(len) {
            val name = home.getString(R.string.config_widget_name, it + 1)
            if (premium || it < free) name else home.getString(R.string.config_widget_locked, name)
        }
        PluginPicker.builder(home, names) { which, slot ->
            if (premium || which < free) {
                PluginResolver(home).setPluginId(slot, PluginIcons.ids[which])
                callback(which, true)
            } else {
                callback(which, false)
                // The callback runs before onPurchase, so the caller sees the refused pick first.
                onPurchase()
            }
        }
                .setTitle(R.string.title_config_widgets)
                .setNeutralButton(R.string.config_unlock_all) { _, _ -> onPurchase() }
                .show()
    }
}
