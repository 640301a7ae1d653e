package io.vallavik.sdk.adnetwork.ads;

import androidx.annotation.Keep;

/**
 * Keep stops code shrinking from removing or renaming this class. Every callback has an empty
 * default, so subclasses override only the events they need.
 */
@Keep
public abstract class VideoLifecycleCallbacks {
    /**
     * Called when video playback has started.
     *
     * @param duration The video's duration.
     */
    public void onVideoStart(int duration) {}

    /**
     * Called when the video has been paused.
     */
    public void onVideoPause() {}

    /**
     * Called when video playback has resumed.
     */
    public void onVideoResume() {}

    /**
     * Called when video playback has finished.
     */
    public void onVideoEnd () {}

    /**
     * Called when video ad has been muted or un-muted.
     */
    public void onVideoMute (boolean muted) {}
}
