// Stand-in for the ad network's interstitial ad (not served): load() reports on the main looper
// (failing when AdManager.failLoads is set); show() on a loaded ad returns getDisplayedCode() and
// then reports displayed and closed on the main looper.
package com.ss.common.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

class InterstitialAd {

    private var id = ""
    private var loaded = false
    private var destroyed = false
    private val handler = Handler(Looper.getMainLooper())

    fun init(activity: Activity, id: String) {
        this.id = id
    }

    fun load(listener: InterstitialAdLoadListener) {
        handler.post {
            if (destroyed) return@post
            if (AdManager.failLoads) {
                listener.onError("no fill: $id")
            } else {
                loaded = true
                listener.onLoaded(this)
            }
        }
    }

    /** Returns getDisplayedCode() when a loaded ad is shown, null when nothing is loaded. */
    fun show(listener: InterstitialAdListener): Int? {
        if (!loaded || destroyed) return null
        loaded = false
        handler.post {
            if (destroyed) return@post
            listener.onDisplayed(this)
            listener.onClosed()
        }
        return DISPLAYED
    }

    fun destroy() {
        destroyed = true
        loaded = false
    }

    interface InterstitialAdListener {
        fun onDisplayed(ad: InterstitialAd)
        fun onClosed()
        fun onClicked(ad: InterstitialAd)
    }

    interface InterstitialAdLoadListener {
        fun onError(error: String)
        fun onLoaded(ad: InterstitialAd)
    }

    companion object {
        private const val DISPLAYED = 1

        @JvmStatic
        fun getDisplayedCode(): Int = DISPLAYED
    }
}
