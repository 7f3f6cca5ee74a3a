/*
 * Each CDN is tried with a HEAD request, and the next request is only sent from the previous one's
 * callback. The results map sits in the companion object, so every parser instance shares it. A
 * parser created for a host with a fresh stored result sends nothing. When every CDN misses or
 * fails, or the resource is not a full URL, response stays null.
 */
package com.npaw.analytics.sdk.video.parser.cdn

import android.net.Uri
import com.npaw.analytics.sdk.communication.Request
import com.npaw.analytics.sdk.communication.RequestOptions
import com.npaw.analytics.sdk.utils.Util
import com.npaw.analytics.sdk.video.VideoOptions.CDNNames
import com.npaw.utils.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Asks the resource, one CDN after another (the named ones, then the app's own), with each CDN's
 * request header, until one matches the response headers; its "name", "host" and "type" fill
 * [response]. A result is reused for cdnTTL seconds for the same resource host.
 */
open class CdnParser(
    cdnList: List<String>,
    myCdns: MutableList<CDN>,
    private val cdnTTL: Int,
    private val resource: () -> String
) {
    /**
     * These are the built-in definitions, keyed by CDN name. For example, an Akamai X-Cache value
     * of "TCP_HIT from a1.example" gives host "a1.example" and type "1". A CloudFront value of
     * "Miss from cloudfront" gives type "2" and no host.
     */
    companion object {
        internal val definitions = mapOf(
            CDNNames.AKAMAI to CDN(CDNNames.AKAMAI, "X-Cache", "from ([^ ]+)", "^(TCP_\\w+)",
                requestHeaderName = "Pragma", requestHeaderValue = "akamai-x-cache-on"),
            CDNNames.AMAZON to CDN(CDNNames.AMAZON, "X-Amz-Cf-Pop", "(.+)"),
            CDNNames.CLOUDFRONT to CDN(CDNNames.CLOUDFRONT, "X-Cache", typePattern = "^(\\w+) from cloudfront"),
            CDNNames.EDGECAST to CDN(CDNNames.EDGECAST, "Server", "^EC\\w+ \\(([^)]+)\\)"),
            CDNNames.FASTLY to CDN(CDNNames.FASTLY, "X-Served-By", "(cache-\\S+)",
                requestHeaderName = "Fastly-Debug", requestHeaderValue = "1"),
            CDNNames.HIGHWINDS to CDN(CDNNames.HIGHWINDS, "X-HW", "^\\d+\\.([^.,]+)"),
            CDNNames.LEVEL3 to CDN(CDNNames.LEVEL3, "X-WR-DIAG", "Host:(\\S+)", "Type:(\\S+)",
                requestHeaderName = "X-WR-DIAG", requestHeaderValue = "host"),
            CDNNames.TELEFONICA to CDN(CDNNames.TELEFONICA, "X-TCDN", "Host:(\\S+)", "Cache:(\\S+)",
                requestHeaderName = "X-TCDN", requestHeaderValue = "host"),
            CDNNames.BALANCER to CDN(CDNNames.BALANCER, "X-CDN-Forward", namePattern = "(\\w+)")
        )

        /**
         * The last result for each resource host, with the time (Util.now) it was found.
         */
        private val results = ConcurrentHashMap<String, Pair<Map<String, String>, Long>>()
    }

    /**
     * This is null until a CDN matches, and again after reset. It is written from the request
     * callbacks, not from the constructor's caller.
     */
    @Volatile
    internal var response: Map<String, String>? = null

    /**
     * Names without a definition are dropped here. The indexes in tryCdn therefore run over the
     * known definitions first, in cdnList order, and then over myCdns.
     */
    private val cdns: List<CDN> = cdnList.mapNotNull { name ->
        definitions[name] ?: null.also { Log.warn("Unknown CDN $name, skipped") }
    } + myCdns

    init {
        val cached = results[hostOf(resource())]
        // With cdnTTL 60, a result stored at 1,000,000 ms is reused until Util.now reaches
        // 1,060,000 ms. After that a new search starts at index 0.
        if (cached != null && Util.now < cached.second + cdnTTL * 1000L) {
            response = cached.first
        } else {
            tryCdn(0)
        }
    }

    /**
     * A miss or an error recurses with index + 1, so the search walks the list in order. An index
     * past the end ends it quietly.
     */
    private fun tryCdn(index: Int) {
        val cdn = cdns.getOrNull(index) ?: return
        val url = resource()
        if (!Util.isFullUrl(url)) {
            return
        }
        // The request header is only attached when the CDN gives both its name and its value.
        val request = Request(
            url,
            options = RequestOptions(Request.Method.HEAD, cdn.requestHeader, maxRetries = 0, cache = true)
        )
        request.onSuccessListener = { connection, _ ->
            val found = cdn.match(connection.getHeaderField(cdn.responseHeader))
            if (found != null) {
                Log.notice("CDN ${found["name"]} found for $url")
                response = found
                results[hostOf(url)] = Pair(found, Util.now)
            } else {
                tryCdn(index + 1)
            }
        }
        request.onErrorListener = { tryCdn(index + 1) }
        request.send()
    }

    private fun hostOf(url: String): String = Uri.parse(url).authority ?: ""

    /**
     * This clears only this instance's response. The shared results map keeps its entries, so a
     * new parser for the same host can still reuse them.
     */
    fun reset() {
        response = null
    }
}
