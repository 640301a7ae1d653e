/*
 * Builds the application description that Gson writes into a bid request under the keys given by
 * @SerializedName. The init block fills bundle and version from PackageUtils.packageInfo and name
 * from the package manager's label for this app. The id, domain, storeUrl and publisher fields are
 * never assigned here, so they stay null. The ext field nests one shared Source object that
 * carries fixed SDK identification strings.
 */
package io.vallavik.sdk.adnetwork.models.bid

import android.content.Context
import com.google.gson.annotations.SerializedName
import dagger.hilt.android.qualifiers.ApplicationContext
import util.PackageUtils
import util.SingletonFactory

class ApplicationInfo(@field:ApplicationContext private val context: Context) {

    @SerializedName("id")
    private var id: String? = null

    @SerializedName("name")
    private var name: String? = null

    @SerializedName("bundle")
    private var bundle: String? = null

    @SerializedName("domain")
    private var domain: String? = null

    @SerializedName("storeurl")
    private var storeUrl: String? = null

    @SerializedName("ver")
    private var version: String? = null

    @SerializedName("publisher")
    private var publisher: Publisher? = null

    @SerializedName("ext")
    private val extension: Extension = Extension()

    class Extension {
        @SerializedName("vallavik")
        private val source = Source.instance

        class Source {
            companion object {
                @JvmStatic
                val instance = Source()
            }

            @SerializedName("version")
            val version = "0.1.33.3"

            @SerializedName("source")
            val source = "vallavik-universal-sdk"
        }
    }

    /**
     * The constructor reference is handed to SingletonFactory, with Context as its argument type.
     */
    companion object : SingletonFactory<ApplicationInfo, Context>(::ApplicationInfo)

    init {

        val packageInfo = PackageUtils.packageInfo(context)
        this.bundle = packageInfo.packageName
        this.version = packageInfo.versionName

        val appInfo = context.applicationInfo
        name = context.packageManager.getApplicationLabel(appInfo).toString()

    }
}
