/*
 * Reports premium when LocalPrefs says so, when the rated-for-premium flag is set, or after
 * unlockAll. The last two flags live in their own preferences file, and unlockAll only ever writes
 * true.
 */
package com.ss.berris.impl

import android.content.Context

/**
 * The home screen's premium state: bought premium (LocalPrefs), premium earned by rating
 * the app, and features unlocked all at once.
 */
class PremiumStore(private val context: Context) {

    private val prefs = context.getSharedPreferences("premium_store", Context.MODE_PRIVATE)

    /**
     * Read from the package manager on each access, in milliseconds since the epoch.
     */
    val installTime: Long
        get() = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime

    fun unlockAll() {
        prefs.edit().putBoolean("unlocked_all", true).apply()
    }

    fun isRatedForPremium(): Boolean {
        return prefs.getBoolean("rated_for_premium", false)
    }

    fun setRatedForPremium(rated: Boolean) {
        prefs.edit().putBoolean("rated_for_premium", rated).apply()
    }

    fun isPremium(): Boolean {
        return LocalPrefs(context).isPremium() || isRatedForPremium() || prefs.getBoolean("unlocked_all", false)
    }
}
