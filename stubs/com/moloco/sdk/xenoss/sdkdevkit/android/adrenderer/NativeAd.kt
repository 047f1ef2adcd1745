// Stand-in for the ad renderer's native ad and its interfaces.
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.content.Context
import android.view.View
import com.moloco.sdk.internal.sendGet
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import kotlinx.coroutines.CoroutineScope
import org.json.*

class NativeAd(
    context: Context, private val adm: String, scope: CoroutineScope,
    private val externalLinkHandler: ExternalLinkHandler, private val decorate: (String) -> String
) : AdLoad {
    class Video(val vastAd: String)

    class PreparedAssets(val titles: Map<Int, String>, val images: Map<Int, String>, val data: Map<Int, String>, val videos: Map<Int, Video>)

    var preparedAssets: PreparedAssets? = null
        private set
    private var markup = JSONObject()

    override suspend fun load() = try {
        markup = JSONObject(adm)
        val assets = markup.getJSONArray("assets").let { list -> List(list.length()) { list.getJSONObject(it) } }
        fun texts(kind: String, key: String) =
            assets.filter { it.has(kind) }.associate { it.getInt("id") to decorate(it.getJSONObject(kind).getString(key)) }
        preparedAssets = PreparedAssets(texts("title", "text"), texts("img", "url"), texts("data", "value"), texts("video", "vasttag").mapValues { Video(it.value) })
        assets.isNotEmpty()
    } catch (e: JSONException) {
        false
    }

    private fun send(trackers: JSONArray?) = repeat(trackers?.length() ?: 0) { sendGet(decorate(trackers!!.getString(it))) }

    fun handleAssetClick(url: String?): Boolean {
        val link = markup.optJSONObject("link")
        externalLinkHandler.open(url ?: link?.optString("url", null)?.let(decorate) ?: return false)
        send(link?.optJSONArray("clicktrackers"))
        return true
    }

    /** Once: the trackers leave the markup. */
    fun trackImpression() = send(markup.remove("imptrackers") as JSONArray?)
}

interface AdLoad {
    suspend fun load(): Boolean
}

interface VastAdShowListener {
    fun onShowSuccess()
    fun onClick()
}

interface NativeAdShowListener : VastAdShowListener

fun interface NativeAdViewProvider {
    fun create(context: Context, assets: NativeAd.PreparedAssets): View
}
