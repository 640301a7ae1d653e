/*
 * Reads this app's own PackageInfo with no flags, and opens a named preferences file in private
 * mode.
 */
package util

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo

object PackageUtils {
    @Suppress("DEPRECATION")
    fun packageInfo(context: Context): PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

    fun preferences(context: Context, name: String): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
