/*
 * Sets up the SDK at app startup through androidx.startup and returns the Vallavik instance.
 * create reads a container ID and an environment code from the app's private preferences and a
 * write key from the manifest metadata. A non-empty container ID replaces that key. The results
 * build a Configuration, which a job on the IO dispatcher passes to InitializationCoroutine.
 */
package io.vallavik.sdk

import android.content.Context
import android.text.TextUtils
import androidx.startup.Initializer
import app.config.ConfigBuilderAction
import app.config.InitializationCoroutine
import io.vallavik.sdk.deps.DiInitializer
import io.vallavik.sdk.extension.getAppBundle
import io.vallavik.sdk.internal.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VallavikInitializer : Initializer<Vallavik> {
    /**
     * androidx.startup runs DiInitializer before create.
     */
    override fun dependencies() = mutableListOf(DiInitializer::class.java)

    override fun create(context: Context): Vallavik {
        val containerId = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            .getString("containerID", "")
        // ENV 0 maps to TEST, 1 to STAGING, and any other value or a missing key (default 2) to
        // PRODUCTION.
        val environment = when (context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            .getInt("ENV", 2)) {
            0 -> Configuration.Environment.TEST
            1 -> Configuration.Environment.STAGING
            else -> Configuration.Environment.PRODUCTION
        }

        // getOrThrow rethrows any failure, so an absent or empty write key stops startup with the
        // require message; the pair's second element is dropped.
        var (writeKey, _) = kotlin.runCatching {
            // getAppBundle picks the getApplicationInfo overload that the SDK level takes.
            context.getAppBundle()
                .run {
                    val vallavikWriteKey: String? = getString(
                        "io.vallavik.sdk.WRITE_KEY")
                    require(!vallavikWriteKey.isNullOrEmpty()) {
                        """
    ******************************************************************************
    * The Vallavik SDK was initialized incorrectly. Clients should follow the     *
    * instructions here:                                                         *
    * to add a valid Write Key inside the AndroidManifest.                       *
    ******************************************************************************"""
                    }

                    Pair(vallavikWriteKey, vallavikWriteKey)
                }
        }.getOrThrow()

        // A stored container ID takes precedence over the manifest write key
        if (!TextUtils.isEmpty(containerId)) {
            // For example, a manifest key "a" and a stored container ID "b" leave writeKey as "b".
            if(writeKey != containerId)
                writeKey = containerId.toString()
            }

        val configuration = Configuration.build{
            ConfigBuilderAction(environment, writeKey, context).invoke(this)
            setContext(context)
        }

        // The launched job is not awaited, so create returns before InitializationCoroutine has
        // necessarily finished.
        CoroutineScope(Dispatchers.IO).launch {
            InitializationCoroutine(context, configuration)
        }
        return  Vallavik.getInstance(context)
    }
}
