/*
 * Builds the widget list with lock labels, then handles picks through PluginPicker. Free or
 * premium picks are stored and reported right away. A locked pick starts a purchase first, and its
 * result is stored and reported once the purchase flow returns, so the callback can come much
 * later.
 */
package com.ss.berris.home

import aris.hacker.launcher.madrid.R
import com.ss.arison.plugins.PluginIcons
import com.ss.arison.plugins.PluginPicker
import com.ss.arison.plugins.PluginResolver
import com.ss.berris.PurchaseResult
import com.ss.berris.impl.PurchaseManager

/**
 * Lists the launcher's len widgets. The first size ones are free; the others need premium, and
 * picking one starts the purchase. A usable pick goes in the slot chosen; the callback gets the
 * index and whether it may be used.
 */
class PluginStoreSelector(
        private val size: Int,
        private val len: Int,
        private val home: Home,
        private val purchaseManager: PurchaseManager) {

    fun display(callback: (Int, Boolean) -> Unit) {
        // Premium is read once per display; buying during it does not relabel the list.
        val premium = home.isPremium()
        val names = List(len) {
            val name = home.getString(R.string.config_widget_name, it + 1)
            if (premium || it < size) name else home.getString(R.string.config_widget_locked, name)
        }
        // set is the one path to the callback: it stores the id only when applied, and always
        // reports.
        val set = { which: Int, slot: Int, applied: Boolean ->
            if (applied) PluginResolver(home).setPluginId(slot, PluginIcons.ids[which])
            callback(which, applied)
        }
        PluginPicker.builder(home, names) { which, slot ->
                    if (premium || which < size) {
                        set(which, slot, true)
                    } else {
                        home.startPurchase(false, "plugin_store") {
                            set(which, slot, it == PurchaseResult.PurchaseStatus.PURCHASED_VIP
                                    || it == PurchaseResult.PurchaseStatus.PURCHASED_SINGLE)
                        }
                    }
                }
                .setTitle(R.string.title_config_widgets)
                .show()
    }
}
