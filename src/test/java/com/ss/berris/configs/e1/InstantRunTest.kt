/*
 * Robolectric tests for the screen that edits the instant-run list, where saved website entities
 * sit in a selected list and the rest in a pool of unselected ones. Each test seeds entities
 * through InstantRunFactory and opens InstantRunFragment.launch, which starts a TerminalActivity
 * built from the recorded intent. The tests then drive rows with synthetic touches and compare the
 * adapter titles with what the factory reports as saved. Every built activity is kept in
 * controllers so tearDown can destroy them newest first, and idle advances the main looper so
 * posted work finishes before each assertion. The PRI parsing and URL rules behind the add-website
 * dialog are checked directly.
 */
package com.ss.berris.configs.e1

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import aris.hacker.launcher.madrid.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ss.aris.open.pipes.pri.PRI
import com.ss.berris.home.Home
import com.ss.berris.terminal.TerminalActivity
import com.ss.berris.util.UrlUtils
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.pipes.impl.action.text.InstantEntity
import indi.shinado.piping.pipes.impl.action.text.InstantRunFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder
import java.time.Duration

/**
 * The tall 400x1600dp screen lays out every row at once, which tap and row need because they
 * dereference the found views with !!.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class InstantRunTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every built controller, in creation order; the reorder test removes the terminal controller
     * itself so tearDown does not destroy it a second time.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * The first three entries form the default pool the screen offers; the fourth enters the pool
     * only when passed as already, as the first test shows.
     */
    private val google = web("Google", "https://www.google.com/search?q=")
    private val play = web("Play", "https://play.google.com/store/search?q=")
    private val amazon = web("Amazon", "https://www.amazon.com/s/field-keywords=")
    private val bing = web("Bing", "https://www.bing.com/search?q=")

    /**
     * Reversed so the activity opened last is torn down before the one that launched it.
     */
    @After
    fun tearDown() = controllers.reversed().forEach { it.pause().stop().destroy() }

    /**
     * The search prefix is URL-encoded into a pipe executable with id 4, and priParse checks that
     * PRI.parse returns id 4 and the plain prefix from it.
     */
    private fun web(name: String, url: String) =
            InstantEntity("pipe://id=4/exe=" + URLEncoder.encode(url, "utf-8"), name, "Website")

    /**
     * Advances the paused main looper's clock as well as running ready tasks, so work delayed up
     * to ms runs.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Names in stored order, which is the order the selected list is expected to show.
     */
    private fun saved() = InstantRunFactory.getInstantRun().map { it.name }

    @Suppress("UNCHECKED_CAST")
    private fun titles(rv: RecyclerView) =
            (rv.adapter as BaseQuickAdapter<InstantRunItem, *>).data.map { if (it.itemType == 0) "+" else it.title }

    /**
     * Entities are saved in argument order, which becomes the selected order. already adds extra
     * pool entries, and from defaults to a plain Activity that only records the launch intent.
     */
    private fun open(vararg entities: InstantEntity, already: ArrayList<InstantEntity>? = null,
                     from: Activity = Robolectric.buildActivity(Activity::class.java).get()): TerminalActivity {
        InstantRunFactory.init(app)
        entities.forEach { it.save() }
        InstantRunFragment.launch(from, already)
        // nextStartedActivity takes the intent that launch started from the given activity, so the
        // TerminalActivity is built exactly as launch asked.
        val c = Robolectric.buildActivity(TerminalActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        controllers.add(c)
        idle()
        return c.get()
    }

    /**
     * Down and event time are both now, making each call a fresh single event at the given point
     * in RecyclerView coordinates.
     */
    private fun touch(rv: RecyclerView, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /**
     * A DOWN and an UP at the row's centre count as a click for the list's item listener; idle
     * then lets the resulting save and list refresh run.
     */
    private fun tap(rv: RecyclerView, position: Int) {
        val row = rv.layoutManager!!.findViewByPosition(position)!!
        touch(rv, MotionEvent.ACTION_DOWN, row.x + row.width / 2f, row.y + row.height / 2f)
        touch(rv, MotionEvent.ACTION_UP, row.x + row.width / 2f, row.y + row.height / 2f)
        idle()
    }

    /**
     * Uses the bound view holder, so the position must already be on screen or the !! throws.
     */
    private fun row(rv: RecyclerView, position: Int): View = rv.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun selectAndRemovePersist() {
        // Two sites are saved and already adds a copy of the second plus a new site. The available
        // list drops the copy because it is already selected, keeps the new site and ends with the
        // "+" row.
        val a = open(google, bing, already = arrayListOf(bing.copy(), web("Duck", "https://duckduckgo.com/?q=")))
        val selected = a.findViewById<RecyclerView>(R.id.selected)
        val available = a.findViewById<RecyclerView>(R.id.unselected)
        assertEquals(listOf("Google", "Bing"), titles(selected))
        assertEquals(listOf("Play", "Amazon", "Duck", "+"), titles(available))

        // Tapping the first pool entry appends it to the end of both the saved list and the
        // selected list.
        tap(available, 0)
        assertEquals(listOf("Google", "Bing", "Play"), saved())
        assertEquals(listOf("Google", "Bing", "Play"), titles(selected))

        // Deleting selected row 0 saves at once and returns that site to the head of the pool,
        // ahead of the other default, since the tapped one is still selected.
        row(selected, 0).findViewById<View>(R.id.btn_delete).performClick()
        idle()
        assertEquals(listOf("Bing", "Play"), saved())
        assertEquals(listOf("Google", "Amazon", "Duck", "+"), titles(available))
    }

    @Test
    fun reorderPersistsOnLeaveAndUpdatesTheLauncherRow() {
        InstantRunFactory.init(app)
        listOf(google, play, amazon).forEach { it.save() }
        val home = Robolectric.buildActivity(Home::class.java).setup()
        controllers.add(home)
        idle()
        // No new entities are passed because the three are already saved; from is Home so its
        // shadow records the launch intent.
        val a = open(from = home.get())
        val selected = a.findViewById<RecyclerView>(R.id.selected)
        val first = row(selected, 0)
        val handle = first.findViewById<View>(R.id.btn_drag)
        // Horizontally at the drag handle's centre, the row's x plus the handle's offset inside
        // the row; vertically at the row's middle.
        val x = first.x + handle.x + handle.width / 2f
        val y = first.y + first.height / 2f
        touch(selected, MotionEvent.ACTION_DOWN, x, y)
        // Moving down 1.2 row heights puts the touch past the second row's top, so the first two
        // rows swap: order 0,1,2 becomes 1,0,2.
        touch(selected, MotionEvent.ACTION_MOVE, x, y + first.height * 1.2f)
        touch(selected, MotionEvent.ACTION_MOVE, x, y + first.height * 1.2f)
        touch(selected, MotionEvent.ACTION_UP, x, y + first.height * 1.2f)
        idle()
        assertEquals(listOf("Play", "Google", "Amazon"), titles(selected))
        // During the drag only the adapter changes; storage keeps the old order until the screen
        // is left.
        assertEquals(listOf("Google", "Play", "Amazon"), saved())

        // Destroying the terminal activity writes the new order, and Home's launcher row is
        // rebuilt to match it.
        controllers.removeAt(1).pause().stop().destroy()
        assertEquals(listOf("Play", "Google", "Amazon"), saved())
        val row = home.get().findViewById<ViewGroup>(R.id.instant_run_row)
        // Each child of the launcher row is a TextView holding one entity name, in saved order.
        assertEquals(listOf("Play", "Google", "Amazon"), (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun addValidAndInvalidWebsite() {
        // With nothing selected the pool holds the three defaults, so index 3 is the "+" row; a
        // valid add moves the new site to the selected list, so index 3 is still "+" on the second
        // pass.
        val a = open()
        val available = a.findViewById<RecyclerView>(R.id.unselected)
        for (url in listOf("https://www.bing.com/search?q=", "bing")) {
            tap(available, 3)
            val d = ShadowDialog.getLatestDialog()
            // The input dialog always offers four hint rows.
            assertEquals(4, d.findViewById<LinearLayout>(R.id.config_input_hints_layout).childCount)
            d.findViewById<EditText>(R.id.config_input_input).setText(url)
            d.findViewById<View>(R.id.config_input_btn_done).performClick()
            idle()
        }
        // Only the full URL was saved, and it equals the bing entity: the name comes from
        // UrlUtils.extractName and the executable is built the same way as in web. The bare word
        // has no scheme and fails with a toast.
        assertEquals(listOf(bing), InstantRunFactory.getInstantRun())
        assertEquals(listOf("Bing"), titles(a.findViewById(R.id.selected)))
        assertEquals("URL invalid", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun moreMenuClearsTheDefault() {
        val configs = InternalConfigs(app, app.packageName)
        // A value under "asDefault$" plus a host marks that host as a default; the $ is escaped to
        // keep it out of string templates.
        configs.set("asDefault\$www.google.com", "pipe://id=4/exe=q")
        val selected = open(google, play).findViewById<RecyclerView>(R.id.selected)
        // Only the row whose host has that key shows its more button.
        assertFalse(row(selected, 1).findViewById<View>(R.id.btn_more).isShown)
        val more = row(selected, 0).findViewById<View>(R.id.btn_more)
        assertTrue(more.isShown)
        more.performClick()
        idle()
        (shadowOf(app).latestPopupWindow.contentView as ListView).performItemClick(null, 0, 0)
        idle()
        assertNull(configs.getString("asDefault\$www.google.com", null))
        assertEquals(View.GONE, more.visibility)
    }

    @Test
    fun priParse() {
        val pri = PRI.parse(google.executable)!!
        assertEquals(4, pri.id)
        assertEquals("https://www.google.com/search?q=", pri.executable)
        // An id without an exe part still parses, but with a null executable.
        assertNull(PRI.parse("pipe://id=3")!!.executable)
        // Input that is not a pipe URI, or whose id is not a number, parses to null.
        assertNull(PRI.parse("https://www.google.com"))
        assertNull(PRI.parse("pipe://id=x/exe=a"))
    }

    @Test
    fun urlRules() {
        assertTrue(UrlUtils.isValidUrl("https://www.bing.com/search?q="))
        // A URL counts as valid only with an http or https scheme. A name is the host's main
        // label, capitalised, with a "www" or language prefix and the top-level domain dropped.
        assertFalse(UrlUtils.isValidUrl("www.bing.com/search?q="))
        assertFalse(UrlUtils.isValidUrl("ftp://bing.com"))
        assertEquals("Bing", UrlUtils.extractName("https://www.bing.com/search?q="))
        assertEquals("Duckduckgo", UrlUtils.extractName("http://duckduckgo.com/?q="))
        assertEquals("Wikipedia", UrlUtils.extractName("https://en.wikipedia.org/wiki/"))
    }
}
