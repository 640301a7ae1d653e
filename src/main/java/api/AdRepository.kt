/*
 * Sends requests to the ad network over HttpURLConnection and turns every outcome into an
 * ApiResult. requestBid first suspends until something completes the Configuration deferred held
 * by the Vallavik singleton, which InitializationCoroutine does. It then builds the bid URL from
 * that Configuration's host, posts the BidRequest as JSON with the ad network write key, and
 * parses the reply into a Bid. requestUrl sends a plain GET. Both go through request, which turns
 * a non-2xx status or any exception into ApiResult.Error.
 */
package api

import android.content.Context
import app.ads.AdType
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.models.bid.ApplicationInfo
import io.vallavik.sdk.adnetwork.models.bid.Bid
import io.vallavik.sdk.adnetwork.models.bid.BidRequest
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import util.SingletonFactory

/**
 * Talks to the ad network with the host and write key of the Configuration that startup hands on.
 * Every failure comes back as ApiResult.Error.
 */
class AdRepository private constructor(private val context: Context) {
    /**
     * Fields whose declared type is Context are left out of the JSON. AdManagerTest checks that
     * the serialized app object has no context key.
     */
    private val gson = GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
        override fun shouldSkipField(field: FieldAttributes) = field.declaredClass == Context::class.java
        override fun shouldSkipClass(clazz: Class<*>) = false
    }).create()

    /**
     * Each call gets a new random UUID as its id and a single aid with id "1". That aid's banner
     * and video stay null, so Gson leaves them out of the JSON.
     */
    fun buildBidRequest(adRequest: AdRequest) =
        BidRequest(UUID.randomUUID().toString(), listOf(BidRequest.Aid("1")), ApplicationInfo.getInstance(context))

    suspend fun requestBid(tagId: Int, adType: AdType, adSize: AdSize?, request: BidRequest): ApiResult<Bid> {
        val configuration = Vallavik.getInstance(context).configuration.await()
        // For example, AdSize(320, 50) gives "&size=320x50", and a null size adds nothing.
        val size = adSize?.let { "&size=${it.width}x${it.height}" } ?: ""
        val url = "${configuration.networkConfig.adNetworkHost}/bid?tag_id=$tagId&type=${adType.name}$size"
        return request(url, gson.toJson(request), configuration.writeKeyForAdNetwork) {
            // Gson gives null for an empty body. The exception thrown here is caught in request
            // and becomes ApiResult.Error.
            gson.fromJson(it, Bid::class.java) ?: throw JsonParseException("empty bid")
        }
    }

    /**
     * Sends a GET with no key header and no body, and returns the response text unchanged.
     */
    fun requestUrl(url: String): ApiResult<String> = request(url, null, null) { it }

    private fun <T> request(url: String, body: String?, writeKey: String?, read: (String) -> T): ApiResult<T> = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            writeKey?.let { connection.setRequestProperty("X-Write-Key", it) }
            // Setting doOutput and writing a body makes HttpURLConnection send a POST instead of a
            // GET.
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { out -> out.write(it.toByteArray()) }
            }
            val code = connection.responseCode
            // On a non-2xx status the body is not read, and the error names the code and the URL.
            if (code !in 200..299) ApiResult.Error(ApiError("HTTP $code from $url"))
            else ApiResult.Success(read(connection.inputStream.bufferedReader().use { it.readText() }))
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        ApiResult.Error(ApiError(e.toString()))
    }

    /**
     * getInstance builds the repository from the first Context passed to it. Later calls return
     * that same instance and ignore their argument.
     */
    companion object : SingletonFactory<AdRepository, Context>(::AdRepository)
}
