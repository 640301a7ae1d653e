/*
 * The settings the SDK runs with, readable only through its properties. It is made only through
 * Builder, directly or through the companion's build block. Any setter that is not called leaves
 * the Builder's starting value: PRODUCTION, no context, and the other fields as initialized below.
 * StartTest shows which values startup fills in.
 */
package io.vallavik.sdk.internal

import android.content.Context

/**
 * What the SDK runs with: the environment, the write keys and the hosts it talks to.
 */
class Configuration private constructor(
    val environment: Environment,
    val writeKey: String,
    val writeKeyForAdNetwork: String,
    val networkConfig: NetworkConfig,
    val context: Context?
) {
    enum class Environment { TEST, STAGING, PRODUCTION }

    data class NetworkConfig(val adNetworkHost: String, val coreServiceHost: String, val coreServiceVersion: String)

    class Builder {
        private var environment = Environment.PRODUCTION
        private var writeKey = ""
        private var writeKeyForAdNetwork = ""
        private var networkConfig = NetworkConfig("", "", "")
        private var context: Context? = null

        fun setEnvironment(environment: Environment) = apply { this.environment = environment }
        fun setWriteKey(writeKey: String) = apply { this.writeKey = writeKey }
        fun setWriteKeyForAdNetwork(writeKey: String) = apply { writeKeyForAdNetwork = writeKey }
        fun setNetworkConfig(networkConfig: NetworkConfig) = apply { this.networkConfig = networkConfig }
        fun setContext(context: Context) = apply { this.context = context }

        /**
         * Each call to build makes a new Configuration from the Builder's current fields. Calling
         * setters after build does not change a Configuration that was already built.
         */
        fun build() = Configuration(environment, writeKey, writeKeyForAdNetwork, networkConfig, context)
    }

    companion object {
        /**
         * Runs the block on a fresh Builder, for example build { setWriteKey(key) }, and then
         * builds from it.
         */
        fun build(block: Builder.() -> Unit) = Builder().apply(block).build()
    }
}
