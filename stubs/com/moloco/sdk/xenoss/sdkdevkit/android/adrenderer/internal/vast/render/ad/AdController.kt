// Plain stand-in for the ad renderer's video player: it plays nothing.
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

class AdController(vararg settings: Any) {
    fun show() {}

    fun destroy() {}
}
