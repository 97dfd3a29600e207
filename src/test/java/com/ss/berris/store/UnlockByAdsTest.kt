/*
 * Covers Home's ad-based unlock paths. watchAdToUnlock and applyForFree open an EarnPointDialog
 * whose buttons load a rewarded video, fall back to an interstitial, or lead to purchase or
 * premium offers. Each path reports a Status through the callback that stores it in result. Every
 * test builds Home fresh and idles ten seconds after each click so ad loads and dialog changes
 * settle. Remote config defaults, AdManager.failLoads and RewardedAd.closeEarly switch the
 * branches, and tearDown resets them. Analytics are checked by scanning Robolectric's log under
 * the AnalyticsTracker tag.
 */
package com.ss.berris.store

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import aris.hacker.launcher.madrid.R
import billing.PurchaseDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ss.berris.StartInterstitialAdEvent
import com.ss.berris.ads.AdIds
import com.ss.berris.ads.AdsHome.AdResult
import com.ss.berris.home.Home
import com.ss.berris.premium.UnlockedEvent
import com.ss.common.ads.AdManager
import com.ss.common.ads.RewardedAd
import fcm.FcmPayload
import indi.shinado.piping.bridge.IConfigBridge.Status
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UnlockByAdsTest {

    class Events {
        /**
         * Set by any UnlockedEvent seen while this object is registered.
         */
        var unlocked = false
        @Subscribe fun on(e: UnlockedEvent) { unlocked = true }
    }

    private lateinit var controller: ActivityController<Home>
    private lateinit var home: Home
    /**
     * Stays null until Home calls the unlock callback, so assertNull means no status has been
     * reported yet.
     */
    private var result: Status? = null

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(Home::class.java).setup()
        home = controller.get()
        idle()
    }

    @After
    fun tearDown() {
        AdManager.failLoads = false
        RewardedAd.closeEarly = false
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        controller.pause().stop().destroy()
    }

    /**
     * Gives ten seconds of main-looper time, enough for every ad load and dialog change that a
     * click starts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    private fun remote(key: String, value: Any) = FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(key to value))

    /**
     * Clicks the view in the newest dialog, so it targets whichever dialog the previous step left
     * on top.
     */
    private fun click(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    private fun watchAd(from: String = "theme", force: Boolean = false): EarnPointDialog {
        // The cast holds only if the call shows the EarnPointDialog at once, because no looper
        // time passes before the dialog is read.
        home.watchAdToUnlock(from, "", force) { result = it }
        return ShadowDialog.getLatestDialog() as EarnPointDialog
    }

    /**
     * Matches whole log messages under the AnalyticsTracker tag, so event names must be exact.
     */
    private fun logged(event: String) = ShadowLog.getLogsForTag("AnalyticsTracker").any { it.msg == event }

    @Test
    fun watchedAdAppliesOnTheApplyButton() {
        remote("ep_auto_apply", false)
        val dialog = watchAd()
        // With auto-apply off, the reward only readies the unlock: the hint changes, and no status
        // is reported until the second click.
        click(R.id.btn_earn_points)
        assertEquals(home.getString(R.string.ready_to_apply), dialog.findViewById<TextView>(R.id.hint_ctv).text.toString())
        assertNull(result)
        click(R.id.btn_earn_points)
        assertEquals(Status.APPLIED, result)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun epAutoApplyAppliesOnReward() {
        // Under the default remote values, one click both shows the ad and applies.
        watchAd()
        click(R.id.btn_earn_points)
        assertEquals(Status.APPLIED, result)
    }

    @Test
    fun dialogDismissedWhileLoadingFallsBack() {
        val dialog = watchAd(force = true)
        // No idle follows the click, so the dialog is cancelled while the ad is still loading.
        dialog.findViewById<View>(R.id.btn_earn_points).performClick()
        dialog.cancel()
        idle()
        assertEquals(Status.AD_NOT_DISPLAYED, result)
    }

    @Test
    fun applyForFreeByVideo() {
        home.applyForFree("theme", "") { result = it }
        click(R.id.btn_earn_points)
        assertTrue(logged("f_theme4f_APPLIED"))
        assertEquals(Status.APPLIED, result)
        home.applyForFree("theme", "") { result = it }
        // Cancelling the earn dialog leads to a PurchaseDialog, and cancelling that one reports
        // NONE.
        click(R.id.btn_cancel)
        assertTrue(ShadowDialog.getLatestDialog() is PurchaseDialog)
        click(R.id.btn_cancel)
        assertEquals(Status.NONE, result)
    }

    @Test
    fun videoClosedEarlyShowsThePreloadedInterstitialOnDismiss() {
        remote("should_display_ad_not_earning_pts", true)
        RewardedAd.closeEarly = true
        val dialog = watchAd()
        click(R.id.btn_earn_points)
        // A video closed early gives the not-finished hint, and dismissing the dialog then reports
        // WATCHED.
        assertEquals(home.getString(R.string.reward_not_finish), dialog.findViewById<TextView>(R.id.hint_ctv).text.toString())
        dialog.dismiss()
        idle()
        assertEquals(Status.WATCHED, result)
    }

    @Test
    fun applyForFreeByInterstitialWhenTheVideoFails() {
        home.applyForFree("plugin1", "") { result = it }
        AdManager.failLoads = true
        // No idle follows the click, so the post below is queued behind the failing video load.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_earn_points).performClick()
        // runs after the video fails, before the interstitial loads
        Handler(Looper.getMainLooper()).post { AdManager.failLoads = false }
        idle()
        // Both the display of the interstitial and the apply are logged for plugin1.
        assertTrue(logged("f_plugin14f_showIt"))
        assertTrue(logged("f_plugin14f_APPLIED"))
    }

    @Test
    fun freeMethodReportsEarnPointsWhenHomeResumes() {
        home.showFreeMethodDialog("theme") { result = it }
        click(R.id.btn_free_method)
        assertEquals(GoPremiumFreeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Starting the earn-points screen reports nothing yet; the status arrives only when Home
        // resumes.
        assertNull(result)
        controller.pause().resume()
        assertEquals(Status.GO_EARN_POINTS, result)
    }

    @Test
    fun unlockFlagUnlocksAll() {
        val events = Events()
        EventBus.getDefault().register(events)
        // Delivering the unlock flag through a new intent opens the earn dialog, whose button
        // grants premium and posts UnlockedEvent.
        controller.newIntent(Intent().putExtra("flag", FcmPayload.FLAG_UNLOCK))
        idle()
        click(R.id.btn_earn_points)
        EventBus.getDefault().unregister(events)
        assertTrue(events.unlocked)
        assertTrue(home.premiumStore.isPremium())
    }

    @Test
    fun interstitialAdHelpers() {
        var ad: AdResult? = null
        home.showAd(AdIds.GENERAL) { ad = it }
        idle()
        assertEquals(AdResult.SUCCEED, ad)
        AdManager.failLoads = true
        home.showAd(AdIds.GENERAL) { ad = it }
        idle()
        // The same helper reports FAILED when loads fail.
        assertEquals(AdResult.FAILED, ad)
        AdManager.failLoads = false
        EventBus.getDefault().post(StartInterstitialAdEvent("test", AdIds.GENERAL, true))
        idle()
        // Posting the event with its last argument true leads to the purchase offer.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.premium_banner))
    }

    @Test
    fun earnDialogBranches() {
        watchAd("removeAd")
        click(R.id.btn_earn_points)
        // The removeAd path applies and then shows a dialog containing the ad-removed view.
        assertEquals(Status.APPLIED, result)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.console_ad_removed_tv))
        watchAd()
        click(R.id.btn_go_premium)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.premium_banner))
        remote("bEP2premium", true)
        home.watchAdToUnlock("theme", "", false) { result = it }
        idle()
        // With bEP2premium on, the call shows the GoPremiumDialog instead and reports NONE at
        // once.
        assertTrue(ShadowDialog.getLatestDialog() is GoPremiumDialog)
        assertEquals(Status.NONE, result)
    }

    @Test
    fun freePremiumOfferStopsAtItsCap() {
        remote("bEP2premium", true)
        repeat(4) { home.watchAdToUnlock("theme", "", false) {} }
        // By the fourth call the free premium offer is no longer shown, and the earn dialog
        // appears again.
        assertTrue(ShadowDialog.getLatestDialog() is EarnPointDialog)
    }

    @Test
    fun failedLoadsAreFinal() {
        AdManager.failLoads = true
        watchAd()
        click(R.id.btn_earn_points)
        // A failed load through watchAdToUnlock ends with FAILED and the generic failed toast.
        assertEquals(Status.FAILED, result)
        assertEquals(home.getString(R.string.failed), ShadowToast.getTextOfLatestToast())
        result = null
        home.applyForFree("theme", "") { result = it }
        val dialog = ShadowDialog.getLatestDialog()
        click(R.id.btn_earn_points)
        // Through applyForFree, the same failure keeps the dialog up, logs the failure event and
        // reports nothing.
        assertTrue(dialog.isShowing && logged("f_theme4f_ItF"))
        assertNull(result)
    }
}
