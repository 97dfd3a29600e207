package com.ss.berris.home

import androidx.appcompat.app.AlertDialog
import aris.hacker.launcher.madrid.R
import com.ss.common.WrapImageLoader

/**
 * Lists the launcher's len widgets; a pick calls back with its index. "Unlock all" calls
 * onPurchase.
 */
class WidgetSelector(private val len: Int, private val home: Home, private val imageLoader: WrapImageLoader) {

    fun display(callback: (Int, Boolean) -> Unit, onPurchase: () -> Unit) {
        val names = Array(len) { home.getString(R.string.config_widget_name, it + 1) }
        AlertDialog.Builder(home)
                .setTitle(R.string.title_config_widgets)
                .setItems(names) { _, which -> callback(which, true) }
                .setNeutralButton(R.string.config_unlock_all) { _, _ -> onPurchase() }
                .show()
    }
}
