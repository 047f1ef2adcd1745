/*
 * Public ad API. An AdLoad takes bid response JSON and answers its Listener with success or a
 * failure reason. AdInfo carries the placement name into every callback, and NativeBanner is a
 * FrameLayout ad that exposes show events and an observable shown state.
 */
package com.moloco.sdk.publisher

import android.content.Context
import android.widget.FrameLayout
import kotlinx.coroutines.flow.StateFlow

interface AdLoad {
    val isLoaded: Boolean
    fun load(bidResponseJson: String, listener: Listener?)

    interface Listener {
        fun onAdLoadSuccess(adInfo: AdInfo)
        fun onAdLoadFailed(adInfo: AdInfo, reason: String)
    }
}

data class AdInfo(val placementName: String)

fun createAdInfo(placementName: String) = AdInfo(placementName)

interface BannerAdShowListener {
    fun onAdShowSuccess(adInfo: AdInfo)
    fun onAdClicked(adInfo: AdInfo)
}

class NativeAdOrtbRequestRequirements {
    class Requirements
}

abstract class NativeBanner(context: Context) : FrameLayout(context), AdLoad {
    abstract val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements
    abstract var adShowListener: BannerAdShowListener?
    abstract val isViewShown: StateFlow<Boolean>
    abstract fun destroy()
}
