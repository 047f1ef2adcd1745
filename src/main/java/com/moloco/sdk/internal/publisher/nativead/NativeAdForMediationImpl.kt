/*
 * Adapts a loaded native ad for a mediation layer. load passes bid JSON to an AdLoad on a
 * main-thread scope, and that AdLoad calls prepareAd with the parsed Bid. prepareAd drops any
 * earlier ad, then builds a NativeAd with its own scope, bid data and show-listener tracker. The
 * text, icon and rating getters read assets from the prepared ad and return null until an ad is
 * prepared, while getView builds the video view once and caches it. handleClick and onImpression
 * forward to the ad, the interaction callback and the show listener, and destroy releases all
 * per-ad state and clears the callback.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.app.Activity
import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.OrtbBidData
import com.moloco.sdk.internal.publisher.AdLoadFactory
import com.moloco.sdk.internal.publisher.BannerAdShowListenerTracker
import com.moloco.sdk.internal.publisher.BidPriceInfo
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.ctaTextAsset
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.descriptionAsset
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.extraTextAsset
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.iconAsset
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.ratingAsset
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.sponsoredByAsset
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.titleAsset
import com.moloco.sdk.internal.services.AppLifecycleTrackerService
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

internal class NativeAdForMediationImpl(
    private val activity: Activity,
    private val appLifecycleTrackerService: AppLifecycleTrackerService,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val placementName: String,
    private val externalLinkHandler: ExternalLinkHandler,
    override val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements
) : NativeAdForMediation {
    private var callback: NativeAdForMediation.InteractionListener? = null
    /**
     * Scope for the AdLoad for this object's whole life; it is separate from the per-ad scope,
     * which release cancels.
     */
    private val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * The loader calls prepareAd once it has a parsed Bid, so every per-ad field below is filled
     * from there.
     */
    private val adLoad: AdLoad = AdLoadFactory.create(
        scope = mainScope,
        placementType = placementName,
        prepareAd = ::prepareAd
    )

    /**
     * Created lazily by getView and torn down by disposeVideo together with videoView.
     */
    private var videoController: AdController? = null
    private var videoView: ComposeView? = null

    /**
     * Scope owned by the current NativeAd; it is replaced on each prepareAd and cancelled on
     * release.
     */
    private var scope: CoroutineScope? = null
    private var nativeAd: NativeAd? = null
    private var showListener: BannerAdShowListener? = null
    private var ortbBidData: OrtbBidData? = null
    /**
     * Stays null when the bid has no price log.
     */
    private var bidPriceInfo: BidPriceInfo? = null

    /**
     * Each asset lookup gets an empty lambda and returns null when the ad or the asset is absent.
     */
    override fun getDescription(): String? = nativeAd?.preparedAssets?.let { assets ->
        descriptionAsset(assets) {}?.value
    }

    override fun destroy() {
        // Drops the ad before clearing the callback, so no callback is left that could outlive the
        // ad.
        release()
        setCallback(null)
    }

    override fun getCallback(): NativeAdForMediation.InteractionListener? = callback

    override fun getView(): View? {
        // Returns the cached view, so repeated calls share one controller and one composition.
        videoView?.let { return it }

        // Looks up the video stored under key 3 and returns null when there is no prepared ad or
        // no such entry.
        val videoAsset = nativeAd?.preparedAssets?.videos?.get(3) ?: return null

        val controller = AdController(
            videoAsset.vastAd,
            externalLinkHandler,
            activity,
            customUserEventBuilderService,
            true,
            false,
            0,
            false,
            false,
            0
        )
        videoController = controller

        // Started before the view is composed, so VastRenderer draws a controller that is already
        // showing.
        controller.show()

        return ComposeView(activity).apply {
            setContent {
                MaterialTheme {
                    VastRenderer(
                        controller,
                        Modifier.fillMaxSize(),
                        Color.Black,
                        null
                    )
                }
            }
        }.also {
            videoView = it
        }
    }

    override fun getCtaText(): String? = nativeAd?.preparedAssets?.let { assets ->
        ctaTextAsset(assets) {}?.value
    }

    override fun getTitle(): String? = nativeAd?.preparedAssets?.let { assets ->
        titleAsset(assets) {}?.value
    }

    override fun getSponsoredBy(): String? = nativeAd?.preparedAssets?.let { assets ->
        sponsoredByAsset(assets) {}?.value
    }

    override fun getIconUrl(): String? = nativeAd?.preparedAssets?.let { assets ->
        iconAsset(assets) {}?.value
    }

    override val isLoaded: Boolean
        get() = adLoad.isLoaded

    override fun handleClick() {
        // Listeners are notified only when the ad reports that it handled the click.
        if (nativeAd?.handleAssetClick(url = null) == true) {
            callback?.onClick()
            showListener?.onAdClicked(createAdInfo(placementName = placementName))
        }
    }

    private fun release() {
        // The video goes first because its controller and composition belong to the ad being
        // dropped.
        disposeVideo()
        scope?.cancel()
        scope = null
        nativeAd = null
        showListener = null
        ortbBidData = null
        bidPriceInfo = null
    }

    private fun disposeVideo() {
        // Disposes the composition before destroying the controller it renders.
        videoView?.disposeComposition()
        videoView = null
        videoController?.destroy()
        videoController = null
    }

    override fun load(bidResponseJson: String, listener: AdLoad.Listener?) = adLoad.load(bidResponseJson, listener)

    /**
     * Normalises the rating to a fraction, for example value 4 with maxValue 5 gives 0.8, and a
     * maxValue of 0 yields 0f instead of dividing by zero.
     */
    override fun getRating(): Float? = nativeAd?.preparedAssets?.let { assets ->
        ratingAsset(assets) {}?.let { rating ->
            if (rating.maxValue == 0) 0f else rating.value.toFloat() / rating.maxValue
        }
    }

    override fun getExtraText(): String? = nativeAd?.preparedAssets?.let { assets ->
        extraTextAsset(assets) {}?.value
    }

    private fun prepareAd(bid: Bid): com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad {
        // Clears any previous ad, video and listener first, so that reloading never mixes state
        // from two bids.
        release()
        val scope = MainScope().also { this.scope = it }
        // The NativeAd is given the price-macro substitution as a string transform, and the bid
        // price fills the macro.
        val ad = NativeAd(activity, bid.adm, scope, externalLinkHandler) { it.substituteAuctionPrice(bid.price) }
        nativeAd = ad

        ortbBidData = bid.ortbResponse?.ortbBidData

        // BidPriceInfo is built only when the bid carries a price log.
        bidPriceInfo = bid.priceLog?.let {
            BidPriceInfo(
                priceLog = it,
                price = bid.price
            )
        }
        // The tracker gets lambdas, not values, so it reads ortbBidData and bidPriceInfo when it
        // reports and sees whatever the current ad holds.
        showListener = BannerAdShowListenerTracker.create(
            customAdPrice = null,
            appLifecycleTracker = appLifecycleTrackerService,
            customUserEventBuilderService = customUserEventBuilderService,
            ortbBidData = { ortbBidData },
            bidPriceInfo = { bidPriceInfo },
        )
        return ad
    }

    override fun setCallback(callback: NativeAdForMediation.InteractionListener?) {
        this.callback = callback
    }

    /**
     * Tracks the impression on the ad, then notifies the mediation callback and the show listener
     * in that order.
     */
    override fun onImpression() {
        nativeAd?.trackImpression()
        callback?.onImpression()
        showListener?.onAdShowSuccess(createAdInfo(placementName))
    }
}
