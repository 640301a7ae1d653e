/*
 * Robolectric tests of AdManager against a local AdServer. Each test starts the host app with a
 * write key, starts the server on the port from the SDK's host setting, and takes the shared
 * AdManager. fetch and logged turn callbacks and log lines into blocking checks with time limits.
 * The tests cover the bid JSON, the mapping of failures to errors, plain page fetches and tracker
 * firing.
 */
package app.ads

import api.ApiResult
import example.HostApp
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.ads.AdTrackerType
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    private val context = HostApp.start("host-write-key")
    private val server = HostApp.adServer(context)
    private val manager = AdManager.getInstance(context)

    /**
     * Every test binds the same port, so each server must stop before the next test starts its
     * own.
     */
    @After
    fun stopServer() = server.stop()

    /**
     * The callback completes the future. get waits at most 10 s and throws TimeoutException if the
     * callback never comes.
     */
    private fun fetch(url: String) = CompletableFuture<ApiResult<String>>().also { manager.fetchUrl(url) { result -> it.complete(result) } }.get(10, TimeUnit.SECONDS)

    /**
     * Polls through HostApp.idleUntil, for up to about 10 s, until a line under the SDK's log tag
     * contains text.
     */
    private fun logged(text: String) = HostApp.idleUntil { ShadowLog.getLogsForTag("Vallavik").any { it.msg.contains(text) } }

    @Test
    fun bannerAndVideoBidsCarryTheAppDescription() {
        val banner = (HostApp.loadAd(context, AdType.BANNER, AdSize(320, 50)) as ApiResult.Success).data
        val request = server.lastBidRequest
        // The server copies the request's id into its bid.
        assertEquals(request["id"].asString, banner.requestId)
        assertTrue(banner.adMarkup!!.contains("An ad for io.vallavik.sdk"))
        val app = request.getAsJsonObject("app")
        assertEquals("io.vallavik.sdk", app["bundle"].asString)
        assertEquals("2.1.0", app["ver"].asString)
        assertEquals("Example Host", app["name"].asString)
        // The Context exclusion in AdRepository's Gson keeps the context out of the JSON.
        assertFalse(app.has("context"))

        val video = (HostApp.loadAd(context, AdType.VIDEO) as ApiResult.Success).data
        assertTrue(video.vastTag!!.contains("width=\"1280\" height=\"720\""))
        // The server returns a VAST tag only when the first aid has a video object.
        assertTrue(server.lastBidRequest.getAsJsonArray("aids")[0].asJsonObject.has("video"))
    }

    @Test
    fun failedRequestsGiveAnError() {
        // No server context matches /nothing, so the server answers 404, which becomes an Error.
        assertTrue(fetch("http://localhost:18089/nothing") is ApiResult.Error)
        server.stop()
        val result = HostApp.loadAd(context, AdType.BANNER)
        // With the server stopped, connecting fails, and the error carries the exception's text.
        assertTrue((result as ApiResult.Error).error.getMessage()!!.contains("Connection refused"))
    }

    @Test
    fun fetchUrlGivesThePageBody() {
        // /click answers "Advertiser page for " followed by the query, here "id=page".
        assertEquals(ApiResult.Success("Advertiser page for id=page"), fetch("http://localhost:18089/click?id=page"))
    }

    @Test
    fun fireTrackerReplacesTheRequestIdAndLogs() {
        // Both placeholders are expected to be replaced, giving /track?id=req-9&again=req-9.
        manager.fireTracker("http://localhost:18089/track?id={{REQUEST_ID}}&again={{REQUEST_ID}}", "req-9", AdTrackerType.VIEWABLE)
        assertTrue(logged("Perform VIEWABLE tracker succeed"))
        assertEquals(listOf("/track?id=req-9&again=req-9"), server.trackerHits)
        // Nothing listens on port 1, so the test expects the failure log line.
        manager.fireTracker("http://localhost:1/track", "req-9", AdTrackerType.VIEWABLE)
        assertTrue(logged("Perform VIEWABLE tracker failed due to: "))
        // A null request id and an empty URL are expected to be rejected before any request is
        // sent, so the server still counts one hit.
        manager.fireTracker("http://localhost:18089/track", null, AdTrackerType.VIEWABLE)
        manager.fireTracker("", "req-9", AdTrackerType.VIEWABLE)
        assertTrue(logged("Request ViewAd failed: missing requestId") && logged("Request ViewAd failed: missing url"))
        assertEquals(1, server.trackerHits.size)
    }
}
