/*
 * Builds a URL from host, service and query params, then fetches it on Util.requestHandler with
 * the configured method and optional header. A 2xx or 3xx response body is passed to
 * onSuccessListener. Each failure calls onErrorListener, sleeps for retryAfter and retries until
 * the attempts set by send run out. Both listeners are posted to the same handler, so they run
 * after the current attempt returns.
 */
package com.npaw.analytics.sdk.communication

import android.net.Uri
import com.npaw.analytics.sdk.utils.Util
import com.npaw.utils.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

open class Request(
    internal var host: String?,
    internal open val service: String = "",
    internal open val params: MutableMap<String, String?> = mutableMapOf(),
    val options: RequestOptions = RequestOptions()
) {
    /**
     * Stays 0 for cached requests, which get no timemark param.
     */
    internal var timemark: Long = 0
    private var pendingAttempts = 0
    private lateinit var httpURLConnection: HttpURLConnection

    internal open var onSuccessListener: ((HttpURLConnection, String) -> Unit)? = null
    internal open var onErrorListener: ((HttpURLConnection) -> Unit)? = null

    init {
        // Non-cached requests carry a timemark parameter
        if (!this.options.cache) {
            timemark = System.currentTimeMillis()
            this.params["timemark"] = "$timemark"
        }
    }

    fun send() {
        // This counts the first try plus retries, so maxRetries 3 gives 4 attempts at most.
        pendingAttempts = options.maxRetries + 1
        Util.requestHandler.post { sendRequest() }
    }

    fun getUrl(): String {
        return "$host$service${getQuery()}"
    }

    internal fun getQuery(): String {
        return if (params.isNotEmpty()) {
            // Building from "?" yields an encoded string such as "?a=1&b=2" that is appended
            // directly after the service.
            val builder = Uri.parse("?").buildUpon()
            for ((key, value) in params) {
                builder.appendQueryParameter(key, value)
            }
            builder.toString()
        } else {
            ""
        }
    }

    private fun sendRequest() {
        // Decrementing before the attempt means error() sees only the attempts that are still
        // left.
        pendingAttempts--
        try {
            val url = URL(getUrl())
            Log.verbose("XHR Req: ${url.toExternalForm()}")
            httpURLConnection = url.openConnection() as HttpURLConnection
            httpURLConnection.run {
                requestMethod = options.method
                options.requestHeaders?.run {
                    setRequestProperty(first, second)
                }
                // Reading responseCode is what connects and sends the request.
                val responseCode = this.responseCode
                Log.debug("Response code for: $service $responseCode")
                if (responseCode in 200..399) {
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    val response = StringBuilder()
                    // Lines are joined with '\n' and no newline is added at the end.
                    var firstLine = true
                    var inputLine: String? = reader.readLine()
                    while (inputLine != null) {
                        if (!firstLine) {
                            response.append('\n')
                        }
                        firstLine = false
                        response.append(inputLine)
                        inputLine = reader.readLine()
                    }
                    reader.close()
                    success(response.toString())
                } else {
                    error()
                }
                disconnect()
            }
        } catch (exception: Exception) {
            error()
            Log.error(exception)
        }
    }

    private fun success(response: String) {
        Util.requestHandler.post {
            onSuccessListener?.invoke(httpURLConnection, response)
        }
    }

    private fun error() {
        // This runs on every failed attempt, not only the last one.
        Util.requestHandler.post {
            onErrorListener?.invoke(httpURLConnection)
        }

        if (pendingAttempts > 0) {
            // With maxRetries 3, the logged retry numbers are 1, 2 and 3 as pendingAttempts falls
            // from 3 to 1.
            Log.warn("Request \"${service}\" failed. Retry \"${options.maxRetries + 1 - pendingAttempts}\" of ${options.maxRetries} in ${options.retryAfter}ms.")
            // The sleep and the recursive retry block the handler thread, which also delays other
            // posted work.
            Thread.sleep(options.retryAfter.toLong())
            sendRequest()
        }
    }

    /**
     * These are the values used for RequestOptions.method.
     */
    object Method {
        const val GET = "GET"
        const val HEAD = "HEAD"
    }
}
