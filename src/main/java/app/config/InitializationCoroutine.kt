package app.config

import android.content.Context
import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.internal.Configuration

/**
 * Runs in the coroutine that startup launches: hands the Configuration to the SDK, where the ad
 * requests read it.
 */
internal fun InitializationCoroutine(context: Context, configuration: Configuration) {
    Vallavik.getInstance(context).configuration.complete(configuration)
}
