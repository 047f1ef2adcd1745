/*
 * Builds an AdViewProvider for native banners. Each bid becomes a NativeAd whose texts and
 * trackers get the bid price substituted. After a successful load, it builds the publisher's view,
 * wires taps to clicks, attaches the view, tracks the impression and reports the show.
 */
package com.moloco.sdk.internal.publisher.nativead

import com.moloco.sdk.internal.publisher.AdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.*

internal fun NativeAdViewProviderAdapter(nativeParams: NativeBannerImpl.NativeParams) =
    AdViewProvider<NativeAdShowListener> { activity, bid, scope, container, listener ->
        val ad = NativeAd(activity, bid.adm, scope, nativeParams.externalLinkHandler) { it.substituteAuctionPrice(bid.price) }
        object : AdLoad {
            override suspend fun load(): Boolean {
                if (!ad.load()) return false
                // The !! relies on a true load having set preparedAssets.
                val view = nativeParams.nativeAdViewProvider.create(activity, ad.preparedAssets!!)
                view.setOnClickListener { if (ad.handleAssetClick(url = null)) listener.onClick() }
                container.addView(view)
                // The impression is tracked as soon as the view is attached, before BannerAdView's
                // optional visibility wait.
                ad.trackImpression()
                listener.onShowSuccess()
                return true
            }
        }
    }
