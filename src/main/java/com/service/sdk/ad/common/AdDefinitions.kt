/*
 * Names the ad networks; AdService keys and orders registered adapters by these values.
 */
package com.service.sdk.ad.common

enum class AdDefinitions {
    AppLovin,
    UnityAds,
    IronSource,
    StartApp,
    Chartboost,
    AdColony,
    Vungle,
}
