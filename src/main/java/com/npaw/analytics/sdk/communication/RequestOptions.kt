/*
 * Per-request settings for HTTP method, a single header, retry count, retry delay in ms and
 * caching.
 */
package com.npaw.analytics.sdk.communication

data class RequestOptions(
    val method: String = Request.Method.GET,
    var requestHeaders: Pair<String, String>? = null,
    var maxRetries: Int = 3,
    var cache: Boolean = false,
    var retryAfter: Int = 5000
)
