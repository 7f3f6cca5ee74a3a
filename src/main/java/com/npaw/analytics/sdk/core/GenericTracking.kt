/*
 * Routes playback events from an attached Extension or a PlayheadMonitor into a state machine of
 * Flags and Chronos timers, and passes each accepted transition to an abstract hook that
 * subclasses implement. Setting the extension wires its callbacks to eventListener, which
 * dispatches on the event path to the generic methods. Those methods check and update flags, stop
 * the matching timer and write its duration into params before calling the hook. Pause, resume and
 * buffer events do nothing until a start has been followed by a join, and stop clears flags and
 * timers for the next view.
 */
package com.npaw.analytics.sdk.core

import com.npaw.analytics.sdk.extension.Chronos
import com.npaw.analytics.sdk.extension.Extension
import com.npaw.analytics.sdk.extension.Flags
import com.npaw.analytics.sdk.extension.PlayheadMonitor
import com.npaw.analytics.sdk.utils.extensions.toJson
import com.npaw.utils.Log

abstract class GenericTracking(
    internal var options: GenericOptions
) : BaseTracking() {

    /**
     * reset runs while field still holds the old extension, so the old extension's callbacks are
     * detached and its monitor stopped before the new one is wired.
     */
    internal var extension: Extension<*>? = null
        set(value) {
            reset()
            field = value
            field?.onEvent = onExtensionEvent
            field?.onMonitorEnabled = onMonitorEnabled
        }

    /**
     * Built once, so every extension assigned here receives the same callback instance.
     */
    internal val onExtensionEvent: (String, MutableMap<String, String>, Boolean) -> Unit by lazy {
        { event: String, params: MutableMap<String, String>, convert: Boolean ->
            eventListener(event, params, convert)
        }
    }

    /**
     * Gives the monitor the current playhead, which is null without an extension, and the
     * playrate, which is 0.0 while paused.
     */
    internal val onPlayheadAndPlayrate: () -> Pair<Double?, Double> by lazy {
        { Pair(extension?.playhead, this.playrate) }
    }

    internal val onMonitorEvent: (event: String) -> Unit by lazy {
        { event: String -> eventListener(event) }
    }

    /**
     * Each call replaces monitor with a new PlayheadMonitor that shares this object's flags; it is
     * not started here but in genericJoin.
     */
    internal val onMonitorEnabled: (shouldMonitorBuffer: Boolean, shouldMonitorSeek: Boolean, interval: Long) -> Unit by lazy {
        { shouldMonitorBuffer, shouldMonitorSeek, interval ->
            monitor = PlayheadMonitor(
                onMonitorEvent,
                onPlayheadAndPlayrate,
                flags,
                shouldMonitorBuffer,
                shouldMonitorSeek,
                interval
            )
        }
    }

    internal var monitor: PlayheadMonitor? = null

    open val flags: Flags = Flags()

    internal open var chronos: Chronos = Chronos()

    private val errorSkipInterval = 5000

    /**
     * Last reported code, message and time. The empty strings and time 0 let the first error pass,
     * because 0 + 5000 is below any current clock time.
     */
    private var error: Triple<String, String, Long> = Triple("", "", 0L)

    internal abstract fun start(params: MutableMap<String, String>)

    internal abstract fun join(params: MutableMap<String, String> = mutableMapOf())

    internal abstract fun pause(params: MutableMap<String, String>)

    internal abstract fun resume(params: MutableMap<String, String> = mutableMapOf())

    internal abstract fun bufferBegin(params: MutableMap<String, String> = mutableMapOf())

    internal abstract fun bufferEnd(params: MutableMap<String, String> = mutableMapOf())

    internal abstract fun stop(params: MutableMap<String, String> = mutableMapOf())

    internal abstract fun error(params: MutableMap<String, String>)

    /**
     * Clears only the monitor and the extension callbacks; flags and timers are left as they are.
     */
    internal open fun reset() {
        monitor?.stop()
        monitor = null
        extension?.onEvent = null
        extension?.onMonitorEnabled = null
    }

    internal open fun eventListener(
        event: String,
        params: MutableMap<String, String> = mutableMapOf(),
        convert: Boolean = false
    ) {
        // Unknown event names are ignored. convert is used only for bufferBegin.
        when (event) {
            "/infinity/video/bufferBegin" -> genericBufferBegin(convert, params)
            "/infinity/video/joinTime" -> genericJoin(params)
            "/infinity/video/stop" -> genericStop(params)
            "/infinity/video/bufferUnderrun" -> genericBufferEnd(params)
            "/infinity/video/error" -> genericError(params)
            "/infinity/video/pause" -> genericPause(params)
            "/infinity/video/start" -> genericStart(params)
            "/infinity/video/resume" -> genericResume(params)
        }
    }

    internal open fun genericStart(params: MutableMap<String, String>) {
        // A repeated start before stop is ignored. The join and total timers both begin here.
        if (!flags.isStarted) {
            flags.isStarted = true
            chronos.join.start()
            chronos.total.start()
            start(params)
        }
    }

    internal open fun genericJoin(params: MutableMap<String, String>) {
        if (flags.isStarted && !flags.isJoined) {
            // The monitor runs only after join, so it never checks the playhead before playback
            // has joined.
            monitor?.start()
            params["joinDuration"] = chronos.join.stop().toString()
            flags.isJoined = true
            join(params)
        }
    }

    internal open fun genericPause(params: MutableMap<String, String> = mutableMapOf()) {
        if (flags.isJoined) {
            // An open buffer is closed first, so bufferEnd fires before pause and the two never
            // overlap.
            if (flags.isBuffering) {
                genericBufferEnd(params)
            }
            if (!flags.isPaused) {
                flags.isPaused = true
                chronos.pause.start()
                pause(params)
            }
        }
    }

    internal open fun genericResume(params: MutableMap<String, String>) {
        if (flags.isPaused) {
            flags.isPaused = false
            params["pauseDuration"] = chronos.pause.stop().toString()
            // Same skip as after a buffer ends, so the monitor ignores its first reading after the
            // state change.
            monitor?.skipNextTick()
            resume(params)
        }
    }

    internal open fun genericBufferBegin(
        convert: Boolean = false,
        params: MutableMap<String, String> = mutableMapOf()
    ) {
        if (flags.isJoined && !flags.isBuffering) {
            when {
                // While seeking, a buffer begin is dropped unless convert is true. With convert,
                // the seek timer's progress moves into the buffer timer and the seek ends, so the
                // elapsed seek time counts as buffering.
                flags.isSeeking -> {
                    if (convert) {
                        Log.notice("Converting seek to buffer")
                        chronos.buffer = chronos.seek.clone()
                        chronos.seek.reset()
                        flags.isSeeking = false
                    } else {
                        return
                    }
                }
                else -> {
                    chronos.buffer.start()
                }
            }
            // Both accepted paths reach this point: a fresh buffer timer or one converted from a
            // seek.
            flags.isBuffering = true
            bufferBegin(params)
        }
    }

    internal open fun genericBufferEnd(params: MutableMap<String, String>) {
        if (flags.isJoined && flags.isBuffering) {
            flags.isBuffering = false
            params["bufferDuration"] = chronos.buffer.stop().toString()
            monitor?.skipNextTick()
            bufferEnd(params)
        }
    }

    internal open fun genericStop(params: MutableMap<String, String> = mutableMapOf()) {
        if (flags.isStarted) {
            monitor?.stop()
            // Flags are cleared before the stop hook runs. The pause, buffer and seek timers are
            // stopped before the hook and reset only after it, so the hook can still read them.
            // The join timer is already reset.
            flags.reset()
            chronos.total.stop()
            chronos.join.reset()
            chronos.pause.stop()
            chronos.buffer.stop()
            chronos.seek.stop()
            stop(params)
            chronos.pause.reset()
            chronos.buffer.reset()
            chronos.seek.reset()
        }
    }

    // The same error repeated within errorSkipInterval ms is not reported again
    internal open fun genericError(params: MutableMap<String, String>) {
        val currentTime = System.currentTimeMillis()
        val newError = Triple(
            params["errorCode"] ?: "Failure",
            params["msg"] ?: "Failure",
            currentTime
        )
        // Example with a 5000 ms interval: the same code and message at 1000 and again at 4000
        // gives 6000 < 4000, which is false, so the second error is suppressed. A different code
        // would be reported. error is updated even when suppressed, so repeats every 4 s stay
        // suppressed.
        if (
            error.third + errorSkipInterval < currentTime ||
            error.first != newError.first ||
            error.second != newError.second
        ) {
            error(params)
        }
        error = newError
    }

    /**
     * Ad-prefixed keys return the same values as their content keys. Options override the
     * extension for duration, title, bitrate and resource.
     */
    override operator fun get(key: String): Any? =
        when (key) {
            "adDuration", "mediaDuration" -> options.duration ?: extension?.duration
            "adPlayerVersion", "playerVersion" -> extension?.playerVersion
            "adTitle", "title" -> options.title ?: extension?.title
            "adProperties", "properties" -> options.metadata.toJson()
            "adExtensionVersion", "pluginVersion" -> extension?.version
            "adPlayhead", "playhead" -> extension?.playhead
            "bitrate" -> if (flags.isPaused) null else options.bitrate ?: extension?.bitrate
            "adResource", "mediaResource" -> options.resource ?: extension?.resource
            "playrate" -> this.playrate
            else -> null
        }

    /**
     * No extension, or an extension with no playrate, yields 1.0.
     */
    internal val playrate: Double
        get() = if (flags.isPaused) 0.0 else extension?.playrate ?: 1.0
}
