/*
 * Integer ids that AdsHome.showAd passes to the ad as its string key.
 */
package com.ss.berris.ads

/**
 * Placements where Home shows an interstitial ad.
 */
object AdIds {
    const val GENERAL = 0
    const val RATE_US = 1
    const val COLOR_TEMPLATE = 2
    const val THEMES_DIALOG = 3
}
