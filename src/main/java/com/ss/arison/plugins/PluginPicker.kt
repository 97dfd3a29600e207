/*
 * Returns a builder rather than a shown dialog, so callers can add a title and must call show
 * themselves. The checked row is held in a captured variable that starts at 0, and each slot
 * button passes it to onPick along with slot 1 or 2.
 */
package com.ss.arison.plugins

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import aris.hacker.launcher.madrid.R

/**
 * A dialog listing the first plugins (one name each, with the plugin's icon): tap one, then a
 * slot button gives onPick its index and the slot, 1 or 2.
 */
object PluginPicker {

    fun builder(activity: Activity, names: List<String>, onPick: (Int, Int) -> Unit): AlertDialog.Builder {
        var picked = 0
        val adapter = object : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, names) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                // Icons are matched to rows by position through PluginIcons.ids, so names must
                // follow that order and must not outnumber the ids.
                view.setCompoundDrawablesWithIntrinsicBounds(PluginIcons.iconFor(PluginIcons.ids[position]), 0, 0, 0)
                return view
            }
        }
        // The first row starts checked, so pressing a slot button without tapping a row picks
        // index 0.
        return AlertDialog.Builder(activity)
                .setSingleChoiceItems(adapter, picked) { _, which -> picked = which }
                .setPositiveButton(R.string.plugin_slot_1) { _, _ -> onPick(picked, 1) }
                .setNegativeButton(R.string.plugin_slot_2) { _, _ -> onPick(picked, 2) }
    }
}
