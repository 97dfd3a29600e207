package com.ss.arison.a3is

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import com.ss.aris.open.pipes.entity.Pipe
import com.ss.arison.BaseAppDrawerLauncher
import com.ss.arison.R
import com.ss.arison.plugins.PluginIcons
import com.ss.arison.plugins.PluginResolver

/**
 * A launcher with a dock: its apps button opens the drawer, apps can be added to its folder, and
 * it shows the plugins in slots 1 and 2.
 */
abstract class BaseDockLauncher : BaseAppDrawerLauncher() {

    // held here: SharedPreferences keeps its listeners weakly
    private val pluginListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> showPlugins() }

    override fun onSystemReady() {
        super.onSystemReady()
        that.findViewById<View>(R.id.btn_apps).setOnClickListener { openDrawer() }
        showPlugins()
        that.getSharedPreferences(PluginResolver.PREFS, Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(pluginListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        that.getSharedPreferences(PluginResolver.PREFS, Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(pluginListener)
    }

    /**
     * Each slot shows its plugin's icon, the slot's default plugin while none is set.
     */
    private fun showPlugins() {
        val resolver = PluginResolver(that)
        val defaults = intArrayOf(R.integer.slot1_default_id, R.integer.slot2_default_id)
        intArrayOf(R.id.plugin1, R.id.plugin2).forEachIndexed { i, view ->
            val id = resolver.getPluginId(i + 1).let { if (it == -1) that.resources.getInteger(defaults[i]) else it }
            that.findViewById<ImageView>(view).setImageResource(PluginIcons.iconFor(id))
        }
    }

    override fun canAddToFolder(pipe: Pipe): Boolean {
        return true
    }
}
