package com.service.sdk.ad.common

enum class AdRotationType {
    Random,
    Waterfall,
}

enum class ServiceType {
    Interstitial,
    Rewarded,
}
