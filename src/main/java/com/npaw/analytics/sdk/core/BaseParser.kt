package com.npaw.analytics.sdk.core

import com.npaw.analytics.sdk.communication.Request
import com.npaw.analytics.sdk.communication.RequestOptions
import com.npaw.analytics.sdk.video.VideoOptions
import com.npaw.analytics.sdk.video.parser.ParseManager
import java.net.HttpURLConnection
import java.net.URL

/**
 * One step of the manifest chain. When a parser is done, its [realResource], [lastManifest] and
 * [transportFormat] are handed to the next one; a failed fetch also ends in done, keeping what the
 * parser had.
 */
abstract class BaseParser {
    internal var realResource: String? = null
    internal var lastManifest: String? = null
    internal var transportFormat: String? = null
    internal var onDoneListener: (() -> Unit)? = null

    abstract fun shouldExecute(lastManifest: String?): Boolean

    abstract fun parse(resource: String?, lastManifest: String?)

    protected fun done() {
        onDoneListener?.invoke()
    }

    /**
     * Fetches url once, without a timemark, and hands on the connection and the body.
     */
    protected fun fetch(url: String, onResponse: (HttpURLConnection, String) -> Unit) {
        val request = Request(url, options = RequestOptions(maxRetries = 0, cache = true))
        request.onSuccessListener = onResponse
        request.onErrorListener = { done() }
        request.send()
    }

    protected fun resolve(base: String, path: String): String = URL(URL(base), path).toString()

    /**
     * The transport format of a segment, from its chunk extension.
     */
    protected fun transportFormatOf(segment: String): String? =
        when (ParseManager.getChunkExtension(segment)) {
            ".ts" -> VideoOptions.TransportFormat.TS
            ".cmfv" -> VideoOptions.TransportFormat.CMF
            ".mp4", ".m4s" -> VideoOptions.TransportFormat.MP4
            else -> null
        }
}
