/*
 * Defines a native ad for mediation. After loading through AdLoad, the getters read the loaded
 * assets, and handleClick and onImpression report to the InteractionListener given to setCallback.
 * destroy releases the ad.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.view.View
import com.moloco.sdk.publisher.*

interface NativeAdForMediation : AdLoad {
    val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements
    fun getTitle(): String?
    fun getDescription(): String?
    fun getCtaText(): String?
    fun getSponsoredBy(): String?
    fun getIconUrl(): String?
    fun getRating(): Float?
    fun getExtraText(): String?
    fun getView(): View?
    fun handleClick()
    fun onImpression()
    fun getCallback(): InteractionListener?
    fun setCallback(callback: InteractionListener?)
    fun destroy()

    interface InteractionListener {
        fun onClick()
        fun onImpression()
    }
}
