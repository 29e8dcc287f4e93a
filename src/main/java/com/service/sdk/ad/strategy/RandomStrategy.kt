/*
 * Picks one registered adapter at random for each load and uses that same adapter for the next
 * show. load and loadReward draw an index into orderedAdapters and reset _timeoutStatus to
 * UNKNOWN. They then launch a coroutine on the timeout service's IO scope that loads the chosen
 * adapter and records the resulting status. show and showReward use the adapter only when that
 * status is FALSE, then reset it to UNKNOWN, so each load allows at most one show. The index and
 * status are shared between the load coroutines and the show calls.
 */
package com.service.sdk.ad.strategy

import android.app.Activity
import com.service.sdk.ad.adapter.IAdAdapter
import com.service.sdk.ad.callbacks.load.AdLoadMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowRewardedMediatorCallback
import com.service.sdk.ad.common.AdDefinitions
import com.service.sdk.ad.common.TimeOutStatus
import com.service.sdk.common.SDKLogger
import com.service.sdk.utils.AdRequestTimeOutService
import com.service.sdk.utils.RandomValueGetter
import kotlinx.coroutines.launch

internal class RandomStrategy(
    appActivity: Activity,
    private val allAdapters: HashMap<AdDefinitions, IAdAdapter>,
    private val orderedAdapters: MutableList<AdDefinitions>,
    private val adRequestTimeOutService: AdRequestTimeOutService,
) : IAdStrategy {
    private val _tag = RandomStrategy::class.simpleName + "Tag"

    private val _randomValueGetter = RandomValueGetter()

    /**
     * Set by the last load and read by show, so a newer load replaces the adapter a later show
     * uses.
     */
    private var _adIndexID: Int = 0
    private var _timeoutStatus = TimeOutStatus.UNKNOWN

    override fun load(
        callback: AdLoadMediatorCallback?
    ) {
        try {
            // Lower bound keeps its default, only the upper bound is passed
            _adIndexID = _randomValueGetter.getInt(until = orderedAdapters.size)

            SDKLogger.appLogger.d(_tag + ": ", "adIndex in Load = $_adIndexID")
            // The load finishes asynchronously. Until then, _timeoutStatus is UNKNOWN, so show
            // uses no adapter that has not loaded.
            _timeoutStatus = TimeOutStatus.UNKNOWN
            adRequestTimeOutService.ioScope.launch {
                // Destructuring keeps only the first component of the result, the timeout status.
                val (timeoutStatus) = adRequestTimeOutService.getLoadWithTimeoutAndIndex(
                    listOf(allAdapters[orderedAdapters[_adIndexID]]),
                    callback = callback,
                )

                _timeoutStatus = timeoutStatus
                // onLoaded fires only when the load finished within the timeout; TRUE or UNKNOWN
                // sends nothing from here.
                if (_timeoutStatus.isNotTimeOut()) callback?.onLoaded()
            }

        } catch (ce: Exception) {
            SDKLogger.appLogger.d(_tag + ": ", "Load error - $ce")
        }
    }

    override fun loadReward(
        callback: AdLoadMediatorCallback?
    ) {
        try {
            // Lower bound keeps its default, only the upper bound is passed
            _adIndexID = _randomValueGetter.getInt(until = orderedAdapters.size)

            SDKLogger.appLogger.d(_tag + ": ", "adIndex in Load = $_adIndexID")
            _timeoutStatus = TimeOutStatus.UNKNOWN
            adRequestTimeOutService.ioScope.launch {
                // Same flow as load, but the request is flagged as rewarded.
                val (timeoutStatus) = adRequestTimeOutService.getLoadWithTimeoutAndIndex(
                    listOf(allAdapters[orderedAdapters[_adIndexID]]),
                    callback = callback,
                    isLoadReward = true
                )

                _timeoutStatus = timeoutStatus
                if (_timeoutStatus.isNotTimeOut()) callback?.onLoaded()
            }

        } catch (ce: Exception) {
            SDKLogger.appLogger.d(_tag + ": ", "LoadReward error - $ce")
        }
    }

    override fun show(
        callback: AdShowMediatorCallback?
    ) {
        try {

            SDKLogger.appLogger.d(_tag + ": ", "adIndex in Show = $_adIndexID")
            SDKLogger.appLogger.d(_tag + ": ", "Request Timeout = $_timeoutStatus")
            // With UNKNOWN (load pending) or TRUE (timed out), nothing is shown and the callback
            // is not called.
            if (_timeoutStatus.isNotTimeOut()) allAdapters[orderedAdapters[_adIndexID]]?.show(
                callback = callback,
            )

            // Reset even when nothing was shown, so every show needs a fresh load.
            _timeoutStatus = TimeOutStatus.UNKNOWN

        } catch (ce: Exception) {
            SDKLogger.appLogger.d(_tag + ": ", "Show error - $ce")
        }
    }

    override fun showReward(
        callback: AdShowRewardedMediatorCallback?
    ) {
        try {

            SDKLogger.appLogger.d(_tag + ": ", "adIndex in Show = $_adIndexID")
            SDKLogger.appLogger.d(_tag + ": ", "Request Timeout = $_timeoutStatus")
            if (_timeoutStatus.isNotTimeOut()) allAdapters[orderedAdapters[_adIndexID]]?.showReward(
                rewardedCallback = callback,
            )

            _timeoutStatus = TimeOutStatus.UNKNOWN

        } catch (ce: Exception) {
            SDKLogger.appLogger.d(_tag + ": ", "ShowReward error - $ce")
        }
    }

    /**
     * Only resets the index; _timeoutStatus keeps its current value.
     */
    override fun init() {
        _adIndexID = 0
    }
}
