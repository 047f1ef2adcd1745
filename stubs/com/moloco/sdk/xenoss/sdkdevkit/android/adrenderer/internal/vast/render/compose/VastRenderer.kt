// Plain stand-in for the ad renderer's video view: it draws nothing.
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController

@Composable
fun VastRenderer(adController: AdController, modifier: Modifier, backgroundColor: Color, overlay: Any?) {}
