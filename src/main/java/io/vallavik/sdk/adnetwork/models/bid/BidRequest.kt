/*
 * Gson writes this JSON bid body under its SerializedName keys. An Aid whose banner or video is
 * still null is written without that key.
 */
package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class BidRequest(
    @SerializedName("id") val id: String,
    @SerializedName("aids") val aids: List<Aid>?,
    @SerializedName("app") val app: ApplicationInfo
) {
    /**
     * One ad asked for: a banner or a video.
     */
    class Aid(@SerializedName("id") val id: String) {
        @SerializedName("banner")
        var banner: Banner? = null

        @SerializedName("video")
        var video: Video? = null
    }
}

class Banner

class Video

class Publisher
