/*
 * Serves two separate features that share one PremiumStore. displayThemes fills a RecyclerView
 * with ThemeAdapter rows whose taps either apply a theme through ThemeApplier or start a purchase
 * through the given PurchaseManager. display turns a remote-config link into a tappable TextView.
 * Premium is read when a row is tapped or a campaign is shown, never cached, so a purchase made
 * elsewhere counts at once.
 */
package com.ss.berris.market

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.remoteconfig.RemoteConfigManager
import aris.hacker.launcher.madrid.R
import com.ss.berris.PurchaseResult
import com.ss.berris.configs.ThemeApplier
import com.ss.berris.impl.PremiumStore
import com.ss.berris.impl.PurchaseManager
import com.ss.berris.themes.ThemeStore
import com.ss.common.Logger
import indi.shinado.piping.config.Theme
import indi.shinado.piping.utils.WebsiteUtil

/**
 * Theme cards and campaigns (house ads whose link comes from remote config).
 * [themes] defaults to the themes the app ships.
 */
class CampaignHelper(
    private val activity: Activity,
    private val premiumStore: PremiumStore,
    themes: List<Theme>?
) {

    private val themes: List<Theme> = themes ?: ThemeStore.themes

    /**
     * Lists the themes in [recyclerView]. A tap applies the theme (the default one is free, the
     * others need premium, else a purchase starts); [then] gets whether one was applied.
     */
    fun displayThemes(
        purchaseManager: PurchaseManager,
        recyclerView: RecyclerView,
        from: String,
        vertical: Boolean,
        then: (Boolean) -> Unit
    ) {
        // The theme whose id equals this integer resource is the free one, whatever its position
        // in the list.
        val defaultId = activity.resources.getInteger(indi.shinado.piping.pipes.R.integer.theme_id)
        recyclerView.layoutManager = LinearLayoutManager(
            activity,
            if (vertical) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL, false
        )
        recyclerView.adapter = ThemeAdapter(themes, defaultId) { theme ->
            if (theme.id == defaultId || premiumStore.isPremium()) {
                // Free or premium taps pass from through to ThemeApplier, whereas a purchase
                // applies the theme with "premium".
                ThemeApplier.applyTheme(activity, theme, from)
                then(true)
            } else {
                // The result arrives through PurchaseManager, so it may wait until the activity is
                // resumed. Any status other than the two purchase results, such as a cancel, ends
                // with then(false) and no theme applied.
                purchaseManager.purchase(from) {
                    val bought = it == PurchaseResult.PurchaseStatus.PURCHASED_VIP
                            || it == PurchaseResult.PurchaseStatus.PURCHASED_SINGLE
                    if (bought) {
                        ThemeApplier.applyTheme(activity, theme, "premium")
                    }
                    then(bought)
                }
            }
        }
    }

    /**
     * Shows the campaign of [key] (a link) in [parent]; none for premium users or when the key
     * has no link.
     */
    fun display(
        activity: Activity,
        key: String,
        parent: ViewGroup,
        imageRatio: Int,
        from: String,
        onSucceed: () -> Unit,
        onFailed: () -> Unit,
        onClicked: () -> Unit
    ) {
        val url = RemoteConfigManager.getInstance().getString(key)
        Logger.d("CampaignHelper", "display $key from $from ($imageRatio): $url")
        // For premium users or an empty link, onFailed runs at once and parent keeps its current
        // views.
        if (premiumStore.isPremium() || url.isEmpty()) {
            onFailed()
            return
        }
        // The activity parameter, not the constructor's, owns the view and opens the link.
        val view = TextView(activity)
        view.text = url
        view.setOnClickListener {
            onClicked()
            WebsiteUtil.start(activity, url)
        }
        // Clearing first keeps repeated calls from stacking views.
        parent.removeAllViews()
        parent.addView(view)
        onSucceed()
    }

    private class ThemeAdapter(
        private val themes: List<Theme>,
        private val defaultId: Int,
        private val onClick: (Theme) -> Unit
    ) : RecyclerView.Adapter<ThemeAdapter.Holder>() {

        class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val text = TextView(parent.context)
            /**
             * This is 12 dp in pixels: at density 2.0 the padding is 24 px.
             */
            val padding = (parent.resources.displayMetrics.density * 12).toInt()
            text.setPadding(padding, padding, padding, padding)
            return Holder(text)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val theme = themes[position]
            holder.text.text = holder.text.context.getString(
                if (theme.id == defaultId) R.string.theme_name else R.string.theme_name_premium, theme.id
            )
            holder.text.setOnClickListener { onClick(theme) }
        }

        override fun getItemCount(): Int = themes.size
    }
}
