/*
 * Helpers for native ads: one wraps a VAST show listener as a native one by delegation, and one
 * substitutes the auction-price macro in a string.
 */
package com.moloco.sdk.internal.publisher.nativead

import com.moloco.sdk.internal.AuctionPriceMacro
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastAdShowListener

internal fun createNativeAdShowListener(listener: VastAdShowListener): NativeAdShowListener =
    listener.toNativeListener()

internal fun VastAdShowListener.toNativeListener(): NativeAdShowListener =
    object : NativeAdShowListener, VastAdShowListener by this {}

internal fun String.substituteAuctionPrice(price: Float?): String {
    // If substitution throws, the error is logged and the string comes back unchanged.
    return try {
        AuctionPriceMacro.substitute(this, price)
    } catch (e: Exception) {
        MolocoLogger.error(message = "String.substituteAuctionPrice() error", error = e)
        this
    }
}
