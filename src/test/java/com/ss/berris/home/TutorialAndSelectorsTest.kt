/*
 * Drives Home's tutorial and its plugin, widget and console selectors through real dialogs under
 * Robolectric, and reads the results from those dialogs, the launcher views and stored prefs.
 * Every test starts from a freshly set-up Home with the main looper drained. The helpers open a
 * selector, tap list rows and press dialog buttons, and each one idles ten seconds afterwards so
 * posted work and delayed dialogs settle. Remote config values switch which selector version
 * appears. The selector callback fills picks, and the tutorial's answer lands in started.
 */
package com.ss.berris.home

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import aris.hacker.launcher.madrid.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ss.aris.open.console.functionality.ITextureAris.ColorType
import com.ss.arison.plugins.PluginIcons
import com.ss.arison.plugins.PluginResolver
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.ss.berris.impl.LocalPrefs
import indi.shinado.piping.config.InternalConfigs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TutorialAndSelectorsTest {

    private lateinit var controller: ActivityController<Home>
    private lateinit var home: Home
    /**
     * Holds the selector callbacks in call order as (row, applied) pairs; tests compare the whole
     * list, so an extra or a missing callback fails them.
     */
    private val picks = mutableListOf<Pair<Int, Boolean>>()
    /**
     * Stays null until the tutorial's start dialog is answered with yes or no.
     */
    private var started: Boolean? = null

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(Home::class.java).setup()
        home = controller.get()
        idle()
    }

    @After
    fun tearDown() {
        // Puts the XML defaults back, because remote() installs a one-key map in their place and
        // that override would otherwise reach the next test.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        controller.pause().stop().destroy()
    }

    /**
     * Advances the main looper's clock by ten seconds and runs every task posted or delayed within
     * that time, so chained dialogs have appeared before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    private fun remote(key: String, value: Any) = FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(key to value))

    private fun latest(): Dialog = ShadowDialog.getLatestDialog()

    private fun selectPlugins(size: Int, len: Int) {
        home.selectPlugins(size, len) { i, applied -> picks.add(i to applied) }
        idle()
    }

    /**
     * Builds the row's view from the adapter and performs an item click on it, which reaches the
     * list's item-click listener the way a real tap would.
     */
    private fun tap(row: Int) {
        val list = (latest() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        idle()
    }

    /**
     * Slot 1 presses the positive button and any other slot presses the negative one, so the slot
     * number decides which button commits the tapped row.
     */
    private fun pick(row: Int, slot: Int) {
        tap(row)
        (latest() as AlertDialog).getButton(if (slot == 1) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
    }

    /**
     * Compares icons by the resource id their drawable was created from, which Robolectric
     * records.
     */
    private fun shown(slot: Int) = shadowOf(home.findViewById<ImageView>(if (slot == 1) R.id.plugin1 else R.id.plugin2).drawable).createdFromResId

    /**
     * Returns the newest dialog that is still showing and contains the go-premium button, or null
     * when there is none; tests use it to see that the purchase offer opened.
     */
    private fun billing() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.btn_go_premium) != null }

    /**
     * Gathers the text of every TextView under v depth-first, hidden ones included; other leaf
     * views contribute nothing.
     */
    private fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun tutorialYesRunsTheConfiguratorsThenTheDrawerStep() {
        home.startTutorial { started = it }
        // The start dialog cannot be dismissed with back or an outside touch, so only its two
        // buttons can end it.
        assertFalse(shadowOf(latest()).isCancelable)
        latest().findViewById<View>(R.id.btn_yes).performClick()
        assertEquals(true, started)
        // Each configurator opens only after the previous one's Done and the idle that follows,
        // always in this order.
        for (title in listOf(R.string.title_config_widgets, R.string.title_config_console,
                R.string.title_config_text_appearance, R.string.title_config_result_view_style)) {
            idle()
            assertEquals(home.getString(title), latest().findViewById<TextView>(R.id.config_dialog_title).text.toString())
            latest().findViewById<View>(R.id.btn_done).performClick()
        }
        idle()
        assertTrue(home.findViewById<TextView>(R.id.console).text.contains("\n" + home.getString(R.string.tutorial_open_drawer)))
        val panel = home.findViewById<SlidingUpPanelLayout>(R.id.slidingUpPanel)
        // Robolectric draws nothing, so computeScroll is called by hand once per 16 ms frame; 125
        // frames cover 2000 ms, which gives the panel time to settle open.
        repeat(125) { panel.computeScroll(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.panelState)
        // The long-tap hint is searched for across the whole window, because the test does not pin
        // which view holds it.
        assertTrue(texts(home.window.decorView).any { it.contains(home.getString(R.string.tutorial_long_tap_title)) })
    }

    @Test
    fun tutorialNoCallsBackFalseAndStartsNoStep() {
        home.startTutorial { started = it }
        val start = latest()
        start.findViewById<View>(R.id.btn_no).performClick()
        idle()
        assertEquals(false, started)
        assertFalse(start.isShowing)
        // The start dialog is still the latest one, so answering no opened no further dialog.
        assertSame(start, latest())
    }

    @Test
    fun pluginSelectorPutsThePickInTheSlotTheLauncherShows() {
        // Before any pick, slot 2 shows the icon of the id given as slot2_default_id.
        assertEquals(PluginIcons.iconFor(home.resources.getInteger(R.integer.slot2_default_id)), shown(2))
        selectPlugins(3, 5)
        // Under the default selector version the list has as many rows as the first argument,
        // which is 3 here.
        assertEquals(3, (latest() as AlertDialog).listView.adapter.count)
        pick(2, 2)
        assertEquals(PluginIcons.ids[2], PluginResolver(home).getPluginId(2))
        assertEquals(PluginIcons.iconFor(PluginIcons.ids[2]), shown(2))
        // Slot 1 stays unset and reads as -1, since only slot 2 was chosen.
        assertEquals(-1, PluginResolver(home).getPluginId(1))
    }

    @Test
    fun widgetSelectorSetsTheSlotAndCallsBackOrOpensThePurchase() {
        remote("select_plugins_version", 2)
        selectPlugins(3, 5)
        pick(2, 1)
        // Version 2 reports the pick through the callback: row 2 is applied, after the positive
        // button put it into slot 1.
        assertEquals(listOf(2 to true), picks)
        assertEquals(PluginIcons.iconFor(PluginIcons.ids[2]), shown(1))
        selectPlugins(3, 5)
        (latest() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // The neutral button leads to the purchase offer instead of making a pick.
        assertTrue(billing() != null)
    }

    @Test
    fun widgetSelectorLocksFromTheRemoteCountUnlessPremium() {
        remote("select_plugins_version", 2)
        selectPlugins(3, 5)
        // With a first argument of 3, row 3, the fourth row, is the first one labelled premium.
        assertEquals("Widget 4 (premium)", (latest() as AlertDialog).listView.adapter.getItem(3))
        pick(3, 1)
        // A locked row opens the purchase offer, reports (3, false) and leaves slot 1 unset.
        assertTrue(billing() != null)
        assertEquals(-1, PluginResolver(home).getPluginId(1))
        // Once premium is stored, a row past the free ones (row 4) applies like a free one.
        LocalPrefs(home).setPremium(true)
        selectPlugins(3, 5)
        pick(4, 1)
        assertEquals(listOf(3 to false, 4 to true), picks)
    }

    @Test
    fun pluginStoreSetsFreePicksAndLockedOnesOnlyWhenBought() {
        remote("select_plugins_version", 3)
        selectPlugins(2, 4)
        pick(1, 1)
        selectPlugins(2, 4)
        pick(3, 2)
        // Dismissing the offer without buying turns the locked pick into (3, false), and slot 2
        // stays unset, while the free row 1 went into slot 1.
        billing()!!.dismiss()
        idle()
        assertEquals(listOf(1 to true, 3 to false), picks)
        assertEquals(PluginIcons.ids[1], PluginResolver(home).getPluginId(1))
        assertEquals(-1, PluginResolver(home).getPluginId(2))
    }

    @Test
    fun consoleSelectorAppliesTheStyleToTheLauncher() {
        home.selectConsole()
        idle()
        tap(1)
        // The console's shown colour and the stored theme colour are checked separately, and their
        // expected values differ.
        assertEquals(0xFF33FF33.toInt(), home.findViewById<TextView>(R.id.console).currentTextColor)
        assertEquals(0xFF00C800.toInt(), InternalConfigs(home).getTextColor(ColorType.THEME, 0))
    }

    @Test
    fun selectConsoleOpensTheWidgetSettingsWhenTheRemoteFlagSaysSo() {
        remote("select_cWidget_use_v2", true)
        home.selectConsole()
        idle()
        // With the flag on, the widget configurator opens in place of the console list.
        assertEquals(home.getString(R.string.title_config_widgets), latest().findViewById<TextView>(R.id.config_dialog_title).text.toString())
    }
}
