/*
 * Maps OpenRTB native asset ids to typed lookups on a prepared ad's assets. Each lookup takes the
 * assets and a callback that runs when the asset is absent, and it returns the value wrapped as an
 * Asset or a Rating, or null.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAd.PreparedAssets

const val TITLE_ASSET_ID = 1
const val ICON_ASSET_ID = 2
const val DESCRIPTION_ASSET_ID = 4
const val SPONSORED_BY_ASSET_ID = 5
const val CTA_TEXT_ASSET_ID = 6
const val RATING_ASSET_ID = 7
const val EXTRA_TEXT_ASSET_ID = 8

class Asset(val value: String)

class Rating(val value: Double, val maxValue: Int)

/**
 * Returns find's result, or calls onMissing and then gives null.
 */
private fun <T> finder(find: PreparedAssets.() -> T?) = { assets: PreparedAssets, onMissing: () -> Unit -> assets.find() ?: null.also { onMissing() } }

val titleAsset = finder { titles[TITLE_ASSET_ID]?.let(::Asset) }
val iconAsset = finder { images[ICON_ASSET_ID]?.let(::Asset) }
val descriptionAsset = finder { data[DESCRIPTION_ASSET_ID]?.let(::Asset) }
val sponsoredByAsset = finder { data[SPONSORED_BY_ASSET_ID]?.let(::Asset) }
val ctaTextAsset = finder { data[CTA_TEXT_ASSET_ID]?.let(::Asset) }
val extraTextAsset = finder { data[EXTRA_TEXT_ASSET_ID]?.let(::Asset) }
/**
 * A rating string that is not a number, such as "four", counts as missing; maxValue is always 5.
 */
val ratingAsset = finder { data[RATING_ASSET_ID]?.toDoubleOrNull()?.let { Rating(it, maxValue = 5) } }
