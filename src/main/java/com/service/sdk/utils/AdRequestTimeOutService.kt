package com.service.sdk.utils

import com.service.sdk.ad.adapter.IAdAdapter
import com.service.sdk.ad.callbacks.load.AdLoadMediatorCallback
import com.service.sdk.ad.common.TimeOutStatus
import com.service.sdk.common.SDKLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * An internal class responsible for managing request load timeouts.
 *
 * This class is created for load timeout management. The functions in the class are used to control the time for requesting multiple ad adapters. These functions ensure that a specified maximum waiting time is set for ad requests sent to multiple ad adapters and that the operation continues if no response is received within this time.
 *
 * @property _tag A tag used for logging.
 * @property ioScope Coroutine scope used for I/O operations.
 */
internal class AdRequestTimeOutService {

    val _tag = AdRequestTimeOutService::class.simpleName + "Tag"

    val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * A suspend function used to launch a load timer with the specified timeout.
     *
     * @param timeoutMillis The timeout duration in milliseconds.
     * @return True if the timer ran out before the timeout cut it off, false otherwise.
     */
    suspend fun launchLoadTimer(timeoutMillis: Long = 3001): Boolean {
        return try {
            withTimeout(timeoutMillis) {
                SDKLogger.appLogger.d("${_tag}: ", "Launch timeout")
                // The delay stops 100 ms short of the limit, so it normally finishes in time and
                // yields true. The default 3001 waits 2901 ms.
                delay(timeoutMillis - 100)
                SDKLogger.appLogger.d("${_tag}: ", "Timeout is Done")
                true
            }
        } catch (e: TimeoutCancellationException) {
            // Being cut off is reported as false instead of cancelling the caller.
            false
        }
    }

    /**
     * A suspend function that attempts to load ads from a list of adapters within a given timeout and returns a result based on load success or failure.
     *
     * @param adapters List of ad adapters to load ads from.
     * @param callback Callback to notify the result of the ad loading operation.
     * @param isLoadReward Whether to load reward ads.
     * @param timeoutMillis Timeout in milliseconds to use when loading ads.
     *
     * @return A pair of the timeout status and the index of the adapter that loaded, or TimeOutStatus.TRUE and 0 if none was successful.
     */
    suspend fun getLoadWithTimeoutAndIndex(
        adapters: List<IAdAdapter?>,
        callback: AdLoadMediatorCallback?,
        isLoadReward: Boolean = false,
        timeoutMillis: Long = 2500): Pair<TimeOutStatus, Int> {
        // Each adapter's own ad timeout is a fifth of the guard, e.g. 2500 / 5 = 500 ms.
        val timeoutDivisor = 5
        val loadTimeout = timeoutMillis / timeoutDivisor

        // Adapters are tried in list order, and the first success returns its index. Each adapter
        // can take up to twice timeoutMillis across both phases.
        adapters.forEachIndexed { index, item ->
            val loadAdapterName = item?.javaClass?.simpleName
            // Timing out yields null, and only an explicit true counts as loaded.
            val isLoadWithoutTimeout = try {
                withTimeout(timeoutMillis) {
                    loadWithoutTimeout(
                        loadTag = loadAdapterName,
                        isLoadReward = isLoadReward,
                        adapter = item,
                        callback = callback,
                        adTimeoutMillis = loadTimeout
                    )
                }
            } catch (e: TimeoutCancellationException) { null }

            SDKLogger.appLogger.d("${_tag}: ", "loadWithoutTimeout ${isLoadWithoutTimeout}")

            if(isLoadWithoutTimeout == true) {
                SDKLogger.appLogger.e("${_tag}: ", "Load is Done from $loadAdapterName")
                return Pair(TimeOutStatus.FALSE, index)
            }

            // Second chance for the same adapter, now given the full timeoutMillis.
            val isLoadAfterTimeout = try {
                withTimeout(timeoutMillis) {
                    loadAfterTimeout(
                        loadTag = loadAdapterName,
                        adTimeoutMillis = timeoutMillis,
                        adapter = item
                    )
                }
            } catch (e: TimeoutCancellationException) { null }

            SDKLogger.appLogger.d("${_tag}: ", "loadAfterTimeout ${isLoadAfterTimeout}")

            if(isLoadAfterTimeout == true) {
                SDKLogger.appLogger.e("${_tag}: ", "Load is Done from $loadAdapterName")
                return Pair(TimeOutStatus.FALSE, index)
            }
        }
        // Reached only after every adapter fails, or at once for an empty list. The callback is
        // notified a single time.
        callback?.onLoadFailed("Timeout: All adapters load failed.")
        // TRUE marks the timeout, and index 0 points to no successful adapter.
        return Pair(TimeOutStatus.TRUE, 0)
    }

    /**
     * Starts the adapter's load and waits up to adTimeoutMillis for its answer: true if it loaded,
     * false if it failed or did not answer in time. The caller notifies callback afterwards.
     */
    suspend fun loadWithoutTimeout(
        loadTag: String?,
        isLoadReward: Boolean,
        adapter: IAdAdapter?,
        callback: AdLoadMediatorCallback?,
        adTimeoutMillis: Long): Boolean = withTimeoutOrNull(adTimeoutMillis) {
        suspendCancellableCoroutine { continuation ->
            val loadCallback = object : AdLoadMediatorCallback {
                override fun onLoaded() {
                    if (continuation.isActive) continuation.resume(true)
                }

                override fun onLoadFailed(message: String) {
                    SDKLogger.appLogger.d("${_tag}: ", "$loadTag $message")
                    if (continuation.isActive) continuation.resume(false)
                }
            }
            if (isLoadReward) adapter?.loadReward(loadCallback) else adapter?.load(loadCallback)
        }
    } ?: false

    /**
     * Waits up to adTimeoutMillis for a load that answers late, by polling the adapter's status.
     */
    suspend fun loadAfterTimeout(loadTag: String?, adTimeoutMillis: Long, adapter: IAdAdapter?): Boolean =
        withTimeoutOrNull(adTimeoutMillis) {
            SDKLogger.appLogger.d("${_tag}: ", "Wait for a late load from $loadTag")
            while (adapter?.getAdLoadStatus() != true) delay(100)
            true
        } ?: false
}
