/*
 * Wraps one private SharedPreferences file per package name. Every getter and setter uses its own
 * key prefix, so the groups do not collide. Writes go through apply(), which updates the in-memory
 * values at once and persists them in the background, so a read right after a write already sees
 * the new value. Counters and the theme history are read-modify-write: each new value is computed
 * from the current one and written back in the same editor.
 */
package indi.shinado.piping.config

import android.content.Context
import android.content.SharedPreferences
import com.ss.aris.open.console.functionality.ITextureAris

/**
 * Local settings and counters of one package, kept in SharedPreferences.
 */
class InternalConfigs(context: Context, packageName: String) {

    /**
     * Uses the caller's own package, so the file is internal_configs_ followed by that package
     * name.
     */
    constructor(context: Context) : this(context, context.packageName)

    private val prefs: SharedPreferences =
        context.getSharedPreferences("internal_configs_$packageName", Context.MODE_PRIVATE)

    // first-time flags: true on the first call for a key, false afterwards
    fun isFirstTimeUsing(key: String): Boolean {
        // A missing key defaults to true, so a key that has never been asked about counts as
        // first.
        val first = prefs.getBoolean("first_$key", true)
        if (first) {
            // The flag is cleared only on the first call, so every later call for the key returns
            // false; isFirstTimeWith shares the same first_ key.
            prefs.edit().putBoolean("first_$key", false).apply()
        }
        return first
    }

    fun isFirstTimeWith(key: String): Boolean {
        return isFirstTimeUsing(key)
    }

    // campaign counters: how often and when a campaign was last displayed
    fun updateCampaignLastDisplayTime(key: String, times: Int = 1) {
        // Adds times to the stored count and stamps the current time, so with 2 stored and the
        // default times of 1 the count becomes 3.
        prefs.edit()
            .putInt("campaign_times_$key", getCampaignDisplayTimes(key) + times)
            .putLong("campaign_time_$key", System.currentTimeMillis())
            .apply()
    }

    fun getCampaignDisplayTimes(key: String): Int {
        return prefs.getInt("campaign_times_$key", 0)
    }

    fun getCampaignLastDisplayTime(key: String): Long {
        // 0 means the campaign was never displayed.
        return prefs.getLong("campaign_time_$key", 0L)
    }

    fun updateDisplayedTime(key: String, times: Int) {
        // Overwrites the stored value rather than adding to it, unlike
        // updateCampaignLastDisplayTime.
        prefs.edit().putInt("displayed_$key", times).apply()
    }

    fun getDisplayedTime(key: String): Int {
        return prefs.getInt("displayed_$key", 0)
    }

    // keyboard
    fun setDisplaySymbols(display: Boolean) {
        prefs.edit().putBoolean("keyboard_symbols", display).apply()
    }

    fun isDisplaySymbols(def: Boolean): Boolean {
        // The keyboard getters return def only while their key has never been set.
        return prefs.getBoolean("keyboard_symbols", def)
    }

    fun setKeyboardStyle(style: Int) {
        prefs.edit().putInt("keyboard_style", style).apply()
    }

    fun getKeyboardStyle(def: Int): Int {
        return prefs.getInt("keyboard_style", def)
    }

    fun setKeyboardTextColor(color: Int) {
        prefs.edit().putInt("keyboard_text_color", color).apply()
    }

    fun getKeyboardTextColor(def: Int): Int {
        return prefs.getInt("keyboard_text_color", def)
    }

    fun setKeyboardBackground(color: Int) {
        prefs.edit().putInt("keyboard_background", color).apply()
    }

    fun getKeyboardBackground(def: Int): Int {
        return prefs.getInt("keyboard_background", def)
    }

    fun setKeyboardLayout(layout: Int) {
        prefs.edit().putInt("keyboard_layout", layout).apply()
    }

    fun getKeyboardLayout(def: Int): Int {
        return prefs.getInt("keyboard_layout", def)
    }

    fun setKeyboardButtonColor(color: Int) {
        prefs.edit().putInt("keyboard_button_color", color).apply()
    }

    fun getKeyboardButtonColor(def: Int): Int {
        return prefs.getInt("keyboard_button_color", def)
    }

    // console text colours, one per role
    fun setTextColor(type: ITextureAris.ColorType, color: Int) {
        // The key includes the enum constant's name, so renaming a ColorType constant loses its
        // stored colour.
        prefs.edit().putInt("text_color_" + type.name, color).apply()
    }

    fun getTextColor(type: ITextureAris.ColorType, def: Int): Int {
        return prefs.getInt("text_color_" + type.name, def)
    }

    // themes
    val appliedThemesCount: Int
        get() = prefs.getInt("applied_themes_count", 0)

    /**
     * The ids of the applied themes, each followed by ",".
     */
    var appliedThemesIds: String?
        get() = prefs.getString("applied_themes_ids", "")
        set(value) {
            prefs.edit().putString("applied_themes_ids", value).apply()
        }

    /**
     * The last theme recorded by applyTheme, the one to go back to.
     */
    val restoredTheme: Theme
        get() = Theme(prefs.getInt("applied_theme", 0))

    /**
     * Records themeId as the applied theme and returns it.
     */
    fun applyTheme(themeId: Int): Theme {
        // One editor writes the theme, the count and the id list together; starting from an empty
        // list, applying 3 and then 7 gives a count of 2 and the ids "3,7,".
        prefs.edit()
            .putInt("applied_theme", themeId)
            .putInt("applied_themes_count", appliedThemesCount + 1)
            .putString("applied_themes_ids", appliedThemesIds + themeId + ",")
            .apply()
        return Theme(themeId)
    }

    // plain values
    fun set(key: String, value: String?) {
        // Keys are used exactly as given, in the same file as the prefixed keys, and a null value
        // removes the key.
        prefs.edit().putString(key, value).apply()
    }

    fun getString(key: String, def: String?): String? {
        return prefs.getString(key, def)
    }
}
