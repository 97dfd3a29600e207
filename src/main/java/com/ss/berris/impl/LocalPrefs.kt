/*
 * Stores premium, VIP and rated flags, a point count and the set of unlocked config keys in one
 * private preferences file. It reads afresh on every call and writes each change at once with
 * apply, so several instances on the same context always agree. VIP counts as premium, and premium
 * in turn makes every key look unlocked. Points only ever go up through mergePoints, while
 * addPoints adds any signed amount.
 */
package com.ss.berris.impl

import android.content.Context
import android.content.SharedPreferences

/**
 * Local premium state, points and unlocked configs, kept in SharedPreferences.
 */
class LocalPrefs(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("local_prefs", Context.MODE_PRIVATE)

    // premium: bought (or earned) premium, or VIP
    fun isPremium(): Boolean {
        return prefs.getBoolean("premium", false) || isVIP()
    }

    fun setPremium(premium: Boolean) {
        prefs.edit().putBoolean("premium", premium).apply()
    }

    fun isVIP(): Boolean {
        return prefs.getBoolean("vip", false)
    }

    fun setVIP(vip: Boolean) {
        prefs.edit().putBoolean("vip", vip).apply()
    }

    fun isRated(): Boolean {
        return prefs.getBoolean("rated", false)
    }

    fun setRated(rated: Boolean) {
        prefs.edit().putBoolean("rated", rated).apply()
    }

    /**
     * The end time (ms) of the current promotion; 0 when there was none.
     */
    fun getPromotionEnd(): Long {
        return prefs.getLong("promotion_end", 0L)
    }

    /**
     * The original purchase record, if one was kept.
     */
    fun getOriginal(): String? {
        return prefs.getString("original", null)
    }

    // points
    fun loadPoints(): Int {
        return prefs.getInt("points", 0)
    }

    fun getLocalPoints(): Int {
        return loadPoints()
    }

    /**
     * Adds points and returns the new total.
     */
    fun addPoints(points: Int): Int {
        // With 10 stored, addPoints(5) stores and returns 15 and addPoints(-3) gives 7; this is
        // plain Int addition, so nothing clamps the result.
        val total = loadPoints() + points
        prefs.edit().putInt("points", total).apply()
        return total
    }

    /**
     * Merges the account's points with the local ones: the larger count is kept and returned.
     */
    fun mergePoints(points: Int): Int {
        // Account 40 against local 25 stores 40; account 10 against local 25 keeps 25.
        val merged = Math.max(points, loadPoints())
        prefs.edit().putInt("points", merged).apply()
        return merged
    }

    // unlocked configs
    /**
     * Unlocks the keys in [keys] (separated by ";") and returns all unlocked keys.
     */
    fun unlock(keys: String): Set<String> {
        // Copying into a new HashSet gives a set that may be changed. It also drops the
        // always-true contains of the premium case, so only real keys are written.
        val unlocked = HashSet(getUnlockedConfigs())
        unlocked.addAll(keys.split(";").filter { it.isNotEmpty() })
        prefs.edit().putStringSet("unlocked_configs", unlocked).apply()
        return unlocked
    }

    /**
     * The unlocked config keys; for premium every key counts as unlocked.
     */
    fun getUnlockedConfigs(): Set<String> {
        val unlocked = prefs.getStringSet("unlocked_configs", emptySet())!!
        // Only contains is overridden: iterating or counting still sees just the stored keys.
        return if (isPremium()) object : HashSet<String>(unlocked) {
            override fun contains(element: String) = true
        } else unlocked
    }
}
