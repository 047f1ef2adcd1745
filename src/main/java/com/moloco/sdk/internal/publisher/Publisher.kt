/*
 * Loads a bid response into a banner view and reports its display. AdLoadFactory parses the bid on
 * the given scope, passes it to a prepareAd callback and reports the renderer's result or a JSON
 * error to the listener. BannerAdView supplies that callback, which clears its content and makes a
 * fresh billing tracker for each bid, and it receives the renderer's show and click callbacks. On
 * show it can wait until the view is on screen, then sets isViewShown and calls the tracker and
 * the publisher's listener.
 */
package com.moloco.sdk.internal.publisher

import android.app.Activity
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.FrameLayout
import com.moloco.sdk.internal.*
import com.moloco.sdk.internal.ortb.model.*
import com.moloco.sdk.internal.services.AppLifecycleTrackerService
import com.moloco.sdk.publisher.*
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONException
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad as RendererAdLoad

internal object AdLoadFactory {
    /**
     * isLoaded is reset on every load and set from the coroutine, so a reload reads as not loaded
     * until the new bid succeeds. Only JSONException becomes a failure reason; other exceptions
     * never reach the listener.
     */
    fun create(scope: CoroutineScope, placementType: String, prepareAd: (Bid) -> RendererAdLoad) = object : AdLoad {
        override var isLoaded = false

        override fun load(bidResponseJson: String, listener: AdLoad.Listener?) {
            isLoaded = false
            scope.launch {
                val error = try {
                    isLoaded = prepareAd(parseBid(bidResponseJson)).load()
                    "bad ad markup".takeUnless { isLoaded }
                } catch (e: JSONException) {
                    "bad bid response: ${e.message}"
                }
                val adInfo = createAdInfo(placementType)
                // The reason is "bad bid response: " plus the parse message, or "bad ad markup"
                // when the renderer's load returns false.
                if (error == null) listener?.onAdLoadSuccess(adInfo) else listener?.onAdLoadFailed(adInfo, error)
            }
        }
    }
}

internal class BidPriceInfo(val priceLog: String, val price: Float?)

internal object BannerAdShowListenerTracker {
    fun create(
        customAdPrice: Float?, appLifecycleTracker: AppLifecycleTrackerService, customUserEventBuilderService: CustomUserEventBuilderService,
        ortbBidData: () -> OrtbBidData?, bidPriceInfo: () -> BidPriceInfo?
    ) = object : BannerAdShowListener {
        private var shown = false

        override fun onAdShowSuccess(adInfo: AdInfo) {
            // This bills at most once per tracker, and prepareAd makes a new tracker for each bid.
            if (shown) return
            shown = true
            // customAdPrice wins over the bid's price. For example, a burl ending
            // p=${AUCTION_PRICE} with price 1.5f is sent as p=1.5; with no price the macro stays
            // in the URL.
            ortbBidData()?.let { sendGet(AuctionPriceMacro.substitute(it.burl, customAdPrice ?: bidPriceInfo()?.price)) }
        }

        override fun onAdClicked(adInfo: AdInfo) {}
    }
}

internal fun interface AdViewProvider<L> {
    fun create(activity: Activity, bid: Bid, scope: CoroutineScope, container: ViewGroup, listener: L): RendererAdLoad
}

internal class BannerAdView<L>(
    private val activity: Activity,
    private val appLifecycleTracker: AppLifecycleTrackerService,
    private val customUserEventBuilder: CustomUserEventBuilderService,
    placementName: String,
    private val verifyBannerVisible: Boolean,
    private val adViewProvider: AdViewProvider<L>,
    private val callbacks: (VastAdShowListener) -> L
) : FrameLayout(activity), VastAdShowListener, OnGlobalLayoutListener {
    private val scope = MainScope()
    private val adLoad = AdLoadFactory.create(scope, placementName, ::prepareAd)
    private val adInfo = createAdInfo(placementName)
    private var showTracker: BannerAdShowListener? = null
    val isViewShown = MutableStateFlow(false)
    var adShowListener: BannerAdShowListener? = null
    val isLoaded get() = adLoad.isLoaded

    fun load(bidResponseJson: String, listener: AdLoad.Listener?) = adLoad.load(bidResponseJson, listener)

    override fun onShowSuccess() {
        // When visibility must be checked and the view is not yet on screen, reporting waits for a
        // later layout pass in which it is.
        if (verifyBannerVisible && !isShown) return viewTreeObserver.addOnGlobalLayoutListener(this)
        isViewShown.value = true
        showTracker?.onAdShowSuccess(adInfo)
        adShowListener?.onAdShowSuccess(adInfo)
    }

    override fun onGlobalLayout() {
        if (!isShown) return
        // The listener is removed before re-entering onShowSuccess, so one layout pass reports at
        // most once.
        viewTreeObserver.removeOnGlobalLayoutListener(this)
        onShowSuccess()
    }

    override fun onClick() {
        showTracker?.onAdClicked(adInfo)
        adShowListener?.onAdClicked(adInfo)
    }

    private fun prepareAd(bid: Bid): RendererAdLoad {
        removeAllViews()
        val ortbBidData = bid.ortbResponse?.ortbBidData
        // Without ext.price_log the bid price is dropped, so the tracker's burl keeps its macro
        // unreplaced.
        val bidPriceInfo = bid.priceLog?.let { BidPriceInfo(it, bid.price) }
        showTracker = BannerAdShowListenerTracker.create(null, appLifecycleTracker, customUserEventBuilder, { ortbBidData }, { bidPriceInfo })
        return adViewProvider.create(activity, bid, scope, this, callbacks(this))
    }

    /**
     * isLoaded is not reset here.
     */
    fun destroy() {
        scope.cancel()
        removeAllViews()
        isViewShown.value = false
    }
}
