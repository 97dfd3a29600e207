// Stand-in for the ad network's rewarded-video callbacks (not served).
package com.ss.common.ads

interface RewardedAdListener {
    fun onRewarded(amount: Int)
    fun onRewardedVideoStarted()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoCompleted()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdLoaded()
}
