/*
 * The settings screen reads the SettingsExtras bundle from the intent, has ConfigRows build the
 * rows into a ConfigAdapter and shows them in a vertical list, scrolling to the keyboard group
 * when asked. start puts the bundle and the section into the intent, and the adapter calls
 * openPremium back through GoPremiumListener.
 */
package com.ss.berris.configs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import aris.hacker.launcher.madrid.R
import billing.BillingDialog
import com.ss.berris.configurators.ConfigRows

/**
 * The settings page: the rows of the launcher described by the SettingsExtras bundle.
 */
class ConfigActivity : AppCompatActivity(), ConfigAdapter.GoPremiumListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)

        // A missing bundle becomes an empty one, so every capability flag read from it is false.
        val extras = intent.getBundleExtra(EXTRA_SETTINGS) ?: Bundle()
        val adapter = ConfigAdapter(this, this)
        val items = ConfigRows(this, adapter).all(extras)
        items.forEach { adapter.addData(it) }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        if (intent.getIntExtra(EXTRA_SECTION, -1) == SECTION_KEYBOARD) {
            // If the keyboard group header is absent, the index is -1 and the list stays at the
            // top.
            val index = items.indexOfFirst { it.type == ConfigItem.groupType && it.title == R.string.config_group_keyboard }
            // An offset of 0 puts the header at the top edge of the list.
            if (index >= 0) layoutManager.scrollToPositionWithOffset(index, 0)
        }
    }

    override fun openPremium() {
        BillingDialog.showDialog(this, "settings")
    }

    companion object {
        const val SECTION_KEYBOARD = 1
        private const val EXTRA_SETTINGS = "settings"
        private const val EXTRA_SECTION = "section"

        fun start(context: Context, bundle: Bundle) {
            // Section -1 matches no section, so the list opens at the top.
            start(context, bundle, -1)
        }

        fun start(context: Context, bundle: Bundle, section: Int) {
            val intent = Intent(context, ConfigActivity::class.java)
            intent.putExtra(EXTRA_SETTINGS, bundle)
            intent.putExtra(EXTRA_SECTION, section)
            context.startActivity(intent)
        }
    }
}
