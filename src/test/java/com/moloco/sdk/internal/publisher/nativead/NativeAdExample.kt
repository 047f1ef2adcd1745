/*
 * Drives the native ad API end to end under Robolectric. NativeAdExample prints what both ad kinds
 * make of a bid file. NativeAdTest loads a sample bid whose trackers point at a local HTTP server,
 * then checks getters, tracker requests, opened links and listener events. The helpers build each
 * ad with placement "example", run a load to its answer, and read the banner's text view.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.titleAsset
import com.moloco.sdk.internal.services.AppLifecycleTrackerService
import com.moloco.sdk.publisher.*
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements.Requirements
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** The library's start: both ad kinds load the bid response in the file that -Dbid names. */
@RunWith(RobolectricTestRunner::class)
class NativeAdExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without -Dbid the path is null and File throws NullPointerException.
        val json = File(System.getProperty("bid")).readText()
        val ad = exampleMediationAd(activity)
        println("mediation: ${ad.loadNow(json)}\ntitle: ${ad.getTitle()}\ndescription: ${ad.getDescription()}\ncta: ${ad.getCtaText()}")
        println("sponsored: ${ad.getSponsoredBy()}\nicon: ${ad.getIconUrl()}\nrating: ${ad.getRating()}\nextra: ${ad.getExtraText()}\nvideo view: ${if (ad.getView() == null) "no" else "yes"}")
        ad.onImpression()
        ad.handleClick()
        // Reading nextStartedActivity also removes that intent from Robolectric's queue.
        println("click opened: ${shadowOf(activity).nextStartedActivity?.dataString ?: "nothing"}")
        ad.destroy()
        val banner = exampleBanner(activity).also(activity::setContentView)
        println("banner: ${banner.loadNow(json)}\nbanner shown: ${banner.isViewShown.value}\nbanner text: ${banner.adText() ?: "none"}")
        banner.destroy()
    }
}

internal fun exampleMediationAd(activity: Activity) = NativeAdForMediationImpl(
    activity, AppLifecycleTrackerService(), CustomUserEventBuilderService(), "example", ExternalLinkHandler(activity), Requirements()
)

internal fun exampleBanner(activity: Activity, verifyBannerVisible: Boolean = false) = NativeBannerImpl(
    activity, AppLifecycleTrackerService(), CustomUserEventBuilderService(), "example", verifyBannerVisible,
    NativeBannerImpl.NativeParams({ context, assets -> TextView(context).apply { text = titleAsset(assets) {}?.value } }, ExternalLinkHandler(activity), Requirements())
)

/**
 * The path is banner, then its inner view, then the provider's TextView; any other shape, such as
 * after destroy, gives null.
 */
fun NativeBanner.adText() = ((getChildAt(0) as? ViewGroup)?.getChildAt(0) as? TextView)?.text

/** Idles the main looper till the listener answers: "loaded" or "failed: <reason>". */
fun AdLoad.loadNow(json: String): String {
    var result: String? = null
    load(json, object : AdLoad.Listener {
        // Any other placement puts the AdInfo in the answer, so a wrong placement shows up in
        // asserts.
        override fun onAdLoadSuccess(adInfo: AdInfo) { result = if (adInfo.placementName == "example") "loaded" else "loaded $adInfo" }
        override fun onAdLoadFailed(adInfo: AdInfo, reason: String) { result = "failed: $reason" }
    })
    // After 100 idles with no answer, the result reads "null".
    repeat(100) { if (result == null) shadowOf(Looper.getMainLooper()).idle() }
    return "$result"
}

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private val requests = LinkedBlockingQueue<String>()
    /**
     * Port 0 takes a free port. Each request's path and query are queued and answered with 204 and
     * no body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { requests += it.requestURI.toString(); it.sendResponseHeaders(204, -1); it.close() }
        start()
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    private val listener = object : NativeAdForMediation.InteractionListener, BannerAdShowListener {
        override fun onClick() { events += "click" }
        override fun onImpression() { events += "impression" }
        override fun onAdShowSuccess(adInfo: AdInfo) { events += "shown ${adInfo.placementName}" }
        override fun onAdClicked(adInfo: AdInfo) { events += "clicked" }
    }
    private val ad = exampleMediationAd(activity).apply { setCallback(listener) }

    @After
    fun close() = server.stop(0)

    /** The sample, aimed at the server; ' in edits is an escaped quote. */
    private fun bid(vararg edits: Pair<String, String>) = edits.fold(File("src/test/resources/bid.json").readText().replace(":8080", ":${server.address.port}")) {
        // For example, "'id':5" to "'id':9" replaces \"id\":5 with \"id\":9 inside the escaped adm
        // string.
        text, (old, new) -> text.replace(old.replace("'", "\\\""), new.replace("'", "\\\""))
    }

    private fun loaded(vararg edits: Pair<String, String>) = ad.apply { loadNow(bid(*edits)) }

    /**
     * Waits up to 5 s for each expected request and sorts them, since separate threads send them;
     * equal URIs collapse. A final poll adds null when nothing more arrives within a second.
     */
    private fun sent(count: Int) = List(count) { requests.poll(5, TimeUnit.SECONDS) }.toSortedSet() + requests.poll(1, TimeUnit.SECONDS)

    private fun banner(verifyBannerVisible: Boolean = false) = exampleBanner(activity, verifyBannerVisible).apply { adShowListener = listener }

    /**
     * Takes the last path segment of the started link, or null if nothing was started.
     */
    private fun opened() = shadowOf(activity).nextStartedActivity?.dataString?.substringAfterLast('/')

    @Test
    fun mediationLoadTakesOnlyAGoodBidAndDestroyClearsTheAd() {
        assertEquals("loaded" to true, ad.loadNow(bid()) to ad.isLoaded)
        // An empty seatbid array and a markup with a renamed assets key must both fail and clear
        // isLoaded; only the text before ':' is compared.
        for (bad in listOf("""{"seatbid":[]}""", bid("'assets'" to "'none'"))) {
            assertEquals("failed" to false, ad.loadNow(bad).substringBefore(':') to ad.isLoaded)
        }
        // Once priced, the sample title reads "Title at 1.5", so the edit gives "Second 1.5".
        val second = loaded("Title at" to "Second").getTitle()
        ad.destroy()
        assertEquals(listOf("Second 1.5", null, null), listOf(second, ad.getTitle(), ad.getCallback()))
    }

    @Test
    fun mediationGettersGiveTheMarkupsValuesPriced() {
        // Moving asset 5 (sponsored by) to id 9 makes that getter null. Values are cut to their
        // last path segment, so the icon URL compares as icon.png.
        val values = loaded("'id':5" to "'id':9").run { listOf(getTitle(), getDescription(), getCtaText(), getExtraText(), getSponsoredBy(), getIconUrl()) }
        assertEquals("[Title at 1.5, Description, Install, Extra, null, icon.png]", "${values.map { it?.substringAfterLast('/') }}")
        assertEquals(listOf(0.8f, null), listOf(ad.getRating(), loaded("'4'" to "'four'").getRating()))
    }

    @Test
    fun mediationViewIsMadeOnceForAVideo() {
        // The second getView returns the same instance; moving asset 3, the video, away leaves no
        // view.
        assertSame(loaded().getView()!!, ad.getView())
        assertNull(loaded("'id':3" to "'id':9").getView())
    }

    @Test
    fun mediationClickAndImpressionAreReported() {
        loaded().onImpression()
        ad.onImpression()
        // Two onImpression calls send a single /imp and /bill pair, shown by the trailing null,
        // yet the listener hears both impressions.
        val impression = sent(2)
        ad.handleClick()
        val click = listOf(opened(), sent(1))
        // Without a link the click opens nothing and is not reported, so events end with one
        // click.
        loaded("'link'" to "'none'").handleClick()
        assertEquals("[[/bill?p=1.5, /imp, null], landing, [/click, null], null, impression, impression, click]", "${listOf(impression) + click + opened() + events}")
    }

    @Test
    fun bannerShowsTheProvidersViewOnceOnScreen() {
        val banner = banner(verifyBannerVisible = true)
        // With verifyBannerVisible set, the load finishes while the banner is detached, so nothing
        // is shown or reported yet.
        val loaded = listOf(banner.loadNow(bid()), banner.isLoaded, banner.adText()) + events
        activity.setContentView(banner)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("[loaded, true, Title at 1.5, true, shown example]", "${loaded + banner.isViewShown.value + events}")
        // /imp is sent by the renderer at load, and /bill by the show tracker.
        assertEquals(setOf("/imp", "/bill?p=1.5", null), sent(2))
        assertEquals("Second 1.5", banner.apply { loadNow(bid("Title at" to "Second")) }.adText())
    }

    @Test
    fun bannerTapOpensTheLinkAndDestroyRemovesTheAd() {
        val banner = banner().also(activity::setContentView)
        banner.loadNow(bid())
        // A down and an up at (5,5) form a tap that reaches the provider view's click listener.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        banner.destroy()
        // The tap opens the landing link and reports clicked after the immediate show; destroy
        // empties the view and clears isViewShown.
        assertEquals("[landing, shown example, clicked, null, false]", "${listOf(opened()) + events + banner.adText() + banner.isViewShown.value}")
    }
}
