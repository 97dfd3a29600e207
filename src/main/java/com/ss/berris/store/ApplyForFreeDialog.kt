/*
 * Offers to unlock a theme, a keyboard or a plugin for free by watching an ad, and reports whether
 * the unlock was granted. init picks the layout from `from`. Tapping the earn button puts the
 * dialog in a busy state and requests a rewarded video; if that video fails to load, an
 * interstitial is tried instead. Closing the rewarded video, closing a displayed interstitial, or
 * an interstitial error that remote config allows sets status to APPLIED and dismisses. Callers
 * show it through showDialog, which installs the dismiss listener that hands the final status
 * back.
 */
package com.ss.berris.store

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import billing.AnalyticsTracker
import com.ss.arison.plugins.PluginIcons
import com.ss.arison.plugins.PluginResolver
import com.ss.berris.home.UpdateNotifier
import com.ss.berris.ads.AdConfig
import com.ss.berris.tracking.AdStats
import com.ss.common.Logger
import com.ss.common.WrapImageLoader
import com.ss.common.ads.AdManager
import com.ss.common.ads.InterstitialAd
import com.ss.common.ads.RewardedAd
import com.ss.common.ads.RewardedAdListener
import app.remoteconfig.RemoteConfigManager
import indi.shinado.piping.bridge.IConfigBridge.Status
import indi.shinado.piping.pipes.R

class ApplyForFreeDialog(
    val activity: Activity,
    val from: String,
    private val preview: String
) : Dialog(activity, R.style.MGDialog) {

    /**
     * Created only on the fallback path after the rewarded video fails to load, and kept so
     * dismiss can destroy it.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardAd: RewardedAd? = null

    /**
     * Stays NONE unless markApplied runs. onDismissed reports whatever value it holds at close, so
     * cancelling reports NONE.
     */
    private var status = Status.NONE

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    private fun onEarnPointsClicked(view: View) {
        showApplying()
    }

    /** Returns a usable slot id: the override unless it is -1, otherwise the per-slot default. */
    private fun resolveSlotId(slot: Int, override: Int): Int = if (override == -1) {
        // Slot 1 reads slot1_default_id, and every other slot number reads slot2_default_id.
        val resId = if (slot == 1) aris.hacker.launcher.madrid.R.integer.slot1_default_id
        else aris.hacker.launcher.madrid.R.integer.slot2_default_id
        context.resources.getInteger(resId)
    } else {
        override
    }

    init {
        // Any `from` containing "plugin", such as "plugin1", gets the plugin layout. Every other
        // value, "applyKeyboard" included, gets the theme layout with the preview image.
        from.apply {
            if (contains("plugin")) {
                setContentView(aris.hacker.launcher.madrid.R.layout.dialog_unlock_free_4_plugins_v3)
                setupPluginViews()
            } else {
                setContentView(aris.hacker.launcher.madrid.R.layout.dialog_free_unlock_theme)
                // Only the exact value "applyKeyboard" swaps the message text, and the preview
                // below is still loaded.
                if ("applyKeyboard" == this) {
                    findViewById<TextView>(aris.hacker.launcher.madrid.R.id.apply_free_message).setText(
                        aris.hacker.launcher.madrid.R.string.free_unlock_keyboard
                    )
                }

                findViewById<ImageView>(aris.hacker.launcher.madrid.R.id.theme_preview).let {
                    WrapImageLoader.getInstance().displayImage(preview, it)
                }
            }
        }

        findViewById<View>(aris.hacker.launcher.madrid.R.id.btn_cancel).setOnClickListener { view: View ->
            onCancelClicked(
                view
            )
        }
        findViewById<View>(aris.hacker.launcher.madrid.R.id.btn_earn_points).setOnClickListener { view: View ->
            onEarnPointsClicked(
                view
            )
        }

        // Back and outside touches do not close it, so it ends only through the cancel button or
        // markApplied, and both of these dismiss.
        setCancelable(false)
    }

    private fun setupPluginViews() {
        val resolver = PluginResolver(activity)
        // slot is 2 for "unlock1" and "plugin1", otherwise 1. The resolved plugin icon goes in the
        // slot's view and the preview image in the other view.
        val slot = if (from == "unlock1" || from == "plugin1") {
            2
        } else {
            1
        }
        val plugin1View = findViewById<ImageView>(aris.hacker.launcher.madrid.R.id.plugin1)
        val plugin2View = findViewById<ImageView>(aris.hacker.launcher.madrid.R.id.plugin2)
        // Example: from "plugin2" gives slot 1. If the resolver returns -1, the slot1 default id
        // is used and its icon goes into plugin1View.
        val pluginId = resolveSlotId(slot, resolver.getPluginId(slot))
        if (slot == 1) {
            plugin1View.setImageResource(PluginIcons.iconFor(pluginId))
            WrapImageLoader.getInstance().displayImage(preview, plugin2View)
        } else {
            plugin2View.setImageResource(PluginIcons.iconFor(pluginId))
            WrapImageLoader.getInstance().displayImage(preview, plugin1View)
        }
    }

    /**
     * Sets the busy state (label, disabled button, spinner) before the ad chain starts.
     * resetButtonState undoes it when an ad loads or the interstitial fails.
     */
    private fun showApplying() {
        findViewById<TextView>(aris.hacker.launcher.madrid.R.id.button_ctv).setText(aris.hacker.launcher.madrid.R.string.applying)
        findViewById<View>(aris.hacker.launcher.madrid.R.id.btn_earn_points).isEnabled = false
        findViewById<View>(aris.hacker.launcher.madrid.R.id.progress_earn_point).visibility =
            View.VISIBLE

        loadRewardVideo()
    }

    fun logDebug(msg: String) {
        Logger.d("ApplyForFreeDialog", msg)
    }

    private fun loadInterstitialAd() {
        logDebug("loadInterstitialAd")
        // The same slotId feeds the ad unit lookup, every AdStats record and the listener, so all
        // counts for one request stay under one slot.
        val slotId = AdConfig.getInterstitialSlot()
        val stats = AdStats(context)
        val adUnitId = AdConfig.getAdUnitId(context, slotId)
        interstitialAd = AdManager.getInterstitial()
        interstitialAd?.let {
            it.init(activity, adUnitId)
            stats.recordRequested(slotId)
            trackEvent("loadIt")
            logDebug("loading ad....")
            it.load(object : InterstitialAd.InterstitialAdLoadListener {
                override fun onError(msg: String) {
                    logDebug("ad error")
                    trackEvent("ItF")
                    stats.logError(slotId, msg)
                    val rc = RemoteConfigManager()
                    // Remote config decides what a failure means. If unlockAdNotLoaded is true,
                    // the unlock is granted anyway. Otherwise the button is restored with a
                    // failure toast, and it_ad_fail_to_update also closes the dialog and shows an
                    // update notice.
                    if (rc.getBoolean(RemoteConfigManager.unlockAdNotLoaded)) {
                        this@ApplyForFreeDialog.markApplied()
                    } else {
                        resetButtonState()
                        Toast.makeText(context, aris.hacker.launcher.madrid.R.string.failed, Toast.LENGTH_LONG)
                            .show()

                        if (rc.getBoolean(RemoteConfigManager.it_ad_fail_to_update)) {
                            dismiss()
                            UpdateNotifier(context).notifyUpdate("update2")
                        }
                    }
                }

                override fun onLoaded(ad: InterstitialAd) {
                    logDebug("ad loaded")
                    resetButtonState()
                    trackEvent("loadedIt")
                    stats.recordLoaded(slotId)
                    // Shows the interstitial; its listener grants the unlock once it has been
                    // shown and then closed.
                    stats.recordDisplayed(slotId)
                    interstitialAd!!.show(
                        ApplyForFreeAdListener(
                            this@ApplyForFreeDialog,
                            stats,
                            slotId
                        )
                    )
                }
            })

        }
    }

    private fun loadRewardVideo() {
        logDebug("loadRewardVideo")
        trackEvent("loadV")

        rewardAd = AdManager.getRewardedVideo()

        rewardAd?.let {
            val adUnitId = AdConfig.getAdUnitId(context, AdConfig.rewardedVideoKey())
            it.load(activity, adUnitId, object : RewardedAdListener {
                // The amount is only logged here, because the unlock is granted in
                // onRewardedVideoAdClosed.
                override fun onRewarded(amount: Int) {
                    logDebug("onRewarded:" + amount)
                }

                override fun onRewardedVideoStarted() {
                    logDebug("onRewardedVideoStarted")
                }

                override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                    logDebug("onRewardedVideoAdFailedToLoad:" + errorCode)
                    trackEvent("reF")
                    // A failed rewarded video falls back to an interstitial, and the button stays
                    // busy until that one loads or fails.
                    loadInterstitialAd()
                }

                override fun onRewardedVideoCompleted() {
                    logDebug("onRewardedVideoCompleted")
                }

                override fun onRewardedVideoAdClosed() {
                    logDebug("onRewardedVideoAdClosed")
                    trackEvent("getR")
                    this@ApplyForFreeDialog.markApplied()
                }

                override fun onRewardedVideoAdLoaded() {
                    logDebug("onRewardedVideoAdLoaded")
                    resetButtonState()
                    trackEvent("showV")
                    rewardAd!!.show()
                }
            })
        }
    }

    /**
     * The only place status becomes APPLIED. dismiss then triggers onDismissed, which passes
     * APPLIED to the showDialog callback.
     */
    internal fun markApplied() {
        status = Status.APPLIED
        dismiss()
    }

    /**
     * Example: from "plugin1" with middle "show" logs "f_plugin14f_show".
     */
    internal fun trackEvent(middle: String) {
        val event = "f_${from}4f_$middle"
        AnalyticsTracker.log(activity, event)
    }

    private fun resetButtonState() {
        // Safe calls let this run even when a view is not found in the inflated layout.
        findViewById<TextView>(aris.hacker.launcher.madrid.R.id.button_ctv)?.setText(aris.hacker.launcher.madrid.R.string.apply)
        findViewById<View?>(aris.hacker.launcher.madrid.R.id.btn_earn_points)?.isEnabled = true
        findViewById<View?>(aris.hacker.launcher.madrid.R.id.progress_earn_point)?.visibility =
            View.GONE
    }

    override fun dismiss() {
        // Exceptions from super.dismiss are swallowed, and the finally block releases the
        // interstitial whether or not the window closed.
        try {
            super.dismiss()
        } catch (e: Exception) {
        } finally {
            interstitialAd?.destroy()
        }
    }

    /**
     * Use this rather than show, since it registers the listener that reports the final status. If
     * the window cannot be shown, then receives NONE at once and no listener is set. Passing
     * showTips as true starts the ad chain without a tap.
     */
    fun showDialog(showTips: Boolean = false, then: (Status) -> Unit) {
        trackEvent("show")
        try {
            super.show()
        } catch (e: Exception) {
            then(Status.NONE)
            return
        }

        if (showTips) showApplying()
        setOnDismissListener { onDismissed(then, it) }
    }

    private fun onDismissed(
        then: (Status) -> Unit,
        dialog: DialogInterface
    ) {
        // Logs the status text as the event suffix before handing the status to the caller.
        trackEvent(status.toString())
        then(status)
    }
}
