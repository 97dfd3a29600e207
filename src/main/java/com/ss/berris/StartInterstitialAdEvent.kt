/*
 * An event that carries the source, the ad id and a flag for showing premium after the ad.
 */
package com.ss.berris

class StartInterstitialAdEvent(val from: String, val adId: Int, val showPremiumAfterAd: Boolean)
