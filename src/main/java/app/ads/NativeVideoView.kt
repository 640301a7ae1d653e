/*
 * Shows a native ad's media inside a FrameLayout. When the MediaContent has video, it reads the
 * VAST tag, plays the media URL through a MediaPlayer drawn onto a TextureView, and fires
 * impression trackers. Otherwise it loads the main image with Glide and forwards taps to NativeAd
 * click handling. Assigning mediaContent is the step that builds these child views, so mScaleType
 * must be set before it, and nativeAd before the image is tapped. The inflated controller supplies
 * the mute button, layout changes keep the video's aspect ratio, and detaching releases the
 * player.
 */
package app.ads

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.Glide

import io.vallavik.sdk.R
import io.vallavik.sdk.adnetwork.ads.AdTrackerType
import io.vallavik.sdk.adnetwork.ads.NativeAd
import io.vallavik.sdk.adnetwork.ads.VideoLifecycleCallbacks

import vast.VastParser

class NativeVideoView(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener, View.OnLayoutChangeListener {
    var videoLifecycleCallbacks: VideoLifecycleCallbacks? = null
    lateinit var vastParser: VastParser
    /**
     * Maps VAST tracking event names to their URLs; the video branch replaces it, and the
     * "NotViewable" entry is read on setup failure.
     */
    var trackingUrls: HashMap<String, ArrayList<String>> = HashMap()
    lateinit var mainImageUrl: String
    var mediaContent: NativeAd.MediaContent? = null
        set(mediaContent) {
            field = mediaContent
            if (mediaContent != null && mediaContent.hasVideoContent()) {
                // setup video
                vastParser = VastParser(mediaContent.vastTag.toString())
                val vastData = vastParser.findMedia()
                val mediaUrl = vastData?.get("url")
                // A missing width or height counts as 0.
                val mediaWidth = vastData?.get("width")?.toInt() ?: 0
                val mediaHeight = vastData?.get("height")?.toInt() ?: 0
                // For example, a 640x360 video gives a ratio of 360 / 640 = 0.5625.
                val ratio = mediaHeight.toFloat() / mediaWidth
                trackingUrls = vastParser.findTrackingEvents()
                try {
                    mediaPlayer = MediaPlayer().apply {
                        setDataSource(mediaUrl)
                        setVolume(volume, volume)
                        // Playback starts by itself once asynchronous preparation finishes, and
                        // onVideoStart gets the duration in milliseconds.
                        setOnPreparedListener { videoLifecycleCallbacks?.onVideoStart(it.duration); setPlaying(true) }
                        setOnCompletionListener { videoLifecycleCallbacks?.onVideoEnd() }
                        // prepareAsync returns at once, so the texture surface may be attached
                        // before or after preparation completes.
                        prepareAsync()
                    }
                    textureView = TextureView(context).apply {
                        surfaceTextureListener = this@NativeVideoView
                        setOnClickListener { setPlaying(!mediaPlayer.isPlaying) }
                    }
                    // Index 0 places the video beneath the inflated controller, so the controls
                    // stay on top.
                    addView(textureView, 0)
                    // Uses this view's current width, for example 1080 * 0.5625 = 607;
                    // onLayoutChange later corrects the size after layout.
                    textureView.layoutParams = FrameLayout.LayoutParams(width, (width * ratio).toInt())
                    // fire the impression trackers
                    vastParser.findTagValues("Impression").forEach { url ->
                        AdManager.getInstance(context).fireTracker(url, mediaContent.requestId.toString(), AdTrackerType.VIEWABLE)
                    }
                } catch (e: Exception) {
                    // Any failure in building the player or the texture lands here, and the
                    // NotViewable URLs are fired in place of the impressions.
                    e.printStackTrace()
                    // fire the not-viewable trackers
                    trackingUrls["NotViewable"]?.forEach { url ->
                        AdManager.getInstance(context).fireTracker(url, mediaContent.requestId.toString(), AdTrackerType.VIEWABLE)
                    }
                }
            } else {
                // setup image
                mainImageUrl = mediaContent?.mainImage.toString()
                // The scale type is read only here, so changing mScaleType afterwards does not
                // affect an image already created.
                mainImageView = ImageView(context).apply {
                    adjustViewBounds = true
                    scaleType = mScaleType
                    setOnClickListener { handleClick(this@NativeVideoView, this, it) }
                }

                mainImageView.layoutParams = FrameLayout.LayoutParams(width, height)
                addView(mainImageView)

                Glide.with(context).load(mainImageUrl).into(mainImageView)
            }

        }
    private lateinit var textureView: TextureView
    private lateinit var mainImageView: ImageView
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var btnMute: ImageView
    private lateinit var lnController: View

    lateinit var nativeAd: NativeAd
    var mScaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_XY

    /**
     * Holds the current mute state, which the mute button toggles; volume derives from it.
     */
    var mutedOnStart = false
        set(muted) {
            field = muted
            videoLifecycleCallbacks?.onVideoMute(muted)
            if (muted) {
                btnMute.isSelected = true
            } else {
                btnMute.isSelected = false
            }
            // The player may not exist yet; a player created later picks up the same volume when
            // it is built.
            if (this::mediaPlayer.isInitialized) mediaPlayer.setVolume(volume, volume)
        }

    private val volume get() = if (mutedOnStart) 0f else 1f

    var showVideoController = false
        set(show) {
            // Only changes the controller's visibility.
            lnController.visibility = if (show) View.VISIBLE else View.GONE
        }

    /**
     * The getter needs the player to exist, while the setter ignores seeks when there is no
     * player.
     */
    var currentTime: Int
        get() = mediaPlayer.currentPosition
        set(milSec) {
            if (this::mediaPlayer.isInitialized) mediaPlayer.seekTo(milSec)
        }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        try {
            mediaPlayer.run {
                stop()
                setSurface(null)
                prepare()
                release()
            }
        } catch (e: Exception) {
            // An image ad has neither a player nor a textureView.
            if (this::textureView.isInitialized) removeView(textureView)
        }
    }

    /**
     * Wrapping the texture in a Surface lets the MediaPlayer draw its frames into the TextureView.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        mediaPlayer.setSurface(Surface(surface))
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        mediaPlayer.setSurface(Surface(surface))
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        mediaPlayer.setSurface(Surface(surface))
    }

    override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        if (this::mediaPlayer.isInitialized) {
            // For example, a 1920x1080 video in a view 720 pixels wide gives a height of 1080 /
            // 1920 * 720 = 405.
            val ratio = mediaPlayer.videoHeight.toFloat() / mediaPlayer.videoWidth
            val height = (ratio * (right - left)).toInt()
            // A new size only: new layout params ask for another layout, which calls this again.
            if (textureView.layoutParams.width != right - left || textureView.layoutParams.height != height) {
                textureView.layoutParams = FrameLayout.LayoutParams(right - left, height)
            }
        }
    }

    private fun getAudioManager(): AudioManager {
        return context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private fun setPlaying(play: Boolean) {
        if (play) {
            // Callbacks hear about resume or pause before the player actually starts or pauses.
            videoLifecycleCallbacks?.onVideoResume()
        } else {
            videoLifecycleCallbacks?.onVideoPause()
        }
        if (play) mediaPlayer.start()
        else mediaPlayer.pause()
    }

    init {
        // Inflating with this as the root attaches the controller layout as a child, and the !!
        // lookups fail at once if the layout lacks either id.
        inflate(context, R.layout.vallavik_video_controller, this)
        lnController = findViewById<View>(R.id.lnController)!!
        btnMute = findViewById<ImageView>(R.id.btnMute)!!
        btnMute.setOnClickListener { mutedOnStart = !mutedOnStart }
        addOnLayoutChangeListener(this)
    }

    companion object {
        /**
         * This URI filter accepts every URI passed to performAdClicked.
         */
        private object AcceptAllUris : Function1<Uri, Boolean> {
            override fun invoke(uri: Uri): Boolean {
                return true
            }
        }

        private fun handleClick(videoView: NativeVideoView, imageView: ImageView, view: View?) {
            // Image taps go to nativeAd, so it must be assigned before the first tap.
            videoView.nativeAd.performAdClicked(imageView.context, AcceptAllUris)
        }
    }
}
