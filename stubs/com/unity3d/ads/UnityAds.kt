// Stand-in for the Unity Ads SDK (com.unity3d.ads, not served by a registry): only the members
// UnityAdsAdapter calls. No network: a load of an initialized game succeeds, a show plays at once.
// Listeners are called on the main thread.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** The adapter passes no listener, so the stand-in reports nothing here. */
interface IUnityAdsInitializationListener

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(placementId: String?)
    fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?)
    fun onUnityAdsShowStart(placementId: String?)
    fun onUnityAdsShowClick(placementId: String?)
    fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?)
}

object UnityAds {
    enum class UnityAdsLoadError { INITIALIZE_FAILED }
    enum class UnityAdsShowError { NOT_READY }
    enum class UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    /** How the next shown ad ends: COMPLETED unless a test sets SKIPPED (the user closes it early). */
    @JvmField
    var nextCompletion = UnityAdsShowCompletionState.COMPLETED

    private val main = Handler(Looper.getMainLooper())
    private var gameId: String? = null
    private val loaded = HashSet<String>()

    @JvmStatic
    fun initialize(context: Context, gameId: String, testMode: Boolean, listener: IUnityAdsInitializationListener?) {
        // Only keeps the game id: testMode is ignored and any id counts as initialized, whereas
        // the SDK checks the id with its servers and can fail.
        this.gameId = gameId
    }

    @JvmStatic
    fun load(placementId: String, listener: IUnityAdsLoadListener) {
        main.post {
            if (gameId == null) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized")
            } else {
                loaded.add(placementId)
                listener.onUnityAdsAdLoaded(placementId)
            }
        }
    }

    @JvmStatic
    fun show(activity: Activity, placementId: String, listener: IUnityAdsShowListener) {
        main.post {
            if (!loaded.remove(placementId)) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "not loaded")
            } else {
                // The activity is ignored and no ad appears or is clicked; the outcome comes from
                // nextCompletion alone.
                listener.onUnityAdsShowStart(placementId)
                listener.onUnityAdsShowComplete(placementId, nextCompletion)
                nextCompletion = UnityAdsShowCompletionState.COMPLETED
            }
        }
    }
}
