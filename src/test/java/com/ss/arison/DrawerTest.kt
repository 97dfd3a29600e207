/*
 * Robolectric tests for the app drawer inside the Home activity. Before each test, apps()
 * registers fake launcher apps in the shadow package manager. Each test then calls start(), which
 * stores the drag-layer preference, builds Home, drains its startup intents, opens the drawer and
 * pumps frames until the sliding panel settles. The tests act through raw touch events, popup
 * menus, dialogs and broadcasts. They check what the adapter data, side-bar letters, panel state,
 * stored preferences and queued started activities show afterwards. Every getter here goes through
 * controller, so start() must come first in each test.
 */
package com.ss.arison

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.remoteconfig.RemoteConfigManager
import com.bigkoo.quicksidebar.QuickSideBarView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.ss.aris.open.pipes.entity.Pipe
import com.ss.arison.a3is.A3isTutorialLauncher
import com.ss.arison.a3is.SetHomeHintActivity
import com.ss.berris.home.Home
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.pipes.impl.search.applications.AppHiddenEvent
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.time.Duration

@Suppress("DEPRECATION", "UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use fetches the shadow of the current package
     * manager.
     */
    private val pm get() = shadowOf(app.packageManager)
    /**
     * Stays null until start() builds Home. dropOnDock tests and home-settings tests replace it
     * with a fresh controller to simulate a relaunch.
     */
    private var controller: ActivityController<Home>? = null
    /**
     * Throws a NullPointerException if a test reads any view getter before start().
     */
    private val home get() = controller!!.get()
    private val launcher get() = home.plugin as BaseAppDrawerLauncher
    private val list get() = home.findViewById<RecyclerView>(R.id.app_drawer)
    private val panel get() = home.findViewById<SlidingUpPanelLayout>(R.id.slidingUpPanel)
    private val banner get() = home.findViewById<ViewGroup>(R.id.drawer_banner)
    /**
     * Reads the adapter's backing list in its current order, so sorting, inserts and removals show
     * up without waiting for a redraw.
     */
    private val names get() = (list.adapter as BaseQuickAdapter<Pipe, *>).data.map { it.displayName }
    private val bar get() = home.findViewById<QuickSideBarView>(R.id.quickSideBarView)
    /**
     * Joins the text of every side-bar child in order. For example, thirteen installed apps plus
     * the list's own entry give "*ABDEFGHIJKMZ".
     */
    private val letters get() = (0 until bar.childCount).joinToString("") { (bar.getChildAt(it) as TextView).text }

    /**
     * Installs thirteen apps with mixed case, a digit-led label and an accented label to exercise
     * sorting. Each package is "p." plus the lowercased label, so "Beta" becomes p.beta.
     */
    @Before
    fun apps() {
        "Zulu Beta 9gag alpha Delta éclair Echo Foxtrot Golf Hotel India Juliet Kilo".split(" ").forEach { install(it, "p." + it.lowercase()) }
    }

    @After
    fun close() {
        // The safe calls keep teardown from throwing when a test fails before start() has assigned
        // a controller.
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * Registers the package, one activity named "<pkg>.Main" sharing its ApplicationInfo, and a
     * MAIN filter with the given category. Passing CATEGORY_HOME instead turns the app into a
     * second home candidate.
     */
    private fun install(label: String, pkg: String, category: String = Intent.CATEGORY_LAUNCHER) {
        val cn = ComponentName(pkg, "$pkg.Main")
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        pm.addOrUpdateActivity(ActivityInfo().apply { packageName = pkg; name = cn.className; nonLocalizedLabel = label; applicationInfo = info })
        // CATEGORY_DEFAULT is added as well, so the activity also matches resolution queries that
        // require the default category.
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category); addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * The preference is written with commit() before Home is built, so the stored value is already
     * on disk when the activity reads it.
     */
    private fun start(drag: Boolean = false) {
        app.getSharedPreferences(A3isTutorialLauncher.PREFS, 0).edit().putBoolean(A3isTutorialLauncher.KEY_DRAG_LAYER, drag).commit()
        controller = Robolectric.buildActivity(Home::class.java).setup()
        // Discards whatever Home started during setup, so a later started().single() sees only the
        // intents the test itself triggered.
        started()
        expand()
    }

    /**
     * openDrawer() only begins the slide; idle() then runs frames until the panel reaches its
     * resting state.
     */
    private fun expand() = launcher.openDrawer().also { idle() }

    // the panel slides on animation frames, which are not drawn here
    private fun idle() = repeat(125) {
        // computeScroll() moves the panel's scroller one step. Each of the 125 rounds then
        // advances the looper clock by 16 ms, about two seconds in total.
        panel.computeScroll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }
    /**
     * The sequence ends at the first null, so this empties the shadow's queue of started
     * activities and returns them in the order they were started.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()
    /**
     * Down time and event time are both "now", and metaState is 0. Each call builds a fresh
     * single-pointer event.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) =
            v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
    /**
     * Gives the vertical centre of a row in list coordinates. The !! throws if that row is not
     * currently laid out.
     */
    private fun rowY(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.let { it.top + it.height / 2f }

    /**
     * Presses the side bar's bottom pixel, which selects its last letter. After the list scrolls,
     * it reports the last visible adapter position.
     */
    private fun touchLastLetter(): Int {
        touch(bar, MotionEvent.ACTION_DOWN, 1f, bar.height - 1f)
        idle()
        return (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
    }

    /**
     * Idling two seconds between down and up lets the long-press timeout fire. With release =
     * false the finger stays down, so a following MOVE acts as a drag.
     */
    private fun longPress(i: Int, release: Boolean = true) {
        touch(list, MotionEvent.ACTION_DOWN, 10f, rowY(i))
        idle()
        if (release) touch(list, MotionEvent.ACTION_UP, 10f, rowY(i))
    }

    /**
     * The long-press popup is taken to be the most recently added window. Its view tree is
     * searched for the ListView that holds the menu.
     */
    private fun menu(): ListView = findList(Shadow.extract<ShadowWindowManagerImpl>(home.windowManager).views.last())!!
    /**
     * Depth-first search that returns the first ListView found, or null when the tree has none.
     */
    private fun findList(v: View): ListView? = v as? ListView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }
    private fun titles() = menu().adapter.let { a -> (0 until a.count).map { (a.getItem(it) as MenuItem).title.toString() } }
    /**
     * The position comes from the title's index in the menu. An absent title yields -1.
     */
    private fun pick(title: String) = menu().performItemClick(null, titles().indexOf(title), 0).also { idle() }
    /**
     * Reads the stored display counter for the banner key with suffix 0. The tests compare it
     * against fixed values after banner actions.
     */
    private val bannerTimes get() = InternalConfigs(app).getCampaignDisplayTimes(RemoteConfigManager.bannerKeyPrefix() + 0)
    private val homeFilter = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) }

    @Test
    fun drawerListsSortedAppsWithLettersAndStartsThem() {
        start()
        assertEquals(PanelState.EXPANDED, panel.panelState)
        // "9gag" and "éclair" lead the list, but their order between each other is left unchecked.
        // The rest is sorted case-insensitively and includes "Madrid Launcher", which apps() does
        // not install.
        assertEquals(setOf("9gag", "éclair"), names.take(2).toSet())
        assertEquals("alpha Beta Delta Echo Foxtrot Golf Hotel India Juliet Kilo Madrid Launcher Zulu", names.drop(2).joinToString(" "))
        // Position 3 is Beta: positions 0 and 1 are the two leading entries and position 2 is
        // alpha. A down-up pair at its centre should start p.beta.Main.
        touch(list, MotionEvent.ACTION_DOWN, 10f, rowY(3))
        touch(list, MotionEvent.ACTION_UP, 10f, rowY(3))
        assertEquals(ComponentName("p.beta", "p.beta.Main"), started().single().component)
        assertEquals("*ABDEFGHIJKMZ", letters)
        // The last letter, Z, should scroll the list to its final row and show Z in the tips view.
        assertEquals(names.size - 1, touchLastLetter())
        assertEquals("Z", home.findViewById<TextView>(R.id.quickSideBarTipsView).text)
    }

    @Test
    fun installAndRemoveBroadcastsAndHiddenEventUpdateTheList() {
        start()
        install("Cat", "p.cat")
        // The broadcast carries only the package URI, so the list must look the new app up itself.
        // Cat is expected right after Beta.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:p.cat")))
        idle()
        assertEquals(names.indexOf("Beta") + 1, names.indexOf("Cat"))
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:p.cat")))
        idle()
        assertFalse("Cat" in names)
        // No idle() follows, so the hidden event must update the list synchronously on the posting
        // thread.
        EventBus.getDefault().post(AppHiddenEvent(Pipe("Golf", "p.golf", launcher.pipeManager.getBasePipeById(2))))
        assertFalse("Golf" in names)
    }

    @Test
    fun installInsertsAfterTheAppsOfItsLetter() {
        start()
        // Apps are added one at a time after the initial sort. Each goes after the existing apps
        // of its first letter instead of into sorted position.
        listOf("Bravo", "*tag", "zebra", "Charlie").forEach {
            install(it, "p.x" + it.trim('*'))
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:p.x" + it.trim('*'))))
            idle()
        }
        assertEquals("*tag", names[2])
        assertEquals(listOf("alpha", "Beta", "Bravo", "Charlie", "Delta"), names.subList(3, 8))
        // Because of that rule, "zebra" lands after "Zulu" even though it sorts before it
        // alphabetically.
        assertEquals(listOf("Zulu", "zebra"), names.takeLast(2))
        assertEquals("*ABCDEFGHIJKMZ", letters)
        // The last letter now scrolls to Zulu, the first Z entry, not to the final row holding
        // zebra.
        assertEquals(names.indexOf("Zulu"), touchLastLetter())
    }

    @Test
    fun longPressWithoutDragLayerOpensTheAppMenu() {
        start()
        val beta = names.indexOf("Beta")
        longPress(beta)
        assertEquals(listOf("Add", "Uninstall", "Info"), titles())
        pick("Uninstall")
        // Intents are compared through toUri(0) because Intent does not override equals.
        assertEquals(Intent(Intent.ACTION_DELETE, Uri.parse("package:p.beta")).toUri(0), started().single().toUri(0))
        longPress(beta)
        pick("Info")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().single().action)
        // The drawer is re-expanded before the third press.
        expand()
        longPress(beta)
        pick("Add")
        // Choosing Add should clear the first-time flag "add_app_to_folder".
        assertFalse(InternalConfigs(home).isFirstTimeUsing("add_app_to_folder"))
    }

    @Test
    fun longPressWithDragLayerDragsOrOpensTheMenu() {
        start(drag = true)
        val layer = home.findViewById<View>(R.id.drag_layer)
        // Holding the first row raises the drag layer and the menu at once. This menu lists Hide
        // in place of Add.
        longPress(0, release = false)
        assertEquals(View.VISIBLE, layer.visibility)
        assertEquals(listOf("Uninstall", "Info", "Hide"), titles())
        // A move 200 px to the right, still on the row, should hide the layer's background. The
        // release then ends the drag and collapses the drawer.
        touch(list, MotionEvent.ACTION_MOVE, 210f, rowY(0))
        assertEquals(View.GONE, home.findViewById<View>(R.id.drag_layer_background).visibility)
        touch(list, MotionEvent.ACTION_UP, 210f, rowY(0))
        idle()
        assertEquals(View.GONE, layer.visibility)
        assertEquals(PanelState.COLLAPSED, panel.panelState)

        expand()
        longPress(3)
        pick("Uninstall")
        assertEquals(Intent.ACTION_DELETE, started().single().action)
        assertEquals(View.GONE, layer.visibility)
        // Fingers move from y 300 down to 0 in 100 px steps, an upward swipe. A positive scroll
        // offset shows the list still scrolls after the menu closes.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
                .forEachIndexed { i, action -> touch(list, action, 10f, 300f - 100 * i) }
        assertTrue(list.computeVerticalScrollOffset() > 0)
    }

    @Test
    fun hideCodeMismatchKeepsTheDialogAndMatchHidesTheApp() {
        start(drag = true)
        longPress(names.indexOf("Beta"))
        pick("Hide")
        val dialog = ShadowDialog.getLatestDialog()
        val enter = { code2: String ->
            dialog.findViewById<EditText>(R.id.input_pwd).setText("12")
            dialog.findViewById<EditText>(R.id.input_pwd2).setText(code2)
            dialog.findViewById<View>(R.id.btn_ok).performClick()
        }
        enter("13")
        assertEquals(app.getString(R.string.hide_code_not_match), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        enter("12")
        assertEquals(app.getString(R.string.hide_code_set), ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
        assertFalse("Beta" in names)
        // The accepted code is stored in the "hidden_apps" preferences under the package name.
        // Beta and its letter B then leave the list.
        assertEquals("12", app.getSharedPreferences("hidden_apps", 0).getString("p.beta", null))
        assertEquals("*ADEFGHIJKMZ", letters)
        assertEquals(names.indexOf("Zulu"), touchLastLetter())
    }

    /**
     * Drags a drawer row onto the dock and releases it there, leaving the finger down in between
     * so the move counts as a drag.
     */
    private fun dropOnDock(i: Int) {
        expand()
        longPress(i, release = false)
        // getLocationOnScreen fills [x, y]. Adding one pixel puts the drop just inside the dock's
        // top edge.
        val y = IntArray(2).also { home.findViewById<View>(R.id.dock).getLocationOnScreen(it) }[1] + 1f
        touch(list, MotionEvent.ACTION_MOVE, 210f, y)
        touch(list, MotionEvent.ACTION_UP, 210f, y)
    }

    @Test
    fun appDroppedOnTheDockIsKeptOnceAndStarts() {
        start(drag = true)
        // The same app is dropped twice. The relaunch below must then show only one dock entry,
        // and that entry must be persisted.
        repeat(2) { dropOnDock(names.indexOf("Beta")) }
        controller!!.pause().stop().destroy()
        controller = Robolectric.buildActivity(Home::class.java).setup()
        started()
        val dock = home.findViewById<ViewGroup>(R.id.dock)
        assertEquals(1, dock.childCount)
        dock.getChildAt(0).performClick()
        assertEquals(ComponentName("p.beta", "p.beta.Main"), started().single().component)
    }

    /**
     * A non-null component becomes the preferred home activity. With null, the shadow shows the
     * activity chooser instead. Installing a second home app guarantees more than one candidate.
     */
    private fun clickSetHomeBanner(preferred: ComponentName?) {
        preferred?.let { app.packageManager.addPreferredActivity(homeFilter, 0, null, it) } ?: pm.setShouldShowActivityChooser(true)
        install("Other Home", "p.home", Intent.CATEGORY_HOME)
        start()
        banner.findViewById<View>(R.id.btn_positive).performClick()
        idle()
    }

    @Test
    fun setHomeBannerSucceedsWhenThisAppIsChosen() {
        clickSetHomeBanner(null)
        // When the chooser is used, the banner's click starts a plain home intent whose only
        // category is HOME.
        assertEquals(Intent.CATEGORY_HOME, started().single().categories.single())
        app.packageManager.addPreferredActivity(homeFilter, 0, null, ComponentName(app, Home::class.java))
        // Pausing and resuming lets Home notice it is now the default. The banner counter then
        // reads 101.
        controller!!.pause().resume()
        assertEquals(101, bannerTimes)
    }

    @Test
    fun setHomeBannerOpensTheGuideToRetryOrGiveUp() {
        clickSetHomeBanner(ComponentName("p.home", "p.home.Main"))
        // When another app is preferred, the click opens the home settings screen and the hint
        // activity. Each intent is identified by its action or, if it has none, its class name.
        assertEquals(setOf(Settings.ACTION_HOME_SETTINGS, SetHomeHintActivity::class.java.name), started().map { it.action ?: it.component!!.className }.toSet())
        controller!!.pause().resume()
        var dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && dialog.findViewById<TextView>(R.id.message1).text.contains(app.getString(R.string.app_name)))
        dialog.findViewById<View>(R.id.btn_positive).performClick()
        idle()
        // The guide dialog's positive button retries by opening the home settings again. The
        // counter stays at 1 until the user gives up.
        assertEquals(listOf(Settings.ACTION_HOME_SETTINGS), started().map { it.action })
        controller!!.pause().resume()
        dialog = ShadowDialog.getLatestDialog()
        assertEquals(1, bannerTimes)
        dialog.findViewById<View>(R.id.btn_negative).performClick()
        assertFalse(dialog.isShowing)
        // Giving up through the negative button dismisses the dialog and sets the counter to 101,
        // the same value as success.
        assertEquals(101, bannerTimes)
    }

    @Test
    fun rateUsBannerOpensTheStorePage() {
        start()
        banner.findViewById<View>(R.id.btn_positive).performClick()
        // The rate banner's button opens the store page URL built from this app's package name,
        // then empties the banner.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.packageName, started().single().dataString)
        assertEquals(0, banner.childCount)
    }

    @Test
    fun campaignBannerShowsTheFeedAd() {
        // Storing a display time for the banner key with suffix 1 before start makes the campaign
        // banner the one shown. That banner should be a feed ad labelled "Ad:".
        InternalConfigs(app).updateCampaignLastDisplayTime(RemoteConfigManager.bannerKeyPrefix() + 1, 3)
        start()
        assertTrue(banner.isShown && (banner.getChildAt(0) as TextView).text.startsWith("Ad:"))
    }

    @Test
    fun backClosesTheExpandedDrawer() {
        start()
        // Back while the drawer is expanded should collapse it, which becomes visible after
        // idling.
        home.onBackPressed()
        idle()
        assertEquals(PanelState.COLLAPSED, panel.panelState)
    }
}
