/*
 * Provides Context extensions that read the app's version, its manifest metadata, TV support and a
 * device identifier. getDeviceID depends on getWriteKeys, which reads the write key from the
 * metadata bundle returned by getAppBundle. That key names the preferences store that caches the
 * device ID. getAdvertisingId reaches the Google advertising ID client only through reflection.
 */
package io.vallavik.sdk.extension

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.annotation.Keep
import java.util.UUID
import util.PackageUtils

@Keep
fun Context.getAppVersion(orElse: (() -> String)? = null) = PackageUtils.packageInfo(this).versionName ?: orElse?.invoke()

@Keep
fun Context.isTelevision(): Boolean{
    return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) //android.software.leanback
}

@Keep
fun Context.getDeviceID(): String {
    // getOrThrow rethrows the IllegalArgumentException from getWriteKeys when the manifest has no
    // write key, so no ID is produced.
    val writeKeys = getWriteKeys().getOrThrow()
    val preferences = PackageUtils.preferences(this, writeKeys.first)

    var deviceID = preferences.getString("app_device_id", "")

    // Runs only when nothing is stored yet; later calls return the cached ID unchanged.
    if (TextUtils.isEmpty(deviceID)) {
        val ad = getAdvertisingId()
        // The advertising ID is preferred, but an empty result or the placeholder compared here
        // falls back to a random UUID.
        if (!TextUtils.isEmpty(ad) && ad != "00000000-0000-0000-0000-000000000000") {
            deviceID = ad
        } else {
            deviceID = UUID.randomUUID().toString()
        }

        val editor = preferences.edit()
        editor.putString("app_device_id", deviceID)
        editor.apply()
        editor.commit()
    }

    return deviceID.toString()
}

@Keep
fun Context.getAppBundle(): Bundle {
    val packageManager = packageManager
    val packageName = packageName
    val appInfo = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            packageManager.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            )
        }
        else -> {
            @Suppress("DEPRECATION") packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
        }
    }
    // A null metaData fails the non-null return type check with an exception, which getWriteKeys
    // turns into a failed Result.
    return appInfo.metaData
}


@Keep
fun Context.getWriteKeys(): Result<Pair<String, String>> {
    return runCatching {
        val outputKey = getAppBundle().getString("io.vallavik.sdk.WRITE_KEY").orEmpty()
        when (outputKey.isEmpty()) {
            true -> {
                throw IllegalArgumentException(
                    "\n    ******************************************************************************\n    * The Vallavik SDK was initialized incorrectly. Clients should follow the     *\n    * instructions here:                                                         *\n    * to add a valid Write Key inside the AndroidManifest.                       *\n    ******************************************************************************"
                )
            }
            else -> {
                // The same key fills both halves of the pair; getDeviceID uses only first, as the
                // preferences name.
                Pair(outputKey, outputKey)
            }
        }
    }
}


// Looks up the advertising ID through reflection; empty when unavailable or when ad tracking is limited
@Keep
fun Context.getAdvertisingId():String? {
    var adId:String? = ""
    val isGMSAvailable = try {
        // Probing for the class first keeps the result empty without further reflection when the
        // ads identifier library is absent.
        Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
        true
    } catch (e: ClassNotFoundException){
        false
    }
    if(isGMSAvailable) {
        // Any exception from the reflective calls is caught silently, leaving adId as the empty
        // string.
        try {
            val infoClass =
                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            val adInfo = infoClass.getMethod("getAdvertisingIdInfo", Context::class.java)
                .invoke(null, this)
            val isLimited = adInfo.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(adInfo) as Boolean
            // The ID is read only when ad tracking is not limited.
            if (!isLimited) {
                adId = adInfo.javaClass.getMethod("getId").invoke(adInfo) as String?
            }
        } catch (e: Exception) {
        }
    }
    return adId
}
