package io.vallavik.sdk.adnetwork.ads

import android.content.Context
import android.content.Intent
import android.net.Uri
import io.vallavik.sdk.adnetwork.models.bid.Bid

/**
 * A native ad made from a bid: its media and its click-through.
 */
class NativeAd(private val bid: Bid) {
    val mediaContent get() = MediaContent(bid.vastTag, bid.requestId, bid.imageUrl)

    /**
     * Opens the click-through Uri when filter accepts it.
     */
    fun performAdClicked(context: Context, filter: (Uri) -> Boolean) {
        val uri = Uri.parse(bid.clickUrl)
        if (filter(uri)) {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    class MediaContent(val vastTag: String?, val requestId: String?, val mainImage: String?) {
        fun hasVideoContent() = vastTag != null
    }
}
