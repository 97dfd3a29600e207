/*
 * Base for the single-topic configurator dialogs: a subclass gives a title string resource and its
 * rows, which are built from a ConfigRows tied to the dialog's own adapter. display lists the rows
 * and shows the dialog either at once or after DELAY. It reports the change count once, on
 * dismissal. A premium request from a row opens the billing dialog.
 */
package com.ss.berris.configurators

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import aris.hacker.launcher.madrid.R
import billing.BillingDialog
import com.ss.berris.configs.ConfigAdapter
import com.ss.berris.configs.ConfigItem
import com.ss.common.WrapImageLoader

/**
 * A dialog showing one part's settings as ConfigItem rows. onDone gets whether anything was
 * applied, whether the done button closed the dialog, and the number of changes made.
 */
abstract class BaseConfigDialog(
        protected val activity: Activity,
        private val tutorial: Boolean,
        protected val imageLoader: WrapImageLoader) : ConfigAdapter.GoPremiumListener {

    protected abstract val title: Int

    protected abstract fun items(rows: ConfigRows): List<ConfigItem>

    fun display(immediately: Boolean, onDone: (Boolean, Boolean, Int) -> Unit) {
        // Both are captured by the callbacks below and read only when the dialog is dismissed, so
        // each display call keeps its own count; every change ConfigRows reports through onChanged
        // raises clicks.
        var clicks = 0
        var done = false

        val dialog = Dialog(activity, indi.shinado.piping.pipes.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_configurator)
        // A tutorial step is closed with the done button only.
        dialog.setCanceledOnTouchOutside(!tutorial)
        dialog.findViewById<TextView>(R.id.config_dialog_title).setText(title)

        val adapter = ConfigAdapter(activity, this)
        items(ConfigRows(activity, adapter) { clicks++ }).forEach { adapter.addData(it) }
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        dialog.findViewById<View>(R.id.btn_done).setOnClickListener {
            done = true
            dialog.dismiss()
        }
        // Dismiss fires for the done button and for a back press or outside tap alike, so done
        // tells them apart. E.g. two colour taps then back gives onDone(true, false, 2).
        dialog.setOnDismissListener { onDone(clicks > 0, done, clicks) }

        if (immediately) {
            dialog.show()
        } else {
            // Leaves the screen behind a moment to settle before the dialog covers it.
            Handler(Looper.getMainLooper()).postDelayed({ dialog.show() }, DELAY)
        }
    }

    override fun openPremium() {
        BillingDialog.showDialog(activity, "configurator")
    }

    companion object {
        /**
         * Milliseconds a non-immediate display waits before showing the dialog.
         */
        const val DELAY = 300L
    }
}
