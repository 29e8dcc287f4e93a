// Stand-in for the AppLovin MAX SDK (com.applovin.mediation): the listener and value types
// AppLovinAdapter uses (see com.applovin.sdk.AppLovinSdk for why it is not the served SDK).
package com.applovin.mediation

interface MaxAd

interface MaxReward

/**
 * Here MaxError is a class built from a code and a message; in the SDK it is an interface that
 * callers read through getCode and getMessage.
 */
class MaxError(val code: Int, val message: String)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}
