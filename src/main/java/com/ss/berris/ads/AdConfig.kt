/*
 * Maps the three fixed ad slot numbers to ad unit id strings; any other slot n gives "slot_n", so
 * 7 gives "slot_7".
 */
package com.ss.berris.ads

import android.content.Context

/**
 * Ad slots and the ad unit id of each slot.
 */
class AdConfig {
    companion object {
        private const val SLOT_INTERSTITIAL = 1
        private const val SLOT_REWARDED = 2
        private const val SLOT_DRAWER = 3

        fun drawerAdType(): Int = SLOT_DRAWER

        fun getInterstitialSlot(): Int = SLOT_INTERSTITIAL

        /**
         * Returns the rewarded slot number, 2, not a key string.
         */
        fun rewardedVideoKey(): Int = SLOT_REWARDED

        fun getAdUnitId(context: Context, slot: Int): String = when (slot) {
            SLOT_INTERSTITIAL -> "interstitial"
            SLOT_REWARDED -> "rewarded"
            SLOT_DRAWER -> "drawer_feed"
            else -> "slot_$slot"
        }
    }
}
