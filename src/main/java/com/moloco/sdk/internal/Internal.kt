/*
 * Small helpers: substitute the auction price macro into a URL, log an error with a throwable, and
 * send a fire-and-forget GET on a new thread whose failures are only logged.
 */
package com.moloco.sdk.internal

import android.util.Log
import java.net.*
import kotlin.concurrent.thread

internal object AuctionPriceMacro {
    fun substitute(text: String, price: Float?) = if (price == null) text else text.replace("\${AUCTION_PRICE}", price.toString())
}

internal object MolocoLogger {
    fun error(message: String, error: Throwable?) = Log.e("NativeAd", message, error)
}

internal fun sendGet(url: String) = thread {
    try {
        (URL(url).openConnection() as HttpURLConnection).run { responseCode; disconnect() }
    } catch (e: Exception) {
        MolocoLogger.error("GET $url failed", e)
    }
}
