/*
 * Builds bid requests and issues ad-related HTTP calls through AdRepository, running each call on
 * a background coroutine and passing the result to a caller-supplied callback. loadAd marks the
 * bid request as banner or video before requesting a bid. fetchUrl returns raw response text.
 * fireTracker fills the request id into a tracker URL and only logs the outcome. NativeVideoView
 * reaches this class through the companion's getInstance.
 */
package app.ads

import android.content.Context
import android.text.TextUtils
import android.util.Log

import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.ads.AdTrackerType
import io.vallavik.sdk.adnetwork.models.bid.Banner
import io.vallavik.sdk.adnetwork.models.bid.Bid
import io.vallavik.sdk.adnetwork.models.bid.Video

import api.AdRepository
import api.ApiResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import util.SingletonFactory

class AdManager constructor(context: Context) {
    private val repository: AdRepository = AdRepository.getInstance(context)
    /**
     * Every request runs on this IO-dispatched scope, so every callback below is invoked on a
     * background thread, not the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    fun loadAd(tagId: Int, adSize: AdSize?, adType: AdType, adRequest: AdRequest, callback: (ApiResult<Bid>) -> Unit) {
        // BANNER puts an empty Banner on the first impression slot; every other AdType, video
        // included, puts an empty Video there instead.
        val bidRequest = when (adType) {
            AdType.BANNER -> repository.buildBidRequest(adRequest).apply { aids!!.first().banner = Banner() }
            else -> repository.buildBidRequest(adRequest).apply { aids!!.first().video = Video() }
        }

        scope.launch {
            callback.invoke(repository.requestBid(tagId, adType, adSize, bidRequest))
        }
    }

    /**
     * Request arbitrary url
     */
    fun fetchUrl(url: String, callback: (ApiResult<String>) -> Unit) {
        scope.launch {
            val result = repository.requestUrl(url)
            callback(result)
        }

    }

    fun fireTracker(url: String, requestId: String?, type: AdTrackerType) {
        if (requestId == null) {
            Vallavik.info("Request ViewAd failed: missing requestId")
            return
        }
        if (TextUtils.isEmpty(url)) {
            Vallavik.info("Request ViewAd failed: missing url")
            return
        }

        var trackerUrl = url
        // Tracker URLs carry a {{REQUEST_ID}} placeholder, so "t?id={{REQUEST_ID}}" with requestId
        // "abc" becomes "t?id=abc".
        trackerUrl = trackerUrl.replace("{{REQUEST_ID}}", requestId)
        Log.e("URL", trackerUrl)
        scope.launch {
            val response = repository.requestUrl(trackerUrl)
            if (response is ApiResult.Success) {
                Vallavik.info("Perform ${type.name} tracker succeed")
            } else {
                // Any non-Success result is handled as an Error here, and the outcome is only
                // logged, never returned to the caller.
                val error = (response as ApiResult.Error).error
                Vallavik.info("Perform ${type.name} tracker failed due to: ${error.getMessage()}")
            }
        }
    }

    /**
     * The constructor reference lets SingletonFactory build the instance that getInstance(context)
     * returns.
     */
    companion object : SingletonFactory<AdManager, Context>(::AdManager)
}
