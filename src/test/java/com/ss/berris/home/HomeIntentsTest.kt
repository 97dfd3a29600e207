/*
 * Robolectric tests for how Home handles its launch and new intents, push payloads, theme dialogs,
 * campaign display, rating and periodic usage reports. start builds a Home for an intent and keeps
 * every controller, so stop can tear them all down; controller is always the newest. Outcomes are
 * checked through ShadowLog messages under the "Analytics" and "Home" tags, through the latest
 * dialog, and through the next started activity. idle advances two seconds of main-looper time,
 * long enough for delayed work such as the campaign retry to run.
 */
package com.ss.berris.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import aris.hacker.launcher.madrid.R
import campaign.freetheme.FreeThemeDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ss.aris.open.pipes.impl.ScriptConvertor
import com.ss.berris.themes.ThemeStore
import fcm.FcmPayload
import fcm.FirebaseMessageHandleActivity
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.config.RestartEvent
import market.MarketLinks
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeIntentsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val homes = mutableListOf<ActivityController<Home>>()
    private val controller get() = homes.last()
    private lateinit var home: Home

    /**
     * setClass points any intent at Home but keeps its extras, so an intent captured from another
     * activity can start a new Home.
     */
    private fun start(intent: Intent = Intent()) {
        homes += Robolectric.buildActivity(Home::class.java, intent.setClass(app, Home::class.java)).setup()
        home = controller.get()
        idle()
    }

    @After
    fun stop() {
        // Restores the bundled remote-config defaults, which the campaign test replaces.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        homes.forEach { it.pause().stop().destroy() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * Idles after the click so work posted by the button, such as starting an activity, is done
     * before asserting.
     */
    private fun click(id: Int) = dialog().findViewById<View>(id).performClick().also { idle() }
    private fun started() = shadowOf(home).nextStartedActivity
    /**
     * Matches the whole log message, not part of it.
     */
    private fun logged(tag: String, msg: String) = ShadowLog.getLogsForTag(tag).any { it.msg == msg }
    private fun newIntent(intent: Intent) = controller.newIntent(intent).also { idle() }
    /**
     * Backdates the first-install time by whole hours; 25 hours is 25 × 3600000 = 90000000 ms
     * before now.
     */
    private fun installedHoursAgo(hours: Long) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis() - hours * 3600000L
    }

    @Test
    fun eachStartIntentReachesItsResult() {
        start()
        // The apply-theme action logs theme_applied_ followed by the method extra.
        newIntent(Intent().putExtra("action", RestartEvent.ACTION_APPLY_THEME).putExtra("method", "premium"))
        assertTrue(logged("Analytics", "theme_applied_premium"))
        // A tutorial intent with extraValues "3" opens the text appearance dialog, and its Done
        // logs the same value.
        newIntent(Intent().putExtra("action", RestartEvent.TUTORIAL).putExtra("extraValues", "3"))
        assertEquals(home.getString(R.string.title_config_text_appearance),
            dialog().findViewById<TextView>(R.id.config_dialog_title).text.toString())
        click(R.id.btn_done)
        assertTrue(logged("Home", "click: 3"))
        for (flag in listOf(FcmPayload.FLAG_THEMES_3, FcmPayload.FLAG_THEMES_7)) {
            newIntent(Intent().putExtra("flag", flag))
            assertEquals(home.getString(R.string.apply_theme), dialog().findViewById<TextView>(R.id.promotion_title).text)
        }
        assertTrue(logged("Analytics", "Theme_push3_display") && logged("Analytics", "Theme_push7_display"))
        // A script push runs script 54 and echoes its text as the last console line.
        newIntent(Intent().putExtra("flag", FcmPayload.FLAG_SCRIPT))
        val console = home.findViewById<TextView>(R.id.console).text.toString()
        assertTrue(console.endsWith(ScriptConvertor.getScript(54, "") + "\n"))
        val before = dialog()
        // A free-theme flag on an already running Home shows no new dialog.
        newIntent(Intent().putExtra("flag", FcmPayload.FLAG_FREE_THEME))
        assertSame(before, dialog())
    }

    @Test
    fun aPushStartsHomeWithItsFlagAndTheme() {
        val payload = FcmPayload("New", "theme", null, null, FcmPayload.FLAG_FREE_THEME, 3)
        val push = Robolectric.buildActivity(FirebaseMessageHandleActivity::class.java,
            FirebaseMessageHandleActivity.createIntent(app, payload)).setup().get()
        val intent = shadowOf(push).nextStartedActivity
        assertTrue(push.isFinishing)
        assertEquals(3, intent.getIntExtra("themeId", 0))
        start(intent)
        assertTrue(dialog() is FreeThemeDialog)
    }

    @Test
    fun freeThemeOncePerIntervalSinceInstall() {
        // Consumes the first call for the home_launch key before Home starts.
        InternalConfigs(app).isFirstTimeUsing("home_launch")
        installedHoursAgo(25)
        start()
        val first = dialog()
        assertTrue(first is FreeThemeDialog)
        // A second intent at the same install age keeps the same dialog, but moving install to 49
        // hours ago brings a new, distinct one.
        newIntent(Intent())
        assertSame(first, dialog())
        installedHoursAgo(49)
        newIntent(Intent())
        assertTrue(dialog() is FreeThemeDialog && dialog() !== first)
    }

    @Test
    fun choosingAThemeRestartsHomeIntoOnThemeApplied() {
        start()
        home.displayThemes("test")
        // The promotion's call to action opens ThemeStore; cancelling the dialog logs "ad closed".
        click(R.id.promotion_cta)
        assertEquals(ThemeStore::class.java.name, started().component!!.className)
        click(R.id.btn_cancel)
        assertTrue(logged("Home", "ad closed"))
        home.displayThemes("test")
        idle()
        val list = dialog().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(ThemeStore.themes.size, list.adapter!!.itemCount)
        // Tapping the first theme counts one applied theme and finishes Home, and the Home built
        // from the restart intent logs theme_applied_test.
        list.layoutManager!!.findViewByPosition(0)!!.performClick()
        assertEquals(1, home.configurations.appliedThemesCount)
        assertTrue(home.isFinishing)
        start(started())
        assertTrue(logged("Analytics", "theme_applied_test"))
    }

    @Test
    fun themeListsOfTheBridgeAndTheStore() {
        start()
        val list = RecyclerView(home)
        // Given a list, displayThemes fills that RecyclerView with every theme instead of showing
        // a dialog.
        home.displayThemes("config", list) { }
        assertEquals(ThemeStore.themes.size, list.adapter!!.itemCount)
        home.store()
        val store = Robolectric.buildActivity(ThemeStore::class.java, started()).setup().get()
        // ThemeStore's content root is a RecyclerView listing all themes.
        val rows = store.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        assertEquals(ThemeStore.themes.size, rows.adapter!!.itemCount)
    }

    @Test
    fun campaignRetriesOnceAfterASecond() {
        start()
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("campaign_app_drawer" to "https://example.com/c"))
        val helper = home.campaignHelper
        // With no helper the first display cannot finish; the helper is put back before idle so
        // the retry one second later succeeds and adds "s".
        home.campaignHelper = null
        val parent = FrameLayout(home)
        var result = ""
        val display = { home.displayCampaign(parent, "campaign_app_drawer", "test", 2, { result += "s" }, { result += "f" }, { result += "c" }) }
        display()
        home.campaignHelper = helper
        assertEquals("", result)
        idle()
        assertEquals("s", result)
        // Clicking the shown campaign opens its remote-config URL. With the helper removed again,
        // a second display fails, and by the end each callback has run once, in the order s, c, f.
        parent.getChildAt(0).performClick()
        assertEquals("https://example.com/c", started().dataString)
        home.campaignHelper = null
        display()
        assertEquals("scf", result)
    }

    @Test
    fun rateUsFallsBackToTheStorePageThenOffersPremiumOnce() {
        start()
        var rated: Boolean? = null
        home.rateUs(false) { rated = it }
        // Dismissing the rating dialog reports false. Accepting reports true and opens the app's
        // market URL.
        click(R.id.btn_dismiss)
        assertEquals(false, rated)
        home.rateUs(false) { rated = it }
        click(R.id.btn_ok)
        assertEquals(MarketLinks.getUrl(home, home.packageName), started().dataString)
        assertEquals(true, rated)
        // The resume after rating shows a premium dialog with no dismiss button and marks the user
        // as rated for premium; rating again shows no further premium dialog.
        controller.pause().resume()
        val premium = dialog()
        assertTrue(premium.isShowing && premium.findViewById<View>(R.id.btn_dismiss) == null)
        assertTrue(home.premiumStore.isRatedForPremium())
        home.rateUs(true) { }
        idle()
        controller.pause().resume()
        assertSame(premium, dialog())
    }

    @Test
    fun appliedThemesCountReportedAtMostHourly() {
        start()
        val key = "report_applied_themes_count"
        // Starting Home stores a report time for the key, so an immediate resume logs nothing.
        assertNotEquals(0L, home.configurations.getCampaignLastDisplayTime(key))
        controller.pause().resume()
        assertFalse(logged("Analytics", "APCount_madrid_0"))
        // Moves the stored time back 3700000 ms, just over an hour, in the internal configs prefs;
        // the next resume then logs the applied-theme count, here 0.
        app.getSharedPreferences("internal_configs_" + app.packageName, 0).edit()
            .putLong("campaign_time_$key", System.currentTimeMillis() - 3700000L).commit()
        controller.pause().resume()
        assertTrue(logged("Analytics", "APCount_madrid_0"))
    }
}
