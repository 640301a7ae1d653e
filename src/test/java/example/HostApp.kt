package example

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import api.ApiResult
import app.ads.AdManager
import app.ads.AdType
import app.ads.NativeVideoView
import io.vallavik.sdk.R
import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.ads.NativeAd
import io.vallavik.sdk.adnetwork.models.bid.Bid
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import stubs.AdServer
import vast.VastParser

/**
 * The example host app, under Robolectric (mvn -q test -Dtest=HostApp): the host's part of adding
 * the SDK (its manifest's version, label and write key, then app start through androidx.startup's
 * InitializationProvider) and an Activity that shows a native ad. run() loads a banner and a video
 * ad from the stand-in ad server and shows each.
 */
@RunWith(RobolectricTestRunner::class)
class HostApp {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context = start("example-write-key")
        val server = adServer(context)
        for (type in AdType.values()) {
            val bid = (loadAd(context, type, AdSize(640, 360)) as ApiResult.Success).data
            println("example: $type bid ${bid.requestId}: ${bid.adMarkup ?: bid.vastTag}")
            val view = show(NativeAd(bid))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
            println("example: the NativeVideoView holds ${(0 until view.childCount).map(view::getChildAt)}")
        }
        server.stop()
    }

    companion object {
        lateinit var player: MediaPlayer

        fun install(writeKey: String?): Context {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
                versionName = "2.1.0"
                applicationInfo!!.nonLocalizedLabel = "Example Host"
                applicationInfo!!.metaData = Bundle().apply { writeKey?.let { putString("io.vallavik.sdk.WRITE_KEY", it) } }
            }
            return app
        }

        fun start(writeKey: String?): Context {
            val app = install(writeKey)
            // Each run is a new process: androidx.startup and the SDK's Configuration begin afresh.
            ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
            Vallavik.getInstance(app).configuration = CompletableDeferred()
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            return app
        }

        /** The stand-in ad server, at the port of the SDK's ad network host setting. */
        fun adServer(context: Context) = AdServer(Uri.parse(context.getString(R.string.config_ad_network_host)).port)

        fun loadAd(context: Context, adType: AdType, adSize: AdSize? = null): ApiResult<Bid> {
            val result = CompletableFuture<ApiResult<Bid>>()
            AdManager.getInstance(context).loadAd(7, adSize, adType, AdRequest()) { result.complete(it) }
            return result.get(10, TimeUnit.SECONDS)
        }

        fun show(nativeAd: NativeAd, setUp: (NativeVideoView) -> Unit = {}): NativeVideoView {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val view = NativeVideoView(activity)
            activity.setContentView(view)
            setUp(view)
            idleUntil { true } // laid out first: the media takes the view's size
            view.nativeAd = nativeAd
            nativeAd.mediaContent.vastTag?.let { VastParser(it).findMedia() }?.let { media ->
                // The device's decoder: Robolectric's MediaPlayer plays the media for 10 s at its size.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media["url"]), ShadowMediaPlayer.MediaInfo(10_000, 100))
                ShadowMediaPlayer.setCreateListener { player, shadow ->
                    ReflectionHelpers.setField(shadow, "videoWidth", media["width"]!!.toInt())
                    ReflectionHelpers.setField(shadow, "videoHeight", media["height"]!!.toInt())
                    this.player = player
                }
            }
            view.mediaContent = nativeAd.mediaContent
            idleUntil { true }
            return view
        }

        /** Runs the main looper, with real time passing for the network, until done() or 10 s. */
        fun idleUntil(done: () -> Boolean): Boolean {
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return true
                Thread.sleep(50)
            }
            return false
        }
    }
}
