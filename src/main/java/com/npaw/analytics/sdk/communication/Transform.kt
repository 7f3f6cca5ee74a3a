/*
 * Loads the fastdata configuration and stamps it onto outgoing analytics requests. On
 * construction, a response cached in SharedPrefs is reused while its stored timemark is within the
 * expiration window; otherwise a "/data" request is sent and its response is cached. Both paths
 * parse the JSON into fastdataConfig, and only a response with both host and code calls done(),
 * which clears isBusy and notifies onDoneListener. parse() then copies the host, code, ping time
 * and view index into each request and refreshes the stored timemarks.
 */
package com.npaw.analytics.sdk.communication

import com.npaw.analytics.sdk.ClientOptions
import com.npaw.analytics.sdk.utils.SharedPrefs
import com.npaw.analytics.sdk.utils.Util
import com.npaw.utils.Log
import org.json.JSONObject
import java.net.HttpURLConnection

open class Transform(private val options: ClientOptions) {
    object DefaultValues {
        const val DEFAULT_SESSION_TIMEOUT = 300
    }

    class FastdataConfig {
        var host: String? = null
        var code: String? = null
        var pingTime: Int = 5
        var beatTime: Int = 30
        var expirationTime: Int = DefaultValues.DEFAULT_SESSION_TIMEOUT
    }

    /**
     * Assigned only when no usable cached response exists, so it stays uninitialized after a cache
     * hit.
     */
    internal lateinit var request: Request
    internal var fastdataConfig: FastdataConfig = FastdataConfig()
    /**
     * Starts at construction time and is reset on every video start; it becomes the suffix of the
     * per-view code parameter.
     */
    internal var viewIndex: Long = System.currentTimeMillis()
    /**
     * Stays true until done() runs, so it remains true if the response never yields both a host
     * and a code.
     */
    internal open var isBusy = true
    private val fastDataErrorMsg : String = "Wrong fastdata response:"
    internal open var onDoneListener: ((config: FastdataConfig) -> Unit)? = null

    init {
        val lastResponse: String? = SharedPrefs.getString("lastResponse")
        val lastRequestTimemarkString: String? = SharedPrefs.getString("lastRequestTimemark")

        if (lastResponse != null
            && lastRequestTimemarkString != null
            && System.currentTimeMillis() < lastRequestTimemarkString.toLong() + fastdataConfig.expirationTime * 1000) {
            parseResponseToJSONAndFillFastdataConfig(lastResponse)
        } else {
            val system = options.accountCode
            if (system == null) {
                Log.error("No accountCode set. Please set on the plugin's options.")
            }
            val url = Util.getProtocol(options.isAppHttps) + options.host
            val params: MutableMap<String, String?> = mutableMapOf()
            params["outputformat"] = "json"
            params["system"] = system
            params["pluginVersion"] = "7.0.0-alpha1-Android"

            request = Request(url, "/data", params)
            // Removing the timemark means a later instance reuses this cached response only after
            // parse() has written a new timemark.
            request.onSuccessListener = { _: HttpURLConnection, response: String ->
                SharedPrefs.remove("lastRequestTimemark")
                SharedPrefs.putString("lastResponse", response)
                parseResponseToJSONAndFillFastdataConfig(response)
            }
            request.onErrorListener = {
                Log.error("Fastdata request has failed.")
            }

            Log.notice("Sending data request for: ${params["system"]}")
            request.send()
        }
    }

    /** Parses the response into a json and fills the fastdata config. Returns false if it is empty or not valid JSON. */
    internal fun parseResponseToJSONAndFillFastdataConfig(response: String?) : Boolean {
        if (response == null || response.isEmpty()) {
            Log.error("$fastDataErrorMsg Empty response")
            return false
        }
        // Exceptions thrown inside fillFastdataConfig, such as a non-numeric "pt", are also caught
        // here and logged as invalid JSON. A true result only means the JSON parsed, not that the
        // config was filled.
        return try {
            val json = JSONObject(response)
            fillFastdataConfig(json)
            true
        } catch (e: Exception) {
            Log.error("$fastDataErrorMsg Invalid JSON. $e")
            false
        }
    }

    internal fun done() {
        isBusy = false
        onDoneListener?.invoke(fastdataConfig)
    }

    /** Fills the fastdata config with the data contained in the response. */
    internal fun fillFastdataConfig(outerJson: JSONObject) {
        // Values are read as strings. The timing fields are applied only when both "h" and "c" are
        // non-empty. For example, {"q":{"h":"host1","c":"X","pt":"10"}} gives host "host1" with
        // the protocol prefix, code "X", pingTime 10, and keeps beatTime 30.
        if (outerJson.has("q")) {
            val innerJson = outerJson.getJSONObject("q")
            var host = ""
            var code = ""
            var pingTime = ""
            var beatTime = ""
            var expTime = ""

            if (innerJson.has("h")) host = innerJson.getString("h")
            if (innerJson.has("c")) code = innerJson.getString("c")
            if (innerJson.has("pt")) pingTime = innerJson.getString("pt")
            if (innerJson.has("i")) {
                val i = innerJson.getJSONObject("i")
                if (i.has("bt")) beatTime = i.getString("bt")
                if (i.has("exp")) expTime = i.getString("exp")
            }
            if(host.isNotEmpty() && code.isNotEmpty()) {
                fastdataConfig.code = code
                fastdataConfig.host = Util.getProtocol(options.isAppHttps) + host
                if(pingTime.isNotEmpty()) {
                    fastdataConfig.pingTime = pingTime.toInt()
                }
                if(beatTime.isNotEmpty()) {
                    fastdataConfig.beatTime = beatTime.toInt()
                }
                if(expTime.isNotEmpty()) {
                    fastdataConfig.expirationTime = expTime.toInt()
                }
                Log.notice(String.format("FastData '%s' is ready.", code))
                done()
            } else {
                Log.error("$fastDataErrorMsg Missing c or/and h keys.")
            }
        }
        else {
            Log.error("$fastDataErrorMsg  Key q not found.")
        }
    }

    /**
     * Parses the given request and adds to it all of the available information.
     * @param request Request object.
     */
    internal open fun parse(request: Request) {
        // A video start opens a new view, so every later code parameter carries the new timestamp.
        if (request.service == "/infinity/video/start") {
            viewIndex = System.currentTimeMillis()
        }
        // Until fastdata is ready, the request keeps its own host.
        fastdataConfig.host?.let { request.host = it }
        request.params["system"] = options.accountCode
        request.params["sessionRoot"] = fastdataConfig.code
        if (request.service == "/infinity/video/start"  || request.service == "/infinity/video/ping") {
            request.params["pingTime"] = fastdataConfig.pingTime.toString()
        }
        if (request.service == "/infinity/video/start"  || request.service == "/infinity/video/error") {
            request.params["parentId"] = fastdataConfig.code
        }
        // Session services are keyed by the bare code. All other requests get
        // "<code>_<viewIndex>", e.g. "X_1700", or null when no code has been received yet.
        if (request.service.startsWith("/infinity/session/")) {
            request.params["sessionId"] = fastdataConfig.code
        }
        else {
            request.params["code"] = fastdataConfig.code?.let { "${fastdataConfig.code}_$viewIndex" }
        }
        // Every parsed request refreshes the timemark that init checks to decide whether the
        // cached response is still valid, and the last use that keeps the session alive.
        SharedPrefs.putString("lastRequestTimemark", System.currentTimeMillis().toString())
        SharedPrefs.putString("lastUse", Util.now.toString())
    }
}
