/*
 * Checks remote-config reads on a Robolectric Home: the shipped defaults, per-app keys, the
 * fallbacks for bad values and the trackers' log lines. Each test overrides values by setting them
 * as in-memory defaults. tearDown restores the shipped XML, so overrides do not leak into later
 * tests.
 */
package app.remoteconfig

import aris.hacker.launcher.madrid.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ss.berris.configs.AdEventLogger
import com.ss.berris.home.Home
import com.ss.berris.store.PromoTracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    private lateinit var home: Home

    @Before
    fun setUp() {
        home = Robolectric.buildActivity(Home::class.java).setup().get()
    }

    @After
    fun tearDown() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
    }

    /**
     * Sets these pairs as defaults, which the reads below then return.
     */
    private fun remote(vararg values: Pair<String, Any>) = FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(*values))

    @Test
    fun readsTheShippedDefaultsAndPerAppValues() {
        val config = home.remoteConfig
        assertEquals(24, config.getInt(RemoteConfigManager.alarmGapInHours))
        assertTrue(config.getBoolean(RemoteConfigManager.lockConfigEnabled))
        // Unknown keys read as an empty string, false and 0.
        assertEquals("", config.getString("no_such_key"))
        assertFalse(config.getBoolean("no_such_key"))
        assertEquals(0, config.getInt("no_such_key"))

        // Values are set under per-app keys ending in _madrid, which the ForApp readers find from
        // the base key.
        remote("select_plugins_version_madrid" to 3, "update_enabled_madrid" to true)
        assertEquals(3, RemoteConfigManager().getIntForApp(home, RemoteConfigManager.selectPluginsVersion, 9))
        assertTrue(RemoteConfigManager.getInstance().getBooleanForApp(home, RemoteConfigManager.updateEnabled, false))
    }

    @Test
    fun forAppReadersFallBackAndConvert() {
        val config = RemoteConfigManager()
        assertEquals(24, config.getIntForApp(home, RemoteConfigManager.alarmGapInHours, 1))
        assertEquals(7, config.getIntForApp(home, "no_such_key", 7))
        // Neither "1.5" nor 2147483648, which is past Int's maximum of 2147483647, parses as an
        // Int, so both reads return the default 7.
        remote("a_madrid" to "", "a" to "1.5", "b" to "2147483648", "c" to "TRUE", "d" to "1", "e" to "abc")
        assertEquals(7, config.getIntForApp(home, "a", 7))
        assertEquals(7, config.getIntForApp(home, "b", 7))
        // "TRUE" reads as true regardless of case, while "1" counts as false here even when the
        // default is true.
        assertTrue(config.getBooleanForApp(home, "c", false))
        assertFalse(config.getBooleanForApp(home, "d", true))
        assertTrue(config.getBooleanForApp(home, "no_such_key", true))
        assertEquals(0, config.getInt("e"))
    }

    @Test
    fun trackersLogUnderTheirEventNames() {
        PromoTracker.logTh5Event(home, "home", "shown")
        PromoTracker.logTh5Click(home, "home", "2")
        PromoTracker.logProEvent(home, "store", "open")
        AdEventLogger.logAdEvent(home, "loaded")
        val logged = ShadowLog.getLogsForTag("AdTracker").map { it.msg }
        // Each line is the event name, then ": ", then the value; clicks get the prefix "click=".
        assertTrue(logged.containsAll(listOf("TH5_home: shown", "TH5_home: click=2", "pro_store: open", "Ad4: loaded")))
    }
}
