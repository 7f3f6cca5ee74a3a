/*
 * Tracks an app session and reports it through the given event listener, tagging each call with
 * the source "sessionTracking". begin sends a start event only when the stored session has
 * expired, then starts a repeating beat timer. event and navigate send one-off events, and end
 * sends a stop event, stops the timer and resets the builder. Every event's parameters come from
 * the shared SessionRequestBuilder, whose key values get supplies from ClientOptions, the Context,
 * the current Activity and runtime or system memory figures.
 */
package com.npaw.analytics.sdk.session

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.DisplayMetrics
import com.npaw.analytics.sdk.ClientOptions
import com.npaw.analytics.sdk.core.BaseTracking
import com.npaw.analytics.sdk.utils.SharedPrefs
import com.npaw.analytics.sdk.utils.Timer
import com.npaw.analytics.sdk.utils.Util
import com.npaw.analytics.sdk.utils.extensions.formatMetrics
import com.npaw.analytics.sdk.utils.extensions.stringify
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

open class SessionTracking(
    private val onEventListener: (eventName: String, params: Map<String, String>, source: String) -> Unit,
    internal var options: ClientOptions,
    private val context: Context
) : BaseTracking() {
    internal var builder: SessionRequestBuilder = SessionRequestBuilder(getterCallback)
    /**
     * Beat period in milliseconds, 30000 by default. The timer below copies it at construction, so
     * change it through setBeatTime to keep both in step.
     */
    internal var beatInterval = 30000L
    internal var beatTimer = Timer({ sendBeat() }, beatInterval)
    /**
     * Set at construction and after each beat, so the first beat's diffTime counts from
     * construction, not from begin.
     */
    internal var lastBeat = Util.now
    /**
     * Used only for the screen resolution; while it is null, deviceResolution comes back null.
     */
    internal var activity: Activity? = null

    object ConnectTypeKeys {
        const val WIFI = "Wi-Fi"
        const val CELLULAR = "Cellular"
    }

    object DeviceInfoKeys {
        const val BRAND = "device.brand"
        const val MODEL = "device.model"
        const val OS_VERSION = "device.osVersion"
        const val NAME = "device.name"
        const val OS_NAME = "device.osName"
        const val TYPE = "device.type"
    }

    internal fun invokeEventListener (event: String, params: Map<String, String>) {
        onEventListener(event, params, "sessionTracking")
    }

    // A session expires after five minutes without use; one never used has expired. Util.now counts
    // from the device's boot, so a missing lastUse cannot be read as 0.
    internal fun isSessionExpired(): Boolean {
        val lastUse = SharedPrefs.getString("lastUse")?.toLong() ?: return true
        return lastUse + 300000 < Util.now
    }

    /**
     * Updates both the stored period and the live timer's interval, so later beats use the new
     * period.
     */
    internal open fun setBeatTime(time: Long) {
        beatInterval = time
        beatTimer.interval = time
    }

    /**
     * diffTime is taken before sending and lastBeat moves only afterwards, so each beat reports
     * the gap since the previous one: lastBeat 1000 and now 31000 give "30000".
     */
    internal fun sendBeat() {
        val params: MutableMap<String, String> = mutableMapOf(
            "diffTime" to (Util.now - lastBeat).toString()
        )

        invokeEventListener("/infinity/session/beat", builder.buildBeatParams(params))
        lastBeat = Util.now
    }

    /**
     * For a session that has not expired this does nothing, so a second call within five minutes
     * of last use neither sends another start nor starts the timer again.
     */
    open fun begin() {
        if (isSessionExpired()) {
            invokeEventListener("/infinity/session/start", builder.buildParams())
            beatTimer.start()
        }
    }

    internal open fun event(name: String, dimensions: Map<String, String> = mutableMapOf(), values: Map<String, Double> = mutableMapOf()) {
        val params: MutableMap<String, String> = mutableMapOf(
            "name" to name
        )

        // Dimensions and values are added as stringified fields only when non-empty, so an event
        // with neither carries just its name plus the builder's parameters.
        if (dimensions.isNotEmpty()) {
            params["dimensions"] = dimensions.stringify()
        }

        if (values.isNotEmpty()) {
            params["values"] = values.stringify()
        }

        invokeEventListener("/infinity/session/event", builder.buildParams(params))
    }

    internal open fun navigate(name: String, dimensions: Map<String, String> = mutableMapOf()) {
        val params: MutableMap<String, String> = mutableMapOf(
            "name" to name
        )

        if (dimensions.isNotEmpty()) {
            params["dimensions"] = dimensions.stringify()
        }

        invokeEventListener("/infinity/session/nav", builder.buildParams(params))
    }

    internal open fun end() {
        // The stop event is built before reset, so it still carries the session's current
        // parameters.
        invokeEventListener("/infinity/session/stop", builder.buildParams())
        beatTimer.stop()
        builder.reset()
    }

    /**
     * Answers each key in SessionRequestBuilder.Keys, and any other key gives null. Most values
     * are strings, but threads is an Int and deviceInfo a JSONObject. Heap sizes use integer
     * division by 1024*1024, so 268435456 bytes gives "256 MB".
     */
    override fun get(key: String): Any? {
        return when (key) {
            SessionRequestBuilder.Keys.MAX_HEAP_MEMORY -> "${Runtime.getRuntime().maxMemory()/(1024*1024)} MB"
            SessionRequestBuilder.Keys.TIME_ZONE -> TimeZone.getDefault().id
            SessionRequestBuilder.Keys.APP_RELEASE -> options.appReleaseVersion
            // Joins language and country, e.g. "en-US"; with no country set the result ends in a
            // bare hyphen, "en-".
            SessionRequestBuilder.Keys.LANGUAGE -> {
                "${Locale.getDefault().language}-${Locale.getDefault().country}"
            }
            SessionRequestBuilder.Keys.SESSION_METRICS -> options.sessionMetrics.formatMetrics()
            SessionRequestBuilder.Keys.THREADS -> Runtime.getRuntime().availableProcessors()
            SessionRequestBuilder.Keys.TOTAL_HEAP_MEMORY -> "${Runtime.getRuntime().totalMemory()/(1024*1024)} MB"
            SessionRequestBuilder.Keys.TOTAL_MEMORY -> getTotalMemory()
            SessionRequestBuilder.Keys.APP_NAME -> getAppName()
            SessionRequestBuilder.Keys.HEAP_MEMORY_USED -> getHeapMemoryUsed()
            SessionRequestBuilder.Keys.USERTYPE -> options.userType
            SessionRequestBuilder.Keys.USERNAME -> options.userName
            SessionRequestBuilder.Keys.IP -> options.networkIp
            SessionRequestBuilder.Keys.ISP -> options.networkIsp
            SessionRequestBuilder.Keys.EMAIL -> options.userEmail
            SessionRequestBuilder.Keys.OBFUSCATE_IP -> options.userObfuscateIp
            SessionRequestBuilder.Keys.LIB_VERSION -> "7.0.0-alpha1"
            SessionRequestBuilder.Keys.DEVICE_INFO -> getDeviceInfo()
            SessionRequestBuilder.Keys.PACKAGE_NAME -> context.packageName
            SessionRequestBuilder.Keys.ANONYMOUS_USER -> options.userAnonymousId
            SessionRequestBuilder.Keys.CONNECTION_TYPE -> getConnectionType()
            SessionRequestBuilder.Keys.DEVICE_RESOLUTION -> getDeviceResolution()
            SessionRequestBuilder.Keys.MEMORY_USED -> getMemoryUsed()
            else -> null
        }
    }

    private fun getAppName(): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // labelRes is 0 when the label is not a string resource, so the plain nonLocalizedLabel is
        // used; otherwise the resource is resolved for the current locale.
        return if (stringId == 0) {
            applicationInfo?.nonLocalizedLabel.toString()
        } else {
            context.getString(stringId)
        }
    }

    @Suppress("DEPRECATION")
    private fun getConnectionType(): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // From API 23 the active network's transports are checked, Wi-Fi first, so a network with
        // both reports Wi-Fi. Any other transport, or no active network, gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return cm.getNetworkCapabilities(cm.activeNetwork)?.run {
                when {
                    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectTypeKeys.WIFI
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectTypeKeys.CELLULAR
                    else -> null
                }
            }
        } else {
            // Before API 23 the deprecated NetworkInfo type gives the same two answers.
            return cm.activeNetworkInfo?.run {
                when {
                    type == ConnectivityManager.TYPE_WIFI -> ConnectTypeKeys.WIFI
                    type == ConnectivityManager.TYPE_MOBILE -> ConnectTypeKeys.CELLULAR
                    else -> null
                }
            }
        }
    }

    /**
     * The dotted names are flat JSON keys, not nested objects; name, OS name and type appear only
     * when set in options.
     */
    internal fun getDeviceInfo(): JSONObject {
        val deviceInfo = JSONObject()

        deviceInfo.put(DeviceInfoKeys.BRAND, Build.BRAND)
        deviceInfo.put(DeviceInfoKeys.MODEL, Build.MODEL)
        deviceInfo.put(DeviceInfoKeys.OS_VERSION, Build.VERSION.RELEASE)

        if (options.deviceName != null) {
            deviceInfo.put(DeviceInfoKeys.NAME, options.deviceName)
        }

        if (options.deviceOSName != null) {
            deviceInfo.put(DeviceInfoKeys.OS_NAME, options.deviceOSName)
        }

        if (options.deviceType != null) {
            deviceInfo.put(DeviceInfoKeys.TYPE, options.deviceType)
        }

        return deviceInfo
    }

    @Suppress("DEPRECATION")
    private fun getDeviceResolution(): String? {
        val displayMetrics = DisplayMetrics()
        // From API 30 the real metrics give the full display size, while older versions report the
        // app's display area. With no activity the metrics stay zero, so the check below returns
        // null rather than "0x0".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.display?.getRealMetrics(displayMetrics)
        } else {
            activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        }
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        if (width == 0 || height == 0) {
            return null
        }

        return "${width}x${height}"
    }

    /**
     * Gives the share of the currently allocated heap in use, not of the maximum: total 200 MB
     * with 50 MB free gives "75.00 %". String.format uses the default locale, so the decimal
     * separator may be a comma.
     */
    private fun getHeapMemoryUsed(): String? {
        val runtime = Runtime.getRuntime()
        val heapStatus = String.format(
            "%.2f", ((runtime.totalMemory() - runtime.freeMemory()) / runtime.totalMemory().toDouble()) * 100
        )

        return "$heapStatus %"
    }

    /**
     * Applies the same formula to device RAM from ActivityManager, with used memory taken as total
     * minus available.
     */
    private fun getMemoryUsed(): String? {
        val mi = ActivityManager.MemoryInfo()
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)

        val memoryStatus = String.format(
            "%.2f", ((mi.totalMem - mi.availMem) / mi.totalMem.toDouble()) * 100
        )

        return "$memoryStatus %"
    }

    private fun getTotalMemory(): String? {
        val mi = ActivityManager.MemoryInfo()
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)

        // A raw byte count with no unit, unlike the MB strings used for heap sizes.
        return "${mi.totalMem}"
    }
}
