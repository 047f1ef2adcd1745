/*
 * A native banner view that hands its work to a single BannerAdView child. Loading, load state,
 * visibility state and the show listener all read or write that child. The constructor builds the
 * child with an adapter over the given view provider and adds it as a full-size child, while
 * destroy tears the child down and detaches it. NativeParams bundles the view provider, link
 * handler and ORTB request requirements that the caller supplies.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.app.Activity
import android.view.MotionEvent
import android.view.ViewGroup
import com.moloco.sdk.internal.publisher.BannerAdView
import com.moloco.sdk.internal.services.AppLifecycleTrackerService
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.publisher.NativeBanner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import kotlinx.coroutines.flow.StateFlow

internal class NativeBannerImpl(
    activity: Activity,
    appLifecycleTrackerService: AppLifecycleTrackerService,
    customUserEventBuilderService: CustomUserEventBuilderService,
    placementName: String,
    verifyBannerVisible: Boolean,
    nativeParams: NativeParams
) : NativeBanner(activity) {
    /**
     * The holder gets a factory that turns each VAST show listener it is handed into a
     * NativeAdShowListener.
     */
    private val viewHolder = BannerAdView<NativeAdShowListener>(
        activity = activity,
        appLifecycleTracker = appLifecycleTrackerService,
        customUserEventBuilder = customUserEventBuilderService,
        placementName = placementName,
        verifyBannerVisible = verifyBannerVisible,
        adViewProvider = NativeAdViewProviderAdapter(nativeParams),
        callbacks = { createNativeAdShowListener(it) }
    )

    init {
        // MATCH_PARENT in both directions makes the holder take up the whole banner.
        addView(viewHolder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Taken from NativeParams as given and not changed here.
     */
    override val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements =
        nativeParams.nativeAdOrtbRequestRequirements

    override fun destroy() {
        // Destroys the holder's ad state first, then removes the holder from this layout.
        viewHolder.destroy()
        removeView(viewHolder)
    }

    /**
     * The listener is kept only on the holder, so it takes effect whether it is set before or
     * after a load.
     */
    override var adShowListener: BannerAdShowListener?
        get() = viewHolder.adShowListener
        set(listener) {
            viewHolder.adShowListener = listener
        }

    override val isLoaded: Boolean
        get() = viewHolder.isLoaded

    override val isViewShown: StateFlow<Boolean>
        get() = viewHolder.isViewShown

    /**
     * Loading runs entirely in the holder, and the listener receives that holder's load results.
     */
    override fun load(bidResponseJson: String, listener: AdLoad.Listener?) = viewHolder.load(bidResponseJson, listener)

    // Reports touches to SafeDK before normal dispatch.
    override fun dispatchTouchEvent(me: MotionEvent?): Boolean {
        // Reporting does not consume the event, because normal dispatch always follows.
        DetectTouchUtils.viewOnTouch("com.moloco", this, me)
        return super.dispatchTouchEvent(me)
    }

    /**
     * Plain carrier for the constructor arguments that configure native rendering.
     */
    class NativeParams(
        val nativeAdViewProvider: NativeAdViewProvider,
        val externalLinkHandler: ExternalLinkHandler,
        val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements
    )
}
