/*
 * Tests the Context extensions against Robolectric's package manager, using HostApp.install's
 * manifest data: version 2.1.0 and write key host-write-key. It checks the version, TV detection
 * through the Leanback feature, the write key pair and its failure when no key is set, and a
 * device id that is made once and kept.
 */
package io.vallavik.sdk.extension

import android.content.Context
import android.content.pm.PackageManager
import example.HostApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContextExtTest {
    @Test
    fun answersFromThePackageManager() {
        val context = HostApp.install("host-write-key")
        assertEquals("2.1.0", context.getAppVersion())
        assertFalse(context.isTelevision())
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertTrue(context.isTelevision())
        assertEquals("", context.getAdvertisingId())
        // With no containerID, both keys in the pair come from the manifest. With no key at all,
        // the Result holds an IllegalArgumentException.
        assertEquals("host-write-key" to "host-write-key", context.getWriteKeys().getOrThrow())
        assertTrue(HostApp.install(null).getWriteKeys().exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun deviceIdIsMadeOnceAndKept() {
        val context = HostApp.install("host-write-key")
        val id = context.getDeviceID()
        assertEquals(id, context.getDeviceID())
        // The device id is expected to be stored under app_device_id in a preferences file named
        // after the write key.
        assertEquals(id, context.getSharedPreferences("host-write-key", Context.MODE_PRIVATE).getString("app_device_id", null))
        assertNotEquals("", id)
    }
}
