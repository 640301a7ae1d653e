package app.config

import android.content.Context

import io.vallavik.sdk.R
import io.vallavik.sdk.internal.Configuration

/**
 * Applies the environment, write key and network hosts to a Configuration.Builder, reading the
 * hosts from string resources.
 */
class ConfigBuilderAction(private val environment: Configuration.Environment, private val writeKey: String, private val context: Context) : (Configuration.Builder) -> Unit {
    override fun invoke(builder: Configuration.Builder) {
        builder.run {
            setEnvironment(environment)
            // The same write key is used for analytics and the ad network.
            setWriteKey(writeKey)
            setWriteKeyForAdNetwork(writeKey)
            val adNetworkHost = context.getString(R.string.config_ad_network_host)
            val coreServiceHost = context.getString(R.string.config_analytics_host)
            // the configured analytics version is read, but the fixed "v1" is used
            context.getString(R.string.config_analytics_version)
            setNetworkConfig(Configuration.NetworkConfig(
                adNetworkHost = adNetworkHost,
                coreServiceHost = coreServiceHost,
                coreServiceVersion = "v1"
            ))
        }
    }
}
