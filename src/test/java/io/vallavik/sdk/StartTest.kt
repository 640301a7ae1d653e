/*
 * Tests the startup path. start writes HostApp's manifest data, stores the given preferences in
 * the file named after the package, and restarts androidx.startup through HostApp.start. It then
 * awaits the Configuration that reaches the SDK's deferred. The tests check the manifest key and
 * hosts, the preference overrides, and the failure when no key is given.
 */
package io.vallavik.sdk

import android.content.Context
import android.content.SharedPreferences
import androidx.startup.AppInitializer
import androidx.startup.StartupException
import example.HostApp
import io.vallavik.sdk.internal.Configuration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** Starts the host app with these preferences stored, and reads the Configuration that reaches the SDK. */
    private fun start(preferences: SharedPreferences.Editor.() -> Unit = {}): Configuration {
        val context = HostApp.install("host-write-key")
        // commit writes the preferences synchronously, so they are stored before startup reads
        // them.
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().apply(preferences).commit()
        HostApp.start("host-write-key")
        // AppInitializer returns a component it has already initialized, so VallavikInitializer's
        // result must be the Vallavik singleton.
        assertSame(Vallavik.getInstance(context), AppInitializer.getInstance(context).initializeComponent(VallavikInitializer::class.java))
        // withTimeout throws if startup never completes the deferred within 10 s.
        return runBlocking { withTimeout(10_000) { Vallavik.getInstance(context).configuration.await() } }
    }

    @Test
    fun providerStartsTheSdkWithTheManifestKeyAndTheHosts() {
        val configuration = start()
        assertEquals("host-write-key", configuration.writeKey)
        // With no containerID stored, the ad network key is expected to equal the manifest write
        // key.
        assertEquals("host-write-key", configuration.writeKeyForAdNetwork)
        assertEquals(Configuration.Environment.PRODUCTION, configuration.environment)
        assertEquals(Configuration.NetworkConfig("http://localhost:18089", "http://localhost:18089/analytics", "v1"), configuration.networkConfig)
        assertEquals("io.vallavik.sdk", configuration.context!!.packageName)
    }

    @Test
    fun storedContainerIdReplacesTheWriteKeyAndEnvPicksTheEnvironment() {
        // ENV 1 and ENV 0 are expected to give STAGING and TEST. With no ENV stored, the result is
        // PRODUCTION.
        val configuration = start { putString("containerID", "container-7"); putInt("ENV", 1) }
        assertEquals("container-7", configuration.writeKeyForAdNetwork)
        assertEquals(Configuration.Environment.STAGING, configuration.environment)
        assertEquals(Configuration.Environment.TEST, start { putInt("ENV", 0) }.environment)
    }

    @Test
    fun hostWithoutWriteKeyFailsStartup() {
        // A missing key and an empty key should both make startup throw StartupException with this
        // message in its cause.
        for (writeKey in listOf(null, "")) {
            val error = assertThrows(StartupException::class.java) { HostApp.start(writeKey) }
            assertTrue(error.cause!!.message!!.contains("add a valid Write Key inside the AndroidManifest"))
        }
    }
}
