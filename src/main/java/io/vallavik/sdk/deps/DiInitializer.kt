package io.vallavik.sdk.deps

import android.content.Context
import androidx.startup.Initializer
import app.ads.AdManager
import io.vallavik.sdk.Vallavik

/**
 * Makes the SDK's shared instances with the application context, before VallavikInitializer runs.
 */
class DiInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        Vallavik.getInstance(context.applicationContext)
        AdManager.getInstance(context.applicationContext)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
