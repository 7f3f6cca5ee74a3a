/*
 * Names the parameter keys sent with session requests and picks which keys each kind of request
 * carries. It passes the given getter callback to RequestBuilder, so the values for these keys
 * come from that callback, not from this class. Beat requests use their own key set, added on top
 * of the static parameters.
 */
package com.npaw.analytics.sdk.session

import com.npaw.analytics.sdk.core.RequestBuilder

open class SessionRequestBuilder(getterCallback: (String) -> Any?) :
    RequestBuilder(getterCallback) {

    /**
     * These names serve both as request parameter names and as the keys passed to the getter;
     * SessionTracking.get answers each one.
     */
    object Keys {
        const val APP_RELEASE = "appReleaseVersion"
        const val APP_NAME = "appName"
        const val HEAP_MEMORY_USED = "heapMemoryUsed"
        const val DEVICE_INFO = "deviceInfo"
        const val THREADS = "threads"
        const val LIB_VERSION = "libVersion"
        const val USERTYPE = "userType"
        const val OBFUSCATE_IP = "obfuscateIp"
        const val IP = "ip"
        const val CONNECTION_TYPE = "connectionType"
        const val TIME_ZONE = "timeZone"
        const val LANGUAGE = "language"
        const val PACKAGE_NAME = "packageName"
        const val USERNAME = "username"
        const val MAX_HEAP_MEMORY = "maxHeapMemory"
        const val SESSION_METRICS = "sessionMetrics"
        const val EMAIL = "email"
        const val MEMORY_USED = "memoryUsed"
        const val ANONYMOUS_USER = "anonymousUser"
        const val TOTAL_HEAP_MEMORY = "totalHeapMemory"
        const val TOTAL_MEMORY = "totalMemory"
        const val ISP = "isp"
        const val DEVICE_RESOLUTION = "deviceResolution"
    }

    /**
     * Holds every key except the three in getBeatParams. Those per-beat figures go only with beat
     * requests, while these twenty cover app, device, network and user details.
     */
    override val updatedParams: List<String>
        get() = listOf(
            Keys.ANONYMOUS_USER,
            Keys.APP_NAME,
            Keys.APP_RELEASE,
            Keys.CONNECTION_TYPE,
            Keys.DEVICE_INFO,
            Keys.DEVICE_RESOLUTION,
            Keys.EMAIL,
            Keys.IP,
            Keys.ISP,
            Keys.LANGUAGE,
            Keys.LIB_VERSION,
            Keys.MAX_HEAP_MEMORY,
            Keys.OBFUSCATE_IP,
            Keys.PACKAGE_NAME,
            Keys.THREADS,
            Keys.TIME_ZONE,
            Keys.TOTAL_HEAP_MEMORY,
            Keys.TOTAL_MEMORY,
            Keys.USERNAME,
            Keys.USERTYPE,
        )

    internal fun getBeatParams(): List<String> {
        return listOf(Keys.HEAP_MEMORY_USED, Keys.MEMORY_USED, Keys.SESSION_METRICS)
    }

    /**
     * Merges the caller's extras, such as diffTime, with the static keys plus the heap, memory and
     * session-metric keys.
     */
    internal fun buildBeatParams(params: Map<String, String> = mutableMapOf()): Map<String, String> {
        return buildParams(params, staticParams + getBeatParams())
    }
}
