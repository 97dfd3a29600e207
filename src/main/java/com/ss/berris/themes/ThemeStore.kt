/*
 * Hosts a vertical RecyclerView that CampaignHelper fills with the shipped theme list, with
 * "store" as the source. The activity finishes once a tap applies a theme and stays open
 * otherwise. The pkg extra is only logged. onResume and onPause forward to the PurchaseManager, so
 * a purchase result waits until the store is in front again.
 */
package com.ss.berris.themes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.ss.berris.impl.PremiumStore
import com.ss.berris.impl.PurchaseManager
import com.ss.berris.market.CampaignHelper
import com.ss.common.Logger
import indi.shinado.piping.config.Theme

/**
 * Lists the themes of a package; applying one closes the store (Home restarts with it).
 */
class ThemeStore : Activity() {

    companion object {
        /** The themes this app ships: the first is the free default, the others need premium. */
        val themes: List<Theme> = (0..4).map { Theme(it) }

        fun start(context: Context, pkg: String) {
            context.startActivity(Intent(context, ThemeStore::class.java).putExtra("pkg", pkg))
        }
    }

    private lateinit var purchaseManager: PurchaseManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.d("ThemeStore", "themes of " + intent.getStringExtra("pkg"))
        purchaseManager = PurchaseManager(this)
        val recyclerView = RecyclerView(this)
        setContentView(recyclerView)
        CampaignHelper(this, PremiumStore(this), themes)
            .displayThemes(purchaseManager, recyclerView, "store", true) { applied ->
                if (applied) {
                    finish()
                }
            }
    }

    override fun onResume() {
        super.onResume()
        purchaseManager.onResume()
    }

    override fun onPause() {
        super.onPause()
        purchaseManager.onPause()
    }
}
