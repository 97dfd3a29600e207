/*
 * Adds a dock to the drawer launcher. Once the system is ready it wires the apps button, fills the
 * two plugin slots and the dock, and listens for plugin preference changes until onDestroy. The
 * dock's contents are one comma-separated list of executables in their own preferences. Dropping
 * an app on the dock appends it to that list and rebuilds the icons.
 */
package com.ss.arison.a3is

import android.content.Context
import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.ss.aris.open.pipes.entity.Pipe
import com.ss.arison.BaseAppDrawerLauncher
import com.ss.arison.R
import com.ss.arison.plugins.PluginIcons
import com.ss.arison.plugins.PluginResolver
import indi.shinado.piping.pipes.impl.search.applications.ApplicationPipe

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
        showDock()
        // Any change in the plugin preferences redraws both slots; the listener is removed in
        // onDestroy.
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
        // Slots are numbered from 1, so index i asks for slot i + 1. An id of -1 means the slot is
        // unset and falls back to that slot's default id from resources; for example, an unset
        // slot 2 shows the icon for slot2_default_id.
        intArrayOf(R.id.plugin1, R.id.plugin2).forEachIndexed { i, viewId ->
            val id = resolver.getPluginId(i + 1).let { if (it == -1) that.resources.getInteger(defaults[i]) else it }
            // An id PluginIcons does not know gets the terminal icon.
            that.findViewById<ImageView>(viewId).setImageResource(PluginIcons.iconFor(id))
        }
    }

    override fun canAddToFolder(pipe: Pipe): Boolean {
        return true
    }

    /**
     * An app released over the dock is added to it, once.
     */
    override fun onDragEnd(app: Pipe, ev: MotionEvent) {
        super.onDragEnd(app, ev)
        // Layouts without a dock ignore drops.
        val dock = that.findViewById<View>(R.id.dock) ?: return
        val location = IntArray(2)
        dock.getLocationOnScreen(location)
        val apps = dockApps()
        // Only the vertical position counts: with the dock's top at y 1800 and height 200, raw Y
        // from 1800 up to 1999 is accepted. An app already in the list is not added twice.
        if (ev.rawY >= location[1] && ev.rawY < location[1] + dock.height && app.executable !in apps) {
            // The whole list is rewritten with the new app at the end; apply writes it to disk in
            // the background.
            dockPrefs().edit().putString(KEY_DOCK, (apps + app.executable).joinToString(",")).apply()
            showDock()
        }
    }

    private fun dockPrefs() = that.getSharedPreferences(DOCK_PREFS, Context.MODE_PRIVATE)

    /**
     * Empty pieces are dropped, so an unset or empty value gives no apps.
     */
    private fun dockApps() = dockPrefs().getString(KEY_DOCK, "")!!.split(",").filter { it.isNotEmpty() }

    /**
     * The dock's apps as icons; a tap starts the app.
     */
    private fun showDock() {
        val dock = that.findViewById<ViewGroup>(R.id.dock) ?: return
        // This cast requires the ApplicationPipe provider to be registered under its ID.
        val applications = pipeManager.getBasePipeById(ApplicationPipe.ID) as ApplicationPipe
        dock.removeAllViews()
        // Executables that no longer resolve to an app are skipped here but stay in the saved
        // list.
        dockApps().mapNotNull { applications.getPipe(it) }.forEach { app ->
            val icon = ImageView(that)
            icon.setImageDrawable(app.iconDrawable)
            icon.setOnClickListener { app.startExecution() }
            // Each icon is as wide as the dock's layout height, so a dock with a fixed height gets
            // square icons.
            dock.addView(icon, LinearLayout.LayoutParams(dock.layoutParams.height, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    companion object {
        const val DOCK_PREFS = "dock"
        const val KEY_DOCK = "apps"
    }
}
