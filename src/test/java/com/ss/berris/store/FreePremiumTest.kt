/*
 * Exercises the free-premium flow in two parts. The first is the GoPremiumDialog offer reached
 * from Home. The second is GoPremiumFreeActivity, where rewarded ads earn points that unlock rows
 * of configs up to premium at the last row, and where back opens a lucky-wheel dialog. Each test
 * seeds points into LocalPrefs, starts the activity from the intent its start() helper captures,
 * then clicks and advances the main looper by chosen milliseconds so delayed steps and animations
 * run. Static AdManager switches force load failures or a missing rewarded video. Results are read
 * back from prefs, views, toasts, started intents and the EventBus.
 */
package com.ss.berris.store

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import aris.hacker.launcher.madrid.R
import billing.PremiumSkus
import com.bluehomestudio.luckywheel.LuckyWheel
import com.ss.berris.events.PremiumStateEvent
import com.ss.berris.home.Home
import com.ss.berris.impl.LocalPrefs
import com.ss.common.ads.AdManager
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FreePremiumTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so every read builds a fresh LocalPrefs over the stored values rather than
     * holding on to one instance.
     */
    private val prefs get() = LocalPrefs(app)

    /**
     * Collects every PremiumStateEvent posted while it is registered; tests register it only
     * around the step under test.
     */
    class Catcher { val events = ArrayList<PremiumStateEvent>(); @Subscribe fun on(e: PremiumStateEvent) { events.add(e) } }

    /**
     * Clears the ad failure switches, which are static and would otherwise reach later tests.
     */
    @After fun tearDown() { AdManager.failLoads = false; AdManager.noRewardedVideo = false }

    /**
     * With the default of 0, only tasks already due run; a larger value moves the clock forward so
     * delayed steps and animations finish.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Points are added before the activity is created so its first screen shows them. The intent
     * is the one GoPremiumFreeActivity.start sends from a plain caller activity, so its extras
     * match a real launch.
     */
    private fun start(points: Int = 0): Activity {
        prefs.addPoints(points)
        val caller = Robolectric.setupActivity(Activity::class.java)
        GoPremiumFreeActivity.start(caller, "test")
        val intent = shadowOf(caller).nextStartedActivity
        return Robolectric.buildActivity(GoPremiumFreeActivity::class.java, intent).setup().get()
    }

    private fun rows(a: Activity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // A layout 480 by 20000 pixels is tall enough for all ten rows to be bound at once, which
        // findViewHolderForAdapterPosition needs; an unbound row would fail on the !! below.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 20000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun earn(a: Activity) = a.findViewById<View>(R.id.btn_earn_points).performClick()

    @Test
    fun dialogPlaysConfettiThenEarnOpensPointsScreenAndPayOpensBilling() {
        val controller = Robolectric.buildActivity(Home::class.java).setup()
        val home = controller.get()
        // The displayed count is set to 3 first, so that the earn button's reset to 0 can be seen.
        InternalConfigs(home).updateDisplayedTime("free_premium", 3)
        home.showFreePremium("store")
        val confetti = ShadowDialog.getLatestDialog()
        assertNotNull(confetti.findViewById(R.id.rootView))
        // Five seconds let the confetti dialog give way to the offer dialog.
        idle(5000)
        val dialog = ShadowDialog.getLatestDialog() as GoPremiumDialog
        assertTrue(dialog.isShowing && !confetti.isShowing)

        dialog.findViewById<View>(R.id.btn_go_premium).performClick()
        assertEquals(0, InternalConfigs(home).getDisplayedTime("free_premium"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(GoPremiumFreeActivity::class.java.name, started.component!!.className)
        assertEquals("store", started.getStringExtra("from"))

        dialog.findViewById<View>(R.id.btn_go_premium_pay).performClick()
        idle(1000)
        val billing = ShadowDialog.getLatestDialog()
        assertNotNull(billing.findViewById(R.id.premium_banner))
        billing.dismiss()
        // An offer built on the application context rather than on an activity opens no new
        // billing dialog, so the dismissed one stays the latest.
        GoPremiumDialog(app, "x").findViewById<View>(R.id.btn_go_premium_pay).performClick()
        idle(1000)
        assertSame(billing, ShadowDialog.getLatestDialog())
        controller.pause().stop().destroy()
    }

    @Test
    fun offerShowsTheStorePriceFromTheStart() {
        // With the cached single price cleared, the label can only come from the store query made
        // while Home sets up, which the billing stub's catalogue answers with $1.99.
        PremiumSkus.setSinglePrice("")
        val controller = Robolectric.buildActivity(Home::class.java).setup()
        idle()
        val pay = GoPremiumDialog(controller.get(), "x").findViewById<TextView>(R.id.btn_go_premium_pay)
        assertEquals("Go premium for \$1.99", pay.text.toString())
        controller.pause().stop().destroy()
    }

    @Test
    fun listsTenRowsWithPointsAndPaidRowsUnlocked() {
        // With 4 points, the first four rows read Unlocked, and the remaining six show costs of 5,
        // 6, 10, 20, 30 and 40 with their cover visible.
        val a = start(4)
        assertEquals("4", text(a.window.decorView, R.id.current_points_tv))
        val rows = rows(a)
        val titles = app.resources.getStringArray(R.array.free_premium_titles)
        assertEquals(10, rows.size)
        rows.forEachIndexed { i, row -> assertEquals(titles[i], text(row, R.id.title)) }
        assertEquals(R.drawable.free_premium_1, shadowOf(rows[0].findViewById<android.widget.ImageView>(R.id.banner).drawable).createdFromResId)
        (0..3).forEach { assertEquals("Unlocked", text(rows[it], R.id.subtitle)); assertFalse(rows[it].findViewById<View>(R.id.locked_cover).isShown) }
        listOf(5, 6, 10, 20, 30, 40).forEachIndexed { i, cost ->
            assertEquals("Watch $cost videos to unlock", text(rows[i + 4], R.id.subtitle))
            assertEquals(View.VISIBLE, rows[i + 4].findViewById<View>(R.id.locked_cover).visibility)
        }
    }

    @Test
    fun watchedAdAddsPointAndUnlocksHighestRowWithStripPair() {
        val a = start(6)
        earn(a)
        // The button is disabled while the ad runs, so a second tap cannot start another ad.
        assertFalse(a.findViewById<View>(R.id.btn_earn_points).isEnabled)
        idle()
        // 6 seeded points plus one watched ad give 7.
        assertEquals(7, prefs.loadPoints())
        assertEquals("+1", text(a.window.decorView, R.id.rewarded_points_number))
        idle(3000)
        // After 3 s, the configs of every row reached are stored: keyboard, widget4 and widget5.
        assertEquals(setOf("keyboard", "widget4", "widget5"), prefs.getUnlockedConfigs())
        // The first pass rebinds the rows, and the extra second lets their animations finish
        // before the rows are read again.
        rows(a); idle(1000)
        val row = rows(a)
        // Row 5 costs 6, so 7 points unlock it; row 6, which costs 10, is the next one.
        assertEquals("Unlocked", text(row[5], R.id.subtitle))
        val strip = row[6].findViewById<RecyclerView>(R.id.recyclerView)
        // In row 6's strip only items 2 and 3 are at full alpha, and the rest are dimmed to 0.3.
        assertEquals(listOf(0.3f, 0.3f, 1f, 1f, 0.3f), (0..4).map { strip.findViewHolderForAdapterPosition(it)!!.itemView.alpha })
    }

    @Test
    fun pointsNumberShowsTheNewTotal() {
        val a = start(2)
        earn(a)
        idle()
        assertEquals("3", text(a.window.decorView, R.id.current_points_tv))
    }

    @Test
    fun reachingLastRowMakesPremiumAndStorePageClosesScreen() {
        val catcher = Catcher()
        EventBus.getDefault().register(catcher)
        // 39 points plus one ad reach 40, the cost of the last row.
        val a = start(39)
        earn(a)
        idle(3000)
        EventBus.getDefault().unregister(catcher)
        assertTrue(prefs.isPremium() && "premium" in prefs.getUnlockedConfigs())
        // Exactly one premium event is posted, and it carries premium true.
        assertTrue(catcher.events.single().premium)
        // The dialog's OK opens a view intent whose data ends with the package name, and the
        // screen then finishes.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.endsWith(app.packageName))
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun failedAdRestoresButtonAndPremiumUserGainsWithoutAd() {
        val a = start()
        AdManager.failLoads = true
        earn(a)
        idle()
        // A failed load shows the error toast, re-enables the button with its idle label and adds
        // no point.
        assertEquals("Error: 3", ShadowToast.getTextOfLatestToast())
        assertTrue(a.findViewById<View>(R.id.btn_earn_points).isEnabled)
        assertEquals("Watch a video", text(a.window.decorView, R.id.button_ctv))
        assertEquals(0, prefs.loadPoints())
        AdManager.noRewardedVideo = true
        earn(a)
        // Without a rewarded video, the button is enabled again at once, with no looper idling
        // needed.
        assertTrue(a.findViewById<View>(R.id.btn_earn_points).isEnabled)
        AdManager.noRewardedVideo = false

        prefs.setPremium(true)
        earn(a)
        // A premium user gets the point on the click itself, before any idle, with no ad shown.
        assertEquals(1, prefs.loadPoints())
        idle(3000)
        // A single point stores only color.
        assertEquals(setOf("color"), prefs.getUnlockedConfigs())
    }

    @Test
    fun backOpensWheelWhoseAdAddsTheSlotsPoints() {
        val a = start()
        // Back is consumed and opens the wheel instead of closing the screen.
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        val dialog = ShadowDialog.getLatestDialog()
        val wheel = dialog.findViewById<LuckyWheel>(R.id.luckyWheel)
        dialog.findViewById<View>(R.id.btn_go).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // The points equal the value of the slot the wheel landed on, looked up by wheel.target in
        // the same table.
        assertEquals(intArrayOf(2, 5, 2, 5, 2, 10, 2, 20)[wheel.target], prefs.loadPoints())
        assertFalse(a.isFinishing)
    }

    @Test
    fun wheelAdFailureRestoresButtonAndCancelClosesScreen() {
        val a = start()
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val dialog = ShadowDialog.getLatestDialog()
        AdManager.failLoads = true
        val go = dialog.findViewById<View>(R.id.btn_go)
        go.performClick()
        idle()
        assertEquals("Error: 3", ShadowToast.getTextOfLatestToast())
        // After the failure, the Go button is enabled again with its label restored.
        assertTrue(go.isEnabled)
        assertEquals("Lucky draw", text(dialog.window!!.decorView, R.id.btn_go_text))
        dialog.cancel()
        idle()
        // Cancelling the wheel dialog finishes the activity.
        assertTrue(a.isFinishing)
    }
}
