// Stand-in for the ad renderer's link handler: opens a URL.
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.content.*
import android.net.Uri

class ExternalLinkHandler(private val context: Context) {
    fun open(url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
