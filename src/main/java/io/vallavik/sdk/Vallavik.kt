package io.vallavik.sdk

import android.content.Context
import android.util.Log
import io.vallavik.sdk.internal.Configuration
import kotlinx.coroutines.CompletableDeferred
import util.SingletonFactory

/**
 * The SDK instance that startup returns. Ad requests wait for the Configuration that startup hands
 * on.
 */
class Vallavik private constructor() {
    @Volatile
    internal var configuration = CompletableDeferred<Configuration>()

    companion object : SingletonFactory<Vallavik, Context>({ Vallavik() }) {
        @JvmName("info")
        internal fun info(message: String) {
            Log.i("Vallavik", message)
        }
    }
}
