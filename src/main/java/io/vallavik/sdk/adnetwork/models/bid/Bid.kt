package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * The ad network's answer to a bid request: banner markup, or a VAST tag for video.
 */
class Bid(
    @SerializedName("id") val requestId: String,
    @SerializedName("adm") val adMarkup: String?,
    @SerializedName("vast") val vastTag: String?,
    @SerializedName("iurl") val imageUrl: String?,
    @SerializedName("clickurl") val clickUrl: String?
)
