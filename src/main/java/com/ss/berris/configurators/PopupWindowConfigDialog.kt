/*
 * Shows the full settings list in the same dialog layout the configurators use, without their
 * change counting or delay. SettingsExtras decides from the launcher which groups and locks
 * appear. ConfigRows builds the rows on the adapter the list uses, so row refreshes land on it.
 * Changes apply as they are made; the done button only closes the dialog, and a premium request
 * from a row opens billing.
 */
package com.ss.berris.configurators

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import aris.hacker.launcher.madrid.R
import billing.BillingDialog
import com.ss.berris.BaseBerrisLauncher
import com.ss.berris.SettingsExtras
import com.ss.berris.configs.ConfigAdapter

/**
 * The settings page's rows for the given launcher, in a dialog over the home screen.
 */
class PopupWindowConfigDialog(private val activity: Activity, private val launcher: BaseBerrisLauncher)
    : ConfigAdapter.GoPremiumListener {

    fun show() {
        val dialog = Dialog(activity, indi.shinado.piping.pipes.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_configurator)
        dialog.findViewById<TextView>(R.id.config_dialog_title).setText(R.string.all_settings)

        val adapter = ConfigAdapter(activity, this)
        val extras = SettingsExtras().create(activity, launcher, activity.packageName)
        ConfigRows(activity, adapter).all(extras).forEach { adapter.addData(it) }
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        dialog.findViewById<View>(R.id.btn_done).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    override fun openPremium() {
        BillingDialog.showDialog(activity, "popup_config")
    }
}
