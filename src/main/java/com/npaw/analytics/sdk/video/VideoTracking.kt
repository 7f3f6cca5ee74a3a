/*
 * Turns playback lifecycle calls into video analytics events, each handed to the constructor's
 * onEventListener with params built by builder and the source "videoTracking". start sends a start
 * event and starts a ping timer that sends ping events at pingInterval; stop sends a stop event,
 * halts the timer and resets parser and builder, so a view should be started before it is stopped.
 * join feeds the current segment URL and resource into the parser, whose results later back
 * resource, CDN and transport-format lookups. The get operator answers key lookups from the
 * superclass first, then from options, then from the extension.
 */
package com.npaw.analytics.sdk.video

import com.npaw.analytics.sdk.core.GenericTracking
import com.npaw.analytics.sdk.utils.Timer
import com.npaw.analytics.sdk.utils.extensions.formatMetrics
import com.npaw.analytics.sdk.utils.extensions.toJson
import com.npaw.analytics.sdk.video.parser.ParseManager
import com.npaw.utils.Log
import org.json.JSONObject

open class VideoTracking(private val onEventListener: (eventName: String, params: Map<String, String>, source: String) -> Unit): GenericTracking(VideoOptions()) {

    internal var builder: VideoRequestBuilder = VideoRequestBuilder(this.getterCallback)
    internal var parser = ParseManager()
    internal var lastBytes: Int = 0
    internal var pingInterval: Long = 5000
    /**
     * The timer copies pingInterval once at construction (5000 ms), so later interval changes must
     * go through setPingTime. Each tick calls builder.buildPingParams() afresh, so pings reflect
     * the builder's state at that moment.
     */
    internal var pingTimer: Timer = Timer({ onEventListener("/infinity/video/ping", builder.buildPingParams(), "videoTracking") }, pingInterval)

    val videoExtension: VideoExtension<*>?
        get() = extension as VideoExtension<*>?

    val videoOptions: VideoOptions
        get() = options as VideoOptions

    @JvmOverloads
    fun setExtension(ext: VideoExtension<*>, metadata: VideoOptions? = null) {
        metadata?.let {
            this.options = it
        }
        this.extension = ext
    }

    fun setOptions(options: VideoOptions) {
        this.options = options
    }

    /**
     * Detaches the extension and clears lastBytes. Timers, parser and builder are reset in stop.
     */
    override fun reset() {
        super.reset()
        lastBytes = 0
    }

    /**
     * The superclass handles the event first, then video-specific routing runs. Events not listed
     * here get only the superclass handling.
     */
    override fun eventListener(event: String, params: MutableMap<String, String>, convert: Boolean) {
        super.eventListener(event, params, convert)
        when (event) {
            "/infinity/video/seekBegin" -> seekBegin(convert, params)
            "/infinity/video/seek" -> seekEnd(params)
            "fatalError" -> videoError(params, true)
            "/infinity/video/event" -> invokeVideoEventListener(event, params)
        }
    }

    /**
     * Unlike the other lifecycle events, start is built with buildPingParams rather than
     * buildParams.
     */
    override fun start(params: MutableMap<String, String>) {
        onEventListener("/infinity/video/start", builder.buildPingParams(params), "videoTracking")
        pingTimer.start()
    }

    override fun error(params: MutableMap<String, String>) {
        videoError(params)
    }

    /**
     * Matching is by substring on errorCode, so an ignore entry "404" also matches a code such as
     * "HTTP_404". Ignored errors send nothing. A fatal error is reported and then stops the view
     * unless its code matches an errorsNonFatal entry. A non-fatal error stops the view only when
     * its code matches an errorsFatal entry. A missing errorCode never matches, so a fatal error
     * without a code always stops the view, and a non-fatal one never does.
     */
    internal fun videoError(params: MutableMap<String, String>, fatal: Boolean = false) {
        if (shouldIgnoreError(params)) {
            return
        }
        
        onEventListener("/infinity/video/error", builder.buildParams(params), "videoTracking")
        
        if (fatal) {
            videoOptions.errorsNonFatal.forEach {
                if (params["errorCode"]?.contains(it) == true) {
                    return@videoError
                }
            }
            genericStop(params)
        } else {
            videoOptions.errorsFatal.forEach {
                if (params["errorCode"]?.contains(it) == true) {
                    genericStop(params)
                }
            }
        }
    }

    override fun join(params: MutableMap<String, String>) {
        // The parser must be initialised here, because get reads parsedResource, cdn, nodeHost,
        // nodeType and transportFormat from it.
        parser.init(videoOptions, videoExtension?.currentSegmentUrl, extension?.resource)
        invokeVideoEventListener("/infinity/video/joinTime", params)
    }

    override fun pause(params: MutableMap<String, String>) {
        invokeVideoEventListener("/infinity/video/pause", params)
    }

    override fun resume(params: MutableMap<String, String>) {
        invokeVideoEventListener("/infinity/video/resume", params)
    }

    override fun stop(params: MutableMap<String, String>) {
        // The stop event is sent before builder.reset so its params are still built from the
        // view's current builder state.
        invokeVideoEventListener("/infinity/video/stop", params)
        pingTimer.stop()
        parser.reset()
        builder.reset()
    }

    override fun bufferBegin(params: MutableMap<String, String>) {
        invokeVideoEventListener("/infinity/video/bufferBegin", params)
    }

    override fun bufferEnd(params: MutableMap<String, String>) {
        // The end of a buffer is reported under the bufferUnderrun event name.
        invokeVideoEventListener("/infinity/video/bufferUnderrun", params)
    }

    internal fun shouldIgnoreError(params: Map<String, String>): Boolean {
        videoOptions.errorsIgnore.forEach {
            if (params["errorCode"]?.contains(it) == true) {
                return true
            }
        }
        return false
    }

    internal open fun adEventListener(event: String) {
        if (event == "/infinity/video/adBreakStart") {
            adBreakStart()
        } else if (event == "/infinity/video/adBreakStop") {
            adBreakStop()
        }
    }

    /**
     * A seek begins only after join and while no seek is running. If a buffer is open and convert
     * is true, the buffer chrono is cloned into the seek chrono, so time already spent buffering
     * counts as seek time; the buffer is then cleared. If convert is false, the buffer blocks the
     * seek and nothing is sent.
     */
    internal fun seekBegin(convert: Boolean = true, params: Map<String, String> = mutableMapOf()) {
        if (flags.isJoined && !flags.isSeeking) {
            if (flags.isBuffering) {
                if (convert) {
                    Log.notice("Converting current buffer to seek")
                    chronos.seek = chronos.buffer.clone()
                    chronos.buffer.reset()
                    flags.isBuffering = false
                } else {
                    // Cant start seek with buffer started
                    return
                }
            } else {
                chronos.seek.start()
            }
            flags.isSeeking = true
            invokeVideoEventListener("/infinity/video/seekBegin", params)
        }
    }

    internal fun seekEnd(params: MutableMap<String, String> = mutableMapOf()) {
        if (flags.isJoined && flags.isSeeking) {
            flags.isSeeking = false
            // This writes seekDuration into the caller's own map, because params is mutable and is
            // passed through unchanged.
            params["seekDuration"] = chronos.seek.stop().toString()
            invokeVideoEventListener("/infinity/video/seek", params)
            monitor?.skipNextTick()
        }
    }

    internal fun invokeVideoEventListener(event: String, params: Map<String, String>) {
        onEventListener(event, builder.buildParams(params), "videoTracking")
    }

    /**
     * A navigation event closes the active video view. Every other session event is ignored.
     */
    internal open fun sessionEventListener(event: String) {
        if (event == "/infinity/session/nav") {
            Log.notice("Navigating while video view is active, closing it.")
            genericStop()
        }
    }

    /**
     * After join, the ad break pauses the view unless it is already paused. Before join, but after
     * start, only the join chrono is paused, so ad time is left out of join time.
     */
    internal fun adBreakStart() {
        if (flags.isJoined && !flags.isPaused) {
            Log.notice("Pausing the video tracking, ad break started.")
            genericPause()
        } else if (!flags.isJoined && flags.isStarted) {
            Log.notice("Pausing join time count, ad break started")
            chronos.join.pause()
        }
    }

    /**
     * Only the join chrono is resumed here. A view that was paused after join is not resumed by
     * the end of the ad break.
     */
    internal fun adBreakStop() {
        // Only resume join if still present
        if (!flags.isJoined && flags.isStarted) {
            Log.notice("Resuming join time count, ad break ended")
            chronos.join.resume()
        }
    }

    /**
     * Any non-null superclass value wins. Within this method, options values take precedence over
     * extension values. throughput and fps return null while paused. playbackType falls back to
     * live status: true gives "Live", false gives "VoD", and unknown gives null.
     */
    override operator fun get(key: String): Any? {
        super.get(key)?.let {
            return it
        }
        return when (key) {
            "p2pDownloadedTraffic" -> videoExtension?.p2pTraffic
            "videoCodec" -> videoOptions.videoCodec ?: videoExtension?.videoCodec
            "gracenoteID" -> videoOptions.gracenoteId
            "througput" -> if (!flags.isPaused) videoOptions.throughput ?: videoExtension?.throughput else null
            "imdbID" -> videoOptions.imdbId
            "parsedResource" -> parser.realResource ?: videoExtension?.currentSegmentUrl
            "transportFormat" -> transportFormat
            "season" -> videoOptions.season
            "tvshow" -> videoOptions.tvShow
            "codecSettings" -> videoOptions.codecSettings.toJson()
            "titleEpisode" -> videoOptions.episodeTitle
            "package" -> videoOptions.mediaPackage
            "totalBytes" -> videoOptions.totalBytes ?: videoExtension?.totalBytes
            "mediaHeight" -> videoOptions.mediaHeight ?: videoExtension?.mediaHeight
            "playerHeight" -> videoOptions.playerHeight ?: videoExtension?.playerHeight
            "contentId" -> videoOptions.id
            "contentType" -> videoOptions.type
            "program" -> videoOptions.program
            "codecProfile" -> videoOptions.codecProfile
            "contractedResolution" -> videoOptions.contractedResolution
            "latency" -> latency
            "cdn" -> videoOptions.cdn ?: parser.get("name")
            "drm" -> videoOptions.drm ?: videoExtension?.drm
            "fps" -> if (!flags.isPaused) videoOptions.fps ?: videoExtension?.fps else null
            "cost" -> videoOptions.cost
            "live" -> getIsLive()
            "saga" -> videoOptions.saga
            "uploadTraffic" -> videoExtension?.uploadTraffic
            "containerFormat" -> videoOptions.containerFormat
            "genre" -> videoOptions.genre
            "price" -> videoOptions.price
            "droppedFrames" -> videoExtension?.droppedFrames
            "subtitles" -> videoOptions.subtitles ?: videoExtension?.subtitles
            "playerWidth" -> videoOptions.playerWidth ?: videoExtension?.playerWidth
            "customDimensions" -> videoOptions.customDimensions.toJson()
            "channel" -> videoOptions.channel
            "contentLanguage" -> videoOptions.language ?: videoExtension?.language
            "metrics" -> getMetrics()
            "nodeHost" -> videoOptions.cdnNode ?: parser.get("host")
            "nodeType" -> videoOptions.cdnType ?: parser.get("type")
            "transactionCode" -> videoOptions.transactionCode
            "playbackType" -> videoOptions.playbackType ?: getIsLive()?.let { if (it) "Live" else "VoD" }
            "audioCodec" -> videoOptions.audioCodec ?: videoExtension?.audioCodec
            "cdnDownloadedTraffic" -> videoExtension?.cdnTraffic
            "mediaWidth" -> videoOptions.mediaWidth ?: videoExtension?.mediaWidth
            else -> null
        }
    }

    /**
     * Reported only when the content is known to be live. A null or false live status gives null.
     */
    private val latency: Double? get() {
        return if (getIsLive() == true) {
            videoExtension?.latency
        } else null
    }

    /**
     * Non-empty option metrics fully replace the extension's metrics, and the two are never
     * merged.
     */
    private fun getMetrics(): JSONObject?
            = if (!videoOptions.metrics.isEmpty()) videoOptions.metrics.formatMetrics() else videoExtension?.metrics?.formatMetrics()

    /**
     * A value from options or the parser is returned only if it appears in
     * VideoOptions.TransportFormat.list. Any other value yields null.
     */
    internal val transportFormat: String? get() {
        val tf = videoOptions.transportFormat ?: parser.transportFormat
        return if (tf in VideoOptions.TransportFormat.list) tf else null
    }

    /**
     * The timer needs its interval set directly, since it does not read pingInterval again.
     */
    internal open fun setPingTime(time: Long) {
        pingInterval = time
        pingTimer.interval = time
    }

    /**
     * An explicit isLive in the options overrides what the extension reports. The result is null
     * when neither knows.
     */
    internal fun getIsLive(): Boolean? {
        return videoOptions.isLive ?: videoExtension?.isLive
    }
}
