/*
 * Connects interstitial ad callbacks to ApplyForFreeDialog. A display counts the view and arms a
 * pending reward. The next close uses up that reward, logs it and marks the dialog applied. Clicks
 * are only logged and counted.
 */
package com.ss.berris.store

import billing.AnalyticsTracker
import com.ss.berris.tracking.AdStats
import com.ss.common.ads.InterstitialAd

class ApplyForFreeAdListener(
    private val dialog: ApplyForFreeDialog,
    private val stats: AdStats,
    private val slotId: Int
) : InterstitialAd.InterstitialAdListener {

    private var pendingReward = false

    override fun onClicked(ad: InterstitialAd) {
        dialog.logDebug("adClicked")
        stats.recordClicked(slotId)
    }

    override fun onClosed() {
        dialog.logDebug("adClosed")
        // A close with no display before it grants nothing, and clearing the flag stops a repeated
        // close from granting twice.
        if (pendingReward) {
            pendingReward = false
            AnalyticsTracker.log(dialog.activity, "f_${dialog.from}_getRewards")
            dialog.markApplied()
        }
    }

    override fun onDisplayed(ad: InterstitialAd) {
        dialog.logDebug("adShow")
        dialog.trackEvent("showIt")
        pendingReward = true
        stats.recordShown(slotId)
    }
}
