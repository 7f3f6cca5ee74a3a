/*
 * Turns ad player callbacks into ad analytics events, each sent through onEventListener with a
 * params map produced by builder under the source "adTracking". It keeps the sequence manifest,
 * then break start, then ad start: each step triggers the ones before it, and flags stop a step
 * from repeating. Ad viewability is measured with chronos. Join, resume and buffer end start the
 * chrono, while pause, buffer begin, stop and app backgrounding stop it and store the elapsed
 * period. Content video and session events, passed in through videoEventListener and
 * sessionEventListener, close the open break and reset counters. get() supplies derived ad values
 * after the superclass lookup.
 */
package com.npaw.analytics.sdk.ad

import com.npaw.analytics.sdk.core.GenericTracking
import com.npaw.analytics.sdk.extension.Flags
import com.npaw.utils.Log

import java.util.Locale

open class AdTracking(private val onEventListener: (eventName: String, params: MutableMap<String, String>, source: String) -> Unit) :
    GenericTracking(AdOptions()) {

    internal var builder: AdRequestBuilder = AdRequestBuilder(getterCallback)

    var isAdBreakStarted = false
    var isManifestSent = false
    var videoFlags: Flags? = null
    /**
     * Counts ads stopped since the last manifest or content start; get reports adNumber as
     * completedAds + 1, so after two stops the next ad is number 3.
     */
    var completedAds = 0
    var completedBreaks = 0

    val adExtension get() = extension as AdExtension<*>?
    val adOptions get() = options as AdOptions

    @JvmOverloads
    fun setExtension(ext: AdExtension<*>, metadata: AdOptions? = null) {
        // A null metadata leaves the current options in place, so only the extension changes.
        metadata?.let { options = it }
        extension = ext
    }

    fun setOptions(options: AdOptions) {
        this.options = options
    }

    /**
     * videoFlags is not cleared here, so position and the manifest's content-start check keep the
     * last content state.
     */
    override fun reset() {
        super.reset()
        isAdBreakStarted = false
        isManifestSent = false
        completedAds = 0
        completedBreaks = 0
    }

    override fun eventListener(event: String, params: MutableMap<String, String>, convert: Boolean) {
        super.eventListener(event, params, convert)

        // Quartile and click events are forwarded unchanged. Event names not listed here get no
        // ad-specific handling.
        when(event) {
            "/infinity/video/adManifest" -> manifest(params)
            "/infinity/video/adBreakStart" -> breakStart(params)
            "/infinity/video/adBreakStop" -> breakStop(params)
            "/infinity/video/adQuartile" -> invokeAdEventListener(event, params)
            "/infinity/video/adClick" -> invokeAdEventListener(event, params)
            "fatalError" -> fatalError(params)
        }
    }


    override fun join(params: MutableMap<String, String>) {
        manageChronoAndSendEvent("/infinity/video/adJoin", params)
    }

    override fun pause(params: MutableMap<String, String>) {
        // pauseChrono stops the viewability chrono so paused time is not counted as viewed; resume
        // restarts it.
        manageChronoAndSendEvent("/infinity/video/adPause", params, pauseChrono = true)
    }

    override fun resume(params: MutableMap<String, String>) {
        manageChronoAndSendEvent("/infinity/video/adResume", params)
    }

    override fun bufferBegin(params: MutableMap<String, String>) {
        manageChronoAndSendEvent("/infinity/video/adBufferBegin", params, pauseChrono = true)
    }

    override fun bufferEnd(params: MutableMap<String, String>) {
        // The end of buffering is reported as adBufferUnderrun, and the chrono restarts.
        manageChronoAndSendEvent("/infinity/video/adBufferUnderrun", params)
    }

    override fun error(params: MutableMap<String, String>) {
        invokeAdEventListener("/infinity/video/adError", params)
    }

    /**
     * Sends the ad manifest event, starting the content view first if it has not started yet
     * @param params ad user-defined params
     */
    internal fun manifest(
        params: MutableMap<String, String> = mutableMapOf(),
    ) {
        // The manifest goes out once per content view; a content stop in videoEventListener clears
        // this flag.
        if (!isManifestSent) {
            // Content start is sent first only when flags exist and say not started; with null
            // flags it is skipped.
            if (videoFlags?.isStarted == false) {
                onEventListener("/infinity/video/start", builder.buildParams(mutableMapOf()), "videoTracking")
            }
            invokeAdEventListener("/infinity/video/adManifest", params)
            isManifestSent = true

            completedAds = 0
            completedBreaks = 0
        }
    }

    internal fun breakStart(
        params: MutableMap<String, String> = mutableMapOf()
    ) {
        if (!isAdBreakStarted) {
            // Calling manifest first ensures it precedes the break start; repeated break starts
            // while a break is open send nothing.
            manifest()
            invokeAdEventListener("/infinity/video/adBreakStart", params)
            isAdBreakStarted = true
        }
    }

    override fun start(params: MutableMap<String, String>) {
        // adStart goes out on every call, but the break and manifest are opened only if needed.
        breakStart()
        invokeAdEventListener("/infinity/video/adStart", params)
    }

    internal fun manageChronoAndSendEvent(
        event: String, params: MutableMap<String, String>,
        pauseChrono: Boolean = false
    ) {
        if (pauseChrono) stopAdViewabilityChrono() else startAdViewabilityChrono()

        // joinTime is renamed to adJoin. Any other name goes through getAdEvent, so
        // "/infinity/video/pause" would become "/infinity/video/adPause".
        val eventToThrow = if (event == "/infinity/video/joinTime") "/infinity/video/adJoin" else event
        invokeAdEventListener(getAdEvent(eventToThrow), params)
    }

    internal fun fatalError(params: MutableMap<String, String>) {
        // The stop also counts the failed ad as completed.
        error(params)
        genericStop()
    }

    internal fun breakStop(
        params: MutableMap<String, String> = mutableMapOf()
    ) {
        // A stop with no open break does nothing, so completedBreaks cannot be counted twice for
        // one break.
        if (isAdBreakStarted) {
            invokeAdEventListener("/infinity/video/adBreakStop", params)
            isAdBreakStarted = false
            // The builder is reset as each break ends.
            builder.reset()
            completedBreaks++
        }
    }

    override fun stop(params: MutableMap<String, String>) {
        // This closes the current viewed period before adStop is built, then clears the periods so
        // the next ad starts from an empty list.
        stopAdViewabilityChrono()
        invokeAdEventListener("/infinity/video/adStop", params)
        chronos.adViewedPeriods.clear()
        completedAds++
    }

    private fun startAdViewabilityChrono() {
        chronos.adViewability.start()
    }

    internal fun stopAdViewabilityChrono() {
        // Each stop appends the chrono's result as one more viewed period.
        chronos.adViewedPeriods.add(chronos.adViewability.stop())
    }

    private fun invokeAdEventListener(event: String, params: MutableMap<String, String>) {
        onEventListener(event, builder.buildParams(params), "adTracking")
    }

    // Get ad + correspondent event name
    internal fun getAdEvent(path: String): String {
        // Only the last path segment changes. "/infinity/video/pause" gives "pause", which becomes
        // "adPause", while "/infinity/video/adJoin" is kept as is.
        val pathSplitted = path.split("/").toMutableList()
        val event = pathSplitted[pathSplitted.size - 1]

        if (!event.startsWith("ad")) {
            pathSplitted[pathSplitted.size - 1] =
                "ad${event.capitalize(Locale.getDefault())}"
        }

        return pathSplitted.joinToString("/")
    }

    // End the break when a content join, stop or resume event is received
    internal open fun videoEventListener(event: String, flags: Flags) {
        // Stored flags drive position and the content-start check in manifest.
        videoFlags = flags

        if (isAdBreakStarted) {
            when (event) {
                "/infinity/video/joinTime", "/infinity/video/stop", "/infinity/video/resume" -> {
                    Log.notice("Ending the break, content $event received")
                    breakStop()
                }
            }
        }
        // Whether or not a break was open, a content start resets the counters and a content stop
        // clears isManifestSent, so the next view's break sends a fresh manifest.
        when (event) {
            "/infinity/video/start" -> {
                completedAds = 0
                completedBreaks = 0
            }
            "/infinity/video/stop" -> isManifestSent = false
        }
    }

    internal open fun sessionEventListener(event: String, params: MutableMap<String, String>) {
        // Session events matter only during an open break: backgrounding closes a viewed period
        // and foregrounding starts a new one.
        if (isAdBreakStarted && event == "/infinity/session/event") {
            when (params["name"]) {
                "background" -> stopAdViewabilityChrono()
                "foreground" -> startAdViewabilityChrono()
            }
        }
    }

    override fun get(key: String): Any? {
        var toLookFor = super.get(key)
        // A value from the superclass wins; these keys are fallbacks. For provider, campaign and
        // creative ID, options take precedence over the extension.
        if (toLookFor == null) toLookFor = when (key) {
            "adNumber" -> completedAds + 1
            "adViewability" -> getMaxViewedOrAcum()
            "adViewedDuration" -> getMaxViewedOrAcum(true)
            "breakNumber" -> completedBreaks + 1
            "position" -> position
            "volume" -> adExtension?.volume
            "skippable" -> adExtension?.isSkippable
            "audio" -> adExtension?.isAudioEnabled
            "fullscreen" -> adExtension?.isFullscreen
            "givenBreaks" -> adExtension?.givenBreaks
            "breaksTime" -> adExtension?.breaksTime
            "expectedBreaks" -> getExpectedBreaks()
            "adProvider" -> adOptions.provider ?: adExtension?.provider
            "adCampaign" -> adOptions.campaign ?: adExtension?.campaign
            "adCreativeId" -> adOptions.creativeId ?: adExtension?.creativeId
            else -> null
        }

        return toLookFor
    }

    /**
     * With no flags the position is "unknown"; after content join it is "mid", and before it
     * "pre".
     */
    internal val position get() = if (videoFlags == null) "unknown" else if (videoFlags!!.isJoined) "mid" else "pre"

    internal fun getMaxViewedOrAcum(isAcum: Boolean = false): Long {
        // With no stored periods the result is the running chrono's delta instead of a fold over
        // an empty list.
        val viewedPeriods = chronos.adViewedPeriods.ifEmpty {
            return chronos.adViewability.getDeltaTime(false)
        }

        return getPeriod(viewedPeriods, isAcum)
    }

    private fun getPeriod(viewedPeriods: List<Long>, isAcum: Boolean): Long {
        // For periods [300, 500, 200] the max mode returns 500 and the accumulated mode returns
        // 1000.
        return viewedPeriods.fold(0L
        ) { max, period ->
            if (isAcum) max + period
            else if (period > max) period else max
        }
    }

    /**
     * Count the expected breaks from the options' expected pattern
     */
    internal fun getExpectedBreaks(): Int {
        var count = 0
        val expected = adOptions.expectedPattern

        // Pre and post each count as one break if their list is present, whatever its size, while
        // mid adds one per entry. pre [0], mid [10, 20], post [0] gives 4.
        expected.getIntegerArrayList("pre")?.let { count++ }
        expected.getIntegerArrayList("mid")?.let { count += it.size }
        expected.getIntegerArrayList("post")?.let { count++ }

        return count
    }
}
