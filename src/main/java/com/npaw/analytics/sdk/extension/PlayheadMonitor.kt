package com.npaw.analytics.sdk.extension

import com.npaw.analytics.sdk.utils.Timer

/**
 * Finds buffers and seeks from the playhead (in seconds), read every [interval] ms. Each tick
 * compares how far the playhead moved with how far the elapsed time and the playrate say it should
 * have moved:
 * - less than [BUFFER_RATIO] of that while playing (not paused, not seeking) begins a buffer, which
 *   ends at the first tick that moves at least that much again;
 * - a jump back of more than [SEEK_MARGIN] ms, or ahead of more than twice the expected advance plus
 *   [SEEK_MARGIN] ms, is a seek, sent as its begin and its end.
 * A skipped tick only takes the new playhead.
 */
internal class PlayheadMonitor(
    private val onMonitorEvent: (event: String) -> Unit,
    private val onPlayheadAndPlayrate: () -> Pair<Double?, Double>,
    private val flags: Flags,
    private val shouldMonitorBuffer: Boolean,
    private val shouldMonitorSeek: Boolean,
    interval: Long
) {
    companion object {
        const val BUFFER_RATIO = 0.5
        const val SEEK_MARGIN = 1000.0
    }

    private val timer = Timer({ elapsed -> tick(elapsed) }, interval)
    private var lastPlayhead: Double? = null
    private var skipTick = false

    fun start() {
        lastPlayhead = onPlayheadAndPlayrate().first
        skipTick = false
        timer.start()
    }

    fun stop() {
        timer.stop()
    }

    fun skipNextTick() {
        skipTick = true
    }

    private fun tick(elapsed: Long) {
        val (playhead, playrate) = onPlayheadAndPlayrate()
        val last = lastPlayhead
        lastPlayhead = playhead
        if (skipTick || playhead == null || last == null) {
            skipTick = false
            return
        }
        val moved = (playhead - last) * 1000
        val expected = elapsed * playrate
        if (shouldMonitorSeek && !flags.isSeeking && (moved < -SEEK_MARGIN || moved > 2 * expected + SEEK_MARGIN)) {
            onMonitorEvent("/infinity/video/seekBegin")
            onMonitorEvent("/infinity/video/seek")
        } else if (shouldMonitorBuffer && !flags.isPaused && !flags.isSeeking) {
            val stalled = moved < BUFFER_RATIO * expected
            if (stalled && !flags.isBuffering) {
                onMonitorEvent("/infinity/video/bufferBegin")
            } else if (!stalled && flags.isBuffering) {
                onMonitorEvent("/infinity/video/bufferUnderrun")
            }
        }
    }
}
