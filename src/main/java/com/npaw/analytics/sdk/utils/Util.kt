/*
 * Shared helpers for the background request thread, time readings, error maps and URL checks.
 */
package com.npaw.analytics.sdk.utils

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.npaw.analytics.sdk.utils.Constants.Params.ERROR_CODE
import com.npaw.analytics.sdk.utils.Constants.Params.ERROR_MESSAGE
import com.npaw.analytics.sdk.utils.Constants.Params.ERROR_METADATA
import com.npaw.analytics.sdk.utils.extensions.stringify

internal object Util {
    private val requestThread: HandlerThread by lazy {
        HandlerThread("NPAWAnalyticsRequestThread")
    }

    /**
     * The first access starts the thread and only then reads its looper, which a HandlerThread
     * provides only after it has started.
     */
    internal val requestHandler: Handler by lazy {
        requestThread.start()
        Handler(requestThread.looper)
    }

    fun getProtocol(isHttps: Boolean): String {
        return if (isHttps) "https://" else "http://"
    }

    /**
     * Monotonic milliseconds from nanoTime, not wall-clock time, so only differences between
     * readings are meaningful.
     */
    val now: Long
        get() = System.nanoTime() / 1_000_000

    fun buildErrorParams(code: String, msg: String, metadata: Map<String, String>): MutableMap<String, String> =
        mutableMapOf(
            ERROR_CODE to code,
            ERROR_MESSAGE to msg,
            ERROR_METADATA to metadata.stringify()
        )

    /**
     * Creates a new Handler on each access, bound to the calling thread's looper, or to the main
     * looper when that thread has none.
     */
    val handler: Handler
        get() = Looper.myLooper()?.let { Handler(it) } ?: Handler(Looper.getMainLooper())

    fun isFullUrl(url: String?) =
        url?.startsWith("http") ?: false
}
