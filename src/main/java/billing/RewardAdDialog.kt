/*
 * Runs one rewarded-video attempt per onLoading call and turns the ad callbacks into open hooks
 * that subclasses override. The earn button and its label are found by id and skipped when the
 * layout lacks them. The rewarded flag carries a reward from onRewarded to the close callback. It
 * is cleared before each load and again after use, so one reward yields one onRewarded call.
 */
package billing

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.remoteconfig.RemoteConfigManager
import aris.hacker.launcher.madrid.R
import com.ss.berris.ads.AdConfig
import com.ss.common.Logger
import com.ss.common.ads.AdManager
import com.ss.common.ads.InterstitialAd
import com.ss.common.ads.RewardedAdListener

/**
 * A dialog that earns a reward by watching a rewarded video. earnPoints() (or onLoading()) loads
 * the video and shows it once loaded; each outcome goes to an open hook: onLoading, onLoad,
 * onFailed, onRewarded (back on the dialog with a reward) or onResume (back without one), and
 * onDismiss when the dialog closes. skipInterstitial, or an interstitial handed in by the caller,
 * tells subclasses not to load an interstitial of their own.
 */
open class RewardAdDialog(
    private val activity: Activity,
    private val from: String,
    cancelable: Boolean,
    themeResId: Int,
    private val skipInterstitial: Boolean,
    private val interstitialAd: InterstitialAd?
) : Dialog(activity, themeResId) {

    /**
     * Set by the ad's reward callback and read when the video closes.
     */
    private var rewarded = false

    init {
        setCancelable(cancelable)
        // Every close, whether by the user, by onFailed or by a subclass, goes through the
        // onDismiss hook.
        setOnDismissListener { onDismiss() }
    }

    fun getActivity(): Activity = activity

    fun getFrom(): String = from

    fun log(msg: String) {
        Logger.d("RewardAdDialog", "$from: $msg")
    }

    /**
     * Same as calling onLoading, with an extra log line.
     */
    fun earnPoints() {
        log("earnPoints")
        onLoading()
    }

    /**
     * Disables the earn button and loads the rewarded video.
     */
    open fun onLoading() {
        log("loading")
        // Disabling the button keeps a second tap from starting another load while one is pending.
        findViewById<View>(R.id.btn_earn_points)?.isEnabled = false
        findViewById<TextView>(R.id.button_ctv)?.setText(R.string.loading)
        val ad = AdManager.getRewardedVideo()
        // With no rewarded-video provider the attempt ends at once: onFailed shows the toast and
        // closes the dialog.
        if (ad == null) {
            onFailed()
            return
        }
        // Cleared before each load so a reward left from an earlier video is not counted again.
        rewarded = false
        ad.load(activity, AdConfig.getAdUnitId(context, AdConfig.rewardedVideoKey()), object : RewardedAdListener {
            override fun onRewardedVideoAdLoaded() {
                // The user closed the dialog while the video loaded: nothing is shown.
                if (!isShowing) return
                onLoad()
                // Shown only after onLoad has run, so a subclass can update the dialog first.
                ad.show()
            }

            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                log("failed to load: $errorCode")
                onFailed()
            }

            override fun onRewardedVideoStarted() {
                log("video started")
            }

            override fun onRewarded(amount: Int) {
                log("rewarded: $amount")
                // Any amount counts; the amount is only logged.
                rewarded = true
            }

            override fun onRewardedVideoCompleted() {
                log("video completed")
            }

            override fun onRewardedVideoAdClosed() {
                // Back on the dialog: the reward is handed out now, over the dialog, not under
                // the video.
                if (rewarded) {
                    // Cleared before the hook runs, so a second close without a new reward goes to
                    // onResume.
                    rewarded = false
                    onRewarded()
                } else {
                    onResume()
                }
            }
        })
    }

    open fun onLoad() {
        log("loaded")
    }

    /**
     * The video could not be loaded: the user is told and the dialog closes.
     */
    open fun onFailed() {
        log("failed")
        Toast.makeText(context, R.string.failed, Toast.LENGTH_LONG).show()
        // Dismissing here also runs onDismiss through the listener set in init.
        dismiss()
    }

    open fun onCampaignDisplayed() {
        log("campaign displayed")
    }

    open fun onRewarded() {
        log("onRewarded")
    }

    /**
     * The user came back from the video without a reward: the earn button works again.
     */
    open fun onResume() {
        log("resumed without reward")
        findViewById<View>(R.id.btn_earn_points)?.isEnabled = true
        findViewById<TextView>(R.id.button_ctv)?.setText(R.string.watch_ad)
    }

    open fun onDismiss() {
        log("dismissed")
    }

    fun getAdSettings(): RemoteConfigManager = RemoteConfigManager.getInstance()

    /**
     * True when either flag is set; for example, skipInterstitial false with a non-null
     * interstitialAd still gives true.
     */
    fun shouldSkipInterstitial(): Boolean = skipInterstitial || interstitialAd != null
}
