/*
 * Robolectric tests of NativeVideoView showing NativeAds made from the local server's bids.
 * HostApp.show lays out the view and registers the VAST media with ShadowMediaPlayer as 10 s long
 * at the tag's size. It then sets the media content. The tests cover image loading and
 * click-through, video playback with its lifecycle callbacks and trackers, and a VAST tag without
 * media.
 */
package app.ads

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import api.ApiResult
import example.HostApp
import io.vallavik.sdk.R
import io.vallavik.sdk.adnetwork.ads.NativeAd
import io.vallavik.sdk.adnetwork.ads.VideoLifecycleCallbacks
import io.vallavik.sdk.adnetwork.models.bid.Bid
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class NativeVideoViewTest {
    private val context = HostApp.start("host-write-key")
    private val server = HostApp.adServer(context)

    @After
    fun stopServer() = server.stop()

    /**
     * No size is passed, so the server's VAST uses 1280x720.
     */
    private fun bid(adType: AdType) = (HostApp.loadAd(context, adType) as ApiResult.Success).data

    /**
     * single() throws unless the view has exactly one direct child of type T.
     */
    private inline fun <reified T : View> child(view: ViewGroup) = (0 until view.childCount).map(view::getChildAt).filterIsInstance<T>().single()

    @Test
    fun imageIsLoadedAndAClickOpensTheClickThrough() {
        val bid = bid(AdType.BANNER)
        val view = HostApp.show(NativeAd(bid))
        val image = child<ImageView>(view)
        // The image comes over the network from the bid's iurl, so the test waits for the
        // drawable.
        assertTrue(HostApp.idleUntil { image.drawable != null })
        image.performClick()
        // The click is expected to start an activity whose data is the bid's click URL.
        assertEquals(Uri.parse(bid.clickUrl), shadowOf(image.context as Activity).nextStartedActivity.data)
        (view.parent as ViewGroup).removeView(view)
    }

    @Test
    fun vastVideoPlaysAndTellsItsLifecycle() {
        val bid = bid(AdType.VIDEO)
        val events = mutableListOf<String>()
        val view = HostApp.show(NativeAd(bid)) {
            it.videoLifecycleCallbacks = object : VideoLifecycleCallbacks() {
                override fun onVideoStart(duration: Int) { events += "start $duration" }
                override fun onVideoPause() { events += "pause" }
                override fun onVideoResume() { events += "resume" }
                override fun onVideoEnd() { events += "end" }
                override fun onVideoMute(muted: Boolean) { events += "mute $muted" }
            }
        }
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Lets the main looper run 200 ms so that playback can begin.
        mainLooper.idleFor(Duration.ofMillis(200))
        val player = shadowOf(HostApp.player)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        // The XML parser turns &amp; into &, and {{REQUEST_ID}} is expected to be replaced by the
        // bid's id.
        assertTrue(HostApp.idleUntil { server.trackerHits.contains("/track?id=${bid.requestId}&event=impression") })

        val texture = child<TextureView>(view)
        // The height is expected to follow the 1280x720 aspect ratio. For example, a 1080 px wide
        // view gives 1080*720/1280 = 607 with integer division.
        assertEquals(view.width * 720 / 1280, texture.layoutParams.height)
        // The two taps account for the "pause" and the second "resume" in the expected event list.
        texture.performClick()
        texture.performClick()
        val mute = view.requireViewById<ImageView>(R.id.btnMute)
        // Muting should select the button and set the player's left volume to 0.
        mute.performClick()
        assertTrue(mute.isSelected)
        assertEquals(0f, player.leftVolume)
        // showVideoController is expected to switch lnController between VISIBLE and GONE.
        view.showVideoController = true
        assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.lnController).visibility)
        view.showVideoController = false
        assertEquals(View.GONE, view.requireViewById<View>(R.id.lnController).visibility)
        // Seeks to 3000 ms. idle runs the posted work before the position is read.
        view.currentTime = 3000
        mainLooper.idle()
        assertEquals(3000, view.currentTime)
        // From 3000 ms, 7000 ms of the 10 s media remain, so 8 s reach the end.
        mainLooper.idleFor(Duration.ofSeconds(8))
        // 10000 is the duration given to ShadowMediaPlayer.
        assertEquals(listOf("start 10000", "resume", "pause", "resume", "mute true", "end"), events)

        (view.parent as ViewGroup).removeView(view)
        // Removing the view is expected to release the player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, player.state)
    }

    @Test
    fun vastWithoutMediaFiresItsNotViewableTrackers() {
        val bid = bid(AdType.VIDEO)
        // Drops the MediaFiles block and renames the start tracker to NotViewable, so its URL,
        // which ends in event=start, now marks NotViewable.
        val vast = bid.vastTag!!.replace(Regex("<MediaFiles>.*</MediaFiles>"), "")
            .replace("event=\"start\"", "event=\"NotViewable\"")
        HostApp.show(NativeAd(Bid(bid.requestId, null, vast, null, null)))
        // The NotViewable tracker is expected to fire even though nothing plays.
        assertTrue(HostApp.idleUntil { server.trackerHits.contains("/track?id=${bid.requestId}&event=start") })
        // Without media, no impression tracker should fire.
        assertTrue(server.trackerHits.none { it.endsWith("impression") })
    }
}
