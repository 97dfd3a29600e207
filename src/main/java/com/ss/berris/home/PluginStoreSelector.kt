package com.ss.berris.home

import androidx.appcompat.app.AlertDialog
import aris.hacker.launcher.madrid.R
import com.ss.berris.PurchaseResult
import com.ss.berris.impl.PurchaseManager

/**
 * Lists the launcher's len widgets. The first size ones are free; the others need premium, and
 * picking one starts the purchase. The callback gets the index and whether it may be used.
 */
class PluginStoreSelector(
        private val size: Int,
        private val len: Int,
        private val home: Home,
        private val purchaseManager: PurchaseManager) {

    fun display(callback: (Int, Boolean) -> Unit) {
        val premium = home.isPremium()
        val names = Array(len) {
            val name = home.getString(R.string.config_widget_name, it + 1)
            if (premium || it < size) name else home.getString(R.string.config_widget_locked, name)
        }
        AlertDialog.Builder(home)
                .setTitle(R.string.title_config_widgets)
                .setItems(names) { _, which ->
                    if (premium || which < size) {
                        callback(which, true)
                    } else {
                        home.startPurchase(false, "plugin_store") {
                            callback(which, it == PurchaseResult.PurchaseStatus.PURCHASED_VIP
                                    || it == PurchaseResult.PurchaseStatus.PURCHASED_SINGLE)
                        }
                    }
                }
                .show()
    }
}
