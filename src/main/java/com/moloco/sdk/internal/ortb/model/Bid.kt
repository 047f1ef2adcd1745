/*
 * Parses an OpenRTB bid response into a Bid from the first bid of the first seatbid. A missing
 * price, ext.price_log or burl becomes null, while a missing adm or an empty array throws
 * JSONException.
 */
package com.moloco.sdk.internal.ortb.model

import org.json.JSONObject

internal class Bid(val adm: String, val price: Float?, val priceLog: String?, val ortbResponse: OrtbResponse?)

internal class OrtbResponse(val ortbBidData: OrtbBidData)

internal class OrtbBidData(val burl: String)

internal fun parseBid(bidResponseJson: String): Bid {
    val bid = JSONObject(bidResponseJson).getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0)
    return Bid(
        bid.getString("adm"),
        bid.optDouble("price").takeUnless { it.isNaN() }?.toFloat(),
        bid.optJSONObject("ext")?.optString("price_log", null),
        bid.optString("burl", null)?.let { OrtbResponse(OrtbBidData(it)) }
    )
}
