// Stand-in for the ad network's rewarded video (not served): load() reports loaded (or failed
// when AdManager.failLoads is set) on the main looper; show() then reports started, a reward of
// 1, completed and closed on the main looper (only started and closed when closeEarly is set).
package com.ss.common.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

class RewardedAd {

    private var listener: RewardedAdListener? = null
    private var loaded = false
    private val handler = Handler(Looper.getMainLooper())

    fun load(activity: Activity, id: String, listener: RewardedAdListener) {
        this.listener = listener
        handler.post {
            if (AdManager.failLoads) {
                listener.onRewardedVideoAdFailedToLoad(ERROR_NO_FILL)
            } else {
                loaded = true
                listener.onRewardedVideoAdLoaded()
            }
        }
    }

    fun show() {
        val callback = listener ?: return
        if (!loaded) return
        loaded = false
        handler.post {
            callback.onRewardedVideoStarted()
            if (!closeEarly) {
                callback.onRewarded(1)
                callback.onRewardedVideoCompleted()
            }
            callback.onRewardedVideoAdClosed()
        }
    }

    companion object {
        const val ERROR_NO_FILL = 3

        /** When true, a shown video closes before its reward, as when the user leaves it early. */
        @JvmField
        var closeEarly = false
    }
}
