// Stand-in for the ad network behind com.ss.common.ads (not served): hands out test ads that load
// on the main looper. A test can set AdManager.failLoads = true to make every load fail, or
// noRewardedVideo = true to have no rewarded video loader.
package com.ss.common.ads

object AdManager {

    /** When true, every load reports a failure instead of a loaded test ad. */
    @JvmField
    var failLoads = false

    fun getFeedAd(): FeedAd? = FeedAd()

    fun getInterstitial(): InterstitialAd? = InterstitialAd()

    /** When true, there is no rewarded video loader. */
    @JvmField
    var noRewardedVideo = false

    fun getRewardedVideo(): RewardedAd? = if (noRewardedVideo) null else RewardedAd()
}
