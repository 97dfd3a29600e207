/*
 * The base Activity of the home screen. onCreate sets up premium checks, remote config and
 * billing, creates an A3isTutorialLauncher, attaches it to this window and runs its init calls. It
 * then registers on EventBus and calls the subclass hooks onTargetCreated and start. Resume,
 * pause, destroy and back go to that launcher. Subclasses also share interstitial display through
 * showAd, purchase dialogs, a wallpaper chooser that posts its choice on EventBus, a progress
 * dialog, and a restart that relaunches this activity class.
 */
package com.ss.berris.ads

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.remoteconfig.RemoteConfigManager
import aris.hacker.launcher.madrid.R
import billing.BillingClient
import billing.BillingDialog
import billing.PremiumSkus
import com.ss.arison.a3is.A3isTutorialLauncher
import com.ss.arison.events.ThemeAppliedEvent
import com.ss.arison.events.WallpaperSelectedEvent
import com.ss.berris.BaseBerrisLauncher
import com.ss.berris.IDialog
import com.ss.berris.PurchaseResult
import com.ss.berris.analytics.Analytics
import com.ss.berris.dialog.Dialogs
import com.ss.berris.home.DefaultHomeHelper
import com.ss.berris.impl.PremiumChecker
import com.ss.berris.impl.PremiumStore
import com.ss.berris.impl.PurchaseManager
import com.ss.berris.market.CampaignHelper
import com.ss.common.Logger
import com.ss.common.WrapImageLoader
import com.ss.common.base.ActivityHelper
import com.ss.common.ads.AdManager
import com.ss.common.ads.InterstitialAd
import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.config.RestartEvent
import org.greenrobot.eventbus.EventBus

/**
 * The home screen's base: hosts one launcher ([plugin]) in its window, drives its lifecycle,
 * owns the config, premium, purchase and campaign services, and shows interstitial ads.
 */
abstract class AdsHome : AppCompatActivity(), IDialog {

    enum class AdResult { SUCCEED, FAILED, PREMIUM }

    val tag: String = javaClass.simpleName

    var plugin: BaseBerrisLauncher? = null

    val configurations: InternalConfigs by lazy { InternalConfigs(this) }
    val premiumStore: PremiumStore by lazy { PremiumStore(this) }
    val purchaseManager: PurchaseManager by lazy { PurchaseManager(this) }
    val remoteConfig: RemoteConfigManager = RemoteConfigManager.getInstance()
    val imageLoader: WrapImageLoader
        get() = WrapImageLoader.getInstance()

    /** The package whose theme the launcher shows: this app's own. */
    var targetPackage: String? = null
    var campaignHelper: CampaignHelper? = null
    var bridge: IConfigBridge? = null

    /** True while an interstitial ad is on screen. */
    var isAdShowing = false

    private var firstLaunch = false
    private var openingSettings = false
    private var progress: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        PremiumChecker.init(this)
        ActivityHelper.setup(this)
        remoteConfig.initConfig()
        super.onCreate(savedInstanceState)
        // the single price the offers name (GoPremiumDialog) is read from the store once
        BillingClient(this).setup(this) { skus ->
            skus?.find { it.sku == PremiumSkus.singleSku() }?.let { PremiumSkus.setSinglePrice(it.price) }
        }
        // Read once and cached, so isFirstLaunch gives the same answer for this activity's whole
        // life.
        firstLaunch = configurations.isFirstTimeUsing("home_launch")
        targetPackage = packageName
        campaignHelper = CampaignHelper(this, premiumStore, null)

        // the launcher puts its layout into this window
        val launcher = A3isTutorialLauncher()
        plugin = launcher
        // attach must come before onInitCreate and onSystemReady: it sets the host, configurations
        // and pipe manager those hooks may use, and loads the launcher layout into this window.
        launcher.attach(this)
        launcher.onInitCreate()
        launcher.onSystemReady()

        // EventBus.register throws unless the concrete class has at least one @Subscribe method,
        // so subclasses must provide one.
        EventBus.getDefault().register(this)
        // The subclass hooks run last, once plugin, targetPackage and campaignHelper are set.
        onTargetCreated()
        start()
    }

    override fun onResume() {
        super.onResume()
        // setOpeningSettings sets this before leaving for settings, and the next resume clears it,
        // so the message is logged once per visit.
        if (openingSettings) {
            log("back from settings")
            openingSettings = false
        }
        plugin?.onResume()
    }

    override fun onPause() {
        super.onPause()
        plugin?.onPause()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // Home leaves EventBus before the launcher drops its own registrations; progress is
        // dismissed so its window does not outlive the activity.
        plugin?.onDestroy()
        progress?.dismiss()
        super.onDestroy()
    }

    /**
     * super is never called, so back never finishes Home, whatever the launcher returns.
     */
    override fun onBackPressed() {
        // the home screen stays; back goes to the launcher only
        plugin?.onBackKeyPressed()
    }

    open fun onTargetCreated() {
    }

    abstract fun start()

    fun setConfigBridge(bridge: IConfigBridge) {
        this.bridge = bridge
    }

    fun isFirstLaunch(): Boolean {
        return firstLaunch
    }

    fun setOpeningSettings(opening: Boolean) {
        openingSettings = opening
    }

    /** The app is the device's default home screen. */
    fun isNativeHome(): Boolean {
        return DefaultHomeHelper(this).checkResult() == 1
    }

    override fun createDialog(): Dialog {
        return Dialog(this, indi.shinado.piping.pipes.R.style.MGDialog)
    }

    fun showProgress(show: Boolean) {
        // Any current dialog is dismissed first, so repeated calls never stack dialogs;
        // showProgress(false) only clears it.
        progress?.dismiss()
        progress = if (show) {
            Dialogs.showProgress(this, getString(R.string.loading), getString(R.string.please_wait))
        } else {
            null
        }
    }

    fun log(msg: String) {
        Logger.d(tag, msg)
    }

    fun report(event: String) {
        Analytics.report(this, event)
    }

    //ads
    fun displayAd(adId: Int) {
        // Only a closed ad triggers onAdClosed; FAILED and PREMIUM end silently.
        showAd(adId) {
            if (it == AdResult.SUCCEED) {
                onAdClosed()
            }
        }
    }

    /**
     * Loads and shows the interstitial of [adId]; [cb] gets SUCCEED once it is closed, FAILED when
     * none could be shown, PREMIUM for premium users (who see no ads).
     */
    fun showAd(adId: Int, cb: (AdResult) -> Unit) {
        // Premium users get PREMIUM at once, without any ad being fetched.
        if (premiumStore.isPremium()) {
            cb(AdResult.PREMIUM)
            return
        }
        val ad = AdManager.getInterstitial()
        if (ad == null) {
            cb(AdResult.FAILED)
            return
        }
        // The numeric id is passed as a string, so AdIds.RATE_US becomes "1".
        ad.init(this, adId.toString())
        // cb runs from onError or from onClosed; until one of them fires, the caller gets no
        // result.
        ad.load(object : InterstitialAd.InterstitialAdLoadListener {
            override fun onError(error: String) {
                log("ad $adId failed: $error")
                cb(AdResult.FAILED)
            }

            override fun onLoaded(ad: InterstitialAd) {
                ad.show(object : InterstitialAd.InterstitialAdListener {
                    override fun onDisplayed(ad: InterstitialAd) {
                        isAdShowing = true
                        applyBackgroundColor(Color.BLACK)
                    }

                    override fun onClosed() {
                        isAdShowing = false
                        // The flag and the background are reset before cb runs, so the callback
                        // sees the normal state.
                        resetBackgroundColor()
                        cb(AdResult.SUCCEED)
                    }

                    override fun onClicked(ad: InterstitialAd) {
                        report("ad_clicked_$adId")
                    }
                })
            }
        })
    }

    /** Shows the ad of [adId], then runs [then] whatever the ad did. */
    fun afterAd(adId: Int, then: () -> Unit) {
        // then runs for all three results, so use this call when the next step must happen with or
        // without an ad.
        showAd(adId) { then() }
    }

    open fun onAdClosed() {
        log("ad closed")
    }

    open fun applyBackgroundColor(color: Int) {
        window.decorView.setBackgroundColor(color)
    }

    open fun resetBackgroundColor() {
        // Resets to transparent rather than to the earlier colour, so a colour set before the ad
        // is not restored.
        window.decorView.setBackgroundColor(Color.TRANSPARENT)
    }

    //purchase
    fun startPurchase(immediately: Boolean, from: String, cb: (PurchaseResult.PurchaseStatus) -> Unit) {
        log("startPurchase: $from, $immediately")
        BillingDialog.showDialog(this, from, cb)
    }

    fun showGoPremium() {
        startPurchase(false, "after_ad") { log("go premium -> $it") }
    }

    //wallpaper
    fun selectWallpaper() {
        // the first choice is the launcher's own picture, the rest are plain colours
        val paths = arrayOf(
            "android.resource://$packageName",
            Color.BLACK.toString(),
            0xFF0D1B2A.toInt().toString(),
            0xFF0B3D0B.toInt().toString(),
            0xFF3D0B0B.toInt().toString()
        )
        // paths[which] needs R.array.wallpaper_choices in the same order with at most five
        // entries; a longer array makes the lookup throw.
        AlertDialog.Builder(this)
            .setTitle(R.string.select_wallpaper)
            .setItems(R.array.wallpaper_choices) { _, which ->
                EventBus.getDefault().post(WallpaperSelectedEvent(paths[which]))
            }
            .show()
    }

    fun onThemeApplied(event: ThemeAppliedEvent) {
        log("theme applied: ${event.method}, ${event.preview}")
        report("theme_applied_" + event.method)
    }

    //restart
    fun restart() {
        restart(RestartEvent.NONE, null, null)
    }

    /** Starts Home again with the extras handleIntent reads, and closes this one. */
    fun restart(action: Int, preview: String?, method: String?) {
        val intent = Intent(this, javaClass)
            .putExtra("action", action)
            .putExtra("preview", preview)
            .putExtra("method", method)
        // The current instance finishes and a new one of the same concrete class starts with the
        // extras, so onCreate runs again and attaches a fresh launcher.
        finish()
        startActivity(intent)
    }
}
