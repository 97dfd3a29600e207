/*
 * Tests the launcher's configuration UI on an extra-tall screen. Covered are the long-press menu
 * on the console, per-row premium locks, the settings page, and ConfigInputDialog and
 * ConfigAdapter on their own. home() registers another launcher and builds Home. openMenu()
 * long-presses the console and returns the HomeConfigDialog's RecyclerView. tap() sends raw
 * touches to a row, while row() reads a laid-out holder. Looper idling with explicit delays lets
 * posted work and dialog transitions finish before each assertion.
 */
package com.ss.berris.configs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import aris.hacker.launcher.madrid.R
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.berris.configurators.ConsoleConfigDialog
import com.ss.berris.home.Home
import com.ss.berris.impl.LocalPrefs
import com.ss.berris.launcher.LauncherHelper
import com.ss.berris.terminal.TerminalActivity
import com.ss.common.WrapImageLoader
import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.config.InternalConfigs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ConfigTest {

    private var controller: ActivityController<Home>? = null
    private val app = RuntimeEnvironment.getApplication()
    private val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * Adds a resolve entry for another launcher package to the home intent before building Home,
     * so that intent has a candidate besides this app.
     */
    private fun home(): Home {
        val info = ResolveInfo()
        info.activityInfo = ActivityInfo()
        info.activityInfo.packageName = "other.launcher"
        info.activityInfo.name = "other.launcher.Home"
        shadowOf(app.packageManager).addResolveInfoForIntent(homeIntent, info)
        controller = Robolectric.buildActivity(Home::class.java).setup()
        idle()
        return controller!!.get()
    }

    /**
     * With ms = 0, only tasks already due run. Larger values advance the clock so delayed tasks
     * fire too.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun openMenu(home: Home): RecyclerView {
        home.findViewById<View>(R.id.console).performLongClick()
        idle(1000)
        // The cast fails if the most recent dialog is anything other than the home config menu.
        return (ShadowDialog.getLatestDialog() as HomeConfigDialog).findViewById(R.id.recyclerView)
    }

    /**
     * Sends a down-up pair at the row's centre instead of calling performClick, so the
     * RecyclerView's own touch handling decides the click. Row x and y are relative to the
     * RecyclerView, the same frame dispatchTouchEvent expects.
     */
    private fun tap(rv: RecyclerView, position: Int) {
        val row = rv.layoutManager!!.findViewByPosition(position)!!
        val x = row.x + row.width / 2f
        val y = row.y + row.height / 2f
        val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0))
        idle(1000)
    }

    private fun row(rv: RecyclerView, position: Int): View = rv.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun menuRowOpensItsConfig() {
        val home = home()
        var rv = openMenu(home)
        // Without being the default launcher, the menu has seven rows. Row 0 opens a list dialog
        // whose item 1 sets a plain colour wallpaper.
        assertEquals(7, rv.adapter!!.itemCount)
        tap(rv, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        idle()
        val wallpaper = home.findViewById<ImageView>(R.id.wallpaper).drawable
        assertEquals(0xFF000000.toInt(), (wallpaper as ColorDrawable).color)
        // Unlocking "keyboard" and reopening the menu clears the lock on row 4, which then opens
        // the keyboard style config.
        LocalPrefs(home).unlock("keyboard")
        rv = openMenu(home)
        assertFalse(row(rv, 4).findViewById<View>(R.id.home_config_locked).isShown)
        tap(rv, 4)
        val title = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.config_dialog_title)
        assertEquals(home.getString(R.string.title_config_keyboard_style), title.text)
    }

    @Test
    fun lockedRowGoesToPurchase() {
        val home = home()
        val rv = openMenu(home)
        assertTrue(row(rv, 4).findViewById<View>(R.id.home_config_locked).isShown)
        tap(rv, 4)
        val billing = ShadowDialog.getLatestDialog()
        assertNotNull(billing.findViewById(R.id.premium_dialog_title_tv))
        // Dismissing the premium dialog from a locked row leads to a second dialog containing
        // purchase_message.
        billing.dismiss()
        idle()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.purchase_message))
    }

    @Test
    fun premiumOpensEveryRow() {
        val home = home()
        LocalPrefs(home).setPremium(true)
        val rv = openMenu(home)
        (1..5).forEach { assertFalse(row(rv, it).findViewById<View>(R.id.home_config_locked).isShown) }
        tap(rv, 4)
        val title = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.config_dialog_title)
        assertEquals(home.getString(R.string.title_config_keyboard_style), title.text)
    }

    @Test
    fun exitClearsTheDefaultLauncher() {
        val filter = IntentFilter(Intent.ACTION_MAIN)
        filter.addCategory(Intent.CATEGORY_HOME)
        app.packageManager.addPreferredActivity(filter, 0, null, ComponentName(app, Home::class.java))
        val rv = openMenu(home())
        // Being the preferred home activity adds an eighth row. Tapping it toasts a prompt and
        // clears this app as default.
        assertEquals(8, rv.adapter!!.itemCount)
        tap(rv, 7)
        assertEquals(app.getString(R.string.select_another_home_app), ShadowToast.getTextOfLatestToast())
        assertFalse(LauncherHelper(app).isDefaultLauncher())
    }

    @Test
    fun configuratorChangesTheLauncher() {
        val home = home()
        var closed: List<Any>? = null
        // Only the three callback arguments are recorded. Done should report true, true and 1.
        ConsoleConfigDialog(home, false, WrapImageLoader.getInstance()).display(false) { a, d, n -> closed = listOf(a, d, n) }
        idle(300)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(home.getString(R.string.title_config_console), dialog.findViewById<TextView>(R.id.config_dialog_title).text)
        row(dialog.findViewById(R.id.recyclerView), 0).performClick()
        // Tapping the first colour row should immediately apply the stored base text colour to the
        // console.
        val color = InternalConfigs(home).getTextColor(ITextureAris.ColorType.BASE, 0)
        assertEquals(color, home.findViewById<TextView>(R.id.console).currentTextColor)
        dialog.findViewById<View>(R.id.btn_done).performClick()
        idle()
        assertEquals(listOf(true, true, 1), closed)
    }

    @Test
    fun settingsPageEditsRows() {
        val home = home()
        // Several features are unlocked at once with a semicolon-separated list. Row 2 stays
        // locked and still opens the premium dialog.
        LocalPrefs(home).unlock("typeface;keyboard")
        home.config(IConfigBridge.SETTINGS)
        // config(SETTINGS) starts ConfigActivity, which is built from the intent Home queued.
        val page = Robolectric.buildActivity(ConfigActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        val rv = page.findViewById<RecyclerView>(R.id.recyclerView)
        row(rv, 1).performClick()
        val input = ShadowDialog.getLatestDialog()
        input.findViewById<EditText>(R.id.config_input_input).setText("20")
        input.findViewById<View>(R.id.config_input_btn_done).performClick()
        idle()
        assertEquals(20f, home.findViewById<TextView>(R.id.console).textSize, 0.1f)
        assertEquals("20", row(rv, 1).findViewById<TextView>(R.id.config_value).text)
        // The list row cycles on click, from the first style to "Style 2", which is stored as
        // index 1.
        row(rv, 6).performClick()
        idle()
        assertEquals("Style 2", row(rv, 6).findViewById<TextView>(R.id.config_value).text)
        assertEquals(1, InternalConfigs(page).getKeyboardStyle(0))
        row(rv, 8).findViewById<CompoundButton>(R.id.config_value).performClick()
        assertEquals("true", InternalConfigs(page).getString("config_keyboard_sound", null))
        row(rv, 2).performClick()
        idle()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.premium_dialog_title_tv))
        row(rv, 16).performClick()
        assertEquals(TerminalActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        // Row 17 lies beyond the first screen even on this tall display, so it is scrolled into
        // view before its holder is read.
        rv.scrollToPosition(17)
        idle(100)
        row(rv, 17).findViewById<CompoundButton>(R.id.config_value).performClick()
        controller!!.pause().stop().destroy()
        // After the last toggle, Home queues a new intent. Rebuilding Home from it must produce a
        // layout with the drag layer.
        controller = Robolectric.buildActivity(Home::class.java, shadowOf(home).nextStartedActivity).setup()
        assertNotNull(controller!!.get().findViewById(R.id.drag_layer))
    }

    @Test
    fun inputDialogReturnsTextOnlyOnDone() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val got = ArrayList<String>()
        ConfigInputDialog(activity).showInputDialog("a", R.string.config_text_size, arrayOf(R.string.config_text_size_hint), InputType.TYPE_CLASS_TEXT) { got.add(it) }
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.config_input_input).setText("b")
        // Cancelling after typing must not call the callback, so got stays empty until Done is
        // pressed.
        ShadowDialog.getLatestDialog().cancel()
        ConfigInputDialog(activity).showTextInputDialog("c", R.string.config_text_size, arrayOf()) { got.add(it) }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("c", dialog.findViewById<EditText>(R.id.config_input_input).text.toString())
        dialog.findViewById<EditText>(R.id.config_input_input).setText("typed")
        dialog.findViewById<View>(R.id.config_input_btn_done).performClick()
        assertEquals(listOf("typed"), got)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun adapterRules() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var premium = 0
        val changes = ArrayList<String>()
        val adapter = ConfigAdapter(activity, object : ConfigAdapter.GoPremiumListener {
            override fun openPremium() { premium++ }
        })
        val listener: (Int, String) -> Unit = { _, v -> changes.add(v) }
        // Items built with true as the last argument act as locked: clicks call openPremium and do
        // not change the value.
        val text = ConfigItem(ConfigItem.textType, R.string.config_text_size, 0, "14", listener, true)
        val list = ConfigItem(R.string.config_keyboard_height, 0, "2", arrayOf("a", "b", "c"), listener, false)
        val bool = ConfigItem(ConfigItem.booleanType, R.string.config_contacts, 0, "false", listener, true)
        listOf(text, list, bool).forEach { adapter.addData(it) }
        val rv = RecyclerView(activity)
        rv.layoutManager = LinearLayoutManager(activity)
        rv.adapter = adapter
        activity.setContentView(rv)
        idle()
        row(rv, 0).performClick()
        assertEquals(1, premium)
        row(rv, 1).performClick()
        idle()
        // Clicking the list item moves it from "2" to "0", wrapping past the last of three
        // options. The label shows "a" and the listener gets "0".
        assertEquals("0", list.value)
        assertEquals("a", row(rv, 1).findViewById<TextView>(R.id.config_value).text)
        val switch = row(rv, 2).findViewById<CompoundButton>(R.id.config_value)
        switch.performClick()
        // The locked switch snaps back unchecked, its value stays "false", and the listener is not
        // called.
        assertFalse(switch.isChecked)
        assertEquals("false", bool.value)
        assertEquals(2, premium)
        assertEquals(listOf("0"), changes)
    }
}
