package com.npaw.analytics.sdk.utils

/**
 * Measures elapsed time. Call "start" to begin the measurement,
 * "stop" to finish it and extract the time measured by calling the
 * getDeltaTime() function.
 */

internal open class Chrono {
    /**
     * Every timestamp here comes from Util.now, which is monotonic, so only differences between
     * them mean anything.
     */
    internal var startTime: Long? = null
    internal var stopTime: Long? = null
    internal var pauseTime: Long? = null
    /**
     * Holds minus the total paused time. For example, a pause at 3000 resumed at 5000 leaves
     * offset at -2000.
     */
    internal var offset: Long = 0

    fun reset() {
        startTime = null
        stopTime = null
        pauseTime = null
        offset = 0
    }

    /**
     * Generates the start time and resets the other ones
     */
    fun start() {
        startTime = Util.now
        stopTime = null
        offset = 0
    }

    /**
     * Generates the pause time
     */
    fun pause() {
        pauseTime = Util.now
    }

    /**
     * Subtracts the time elapsed since the pause time from the offset and clears the pause time
     */
    fun resume() {
        // Without a pause first there is nothing to subtract.
        pauseTime?.let { offset -= Util.now - it }
        pauseTime = null
    }

    open fun stop(): Long {
        // If the chrono is still paused, close the pause first so the paused span is left out of
        // the result.
        pauseTime?.also { resume() }
        stopTime = Util.now
        return getDeltaTime()
    }

    /**
     * Returns the time difference from start time to stop time and considers pause duration
     * If the chrono is started but never stopped the current time is taken in place of stop time
     * automatically stopping the chrono for this calculation unless specified otherwise.
     * If the chrono is not started, it returns -1
     * @param stopChrono The boolean responsible for the auto stop of the chrono
     */

    fun getDeltaTime(stopChrono: Boolean = true): Long {
        val now = Util.now
        // Worked example: start 1000, pause 3000, resume 5000, stop 9000 gives -2000 + 8000 =
        // 6000. If it is queried while paused without stopping, the pause so far is also taken
        // off. stop() calls back here with stopTime set, so it does not loop.
        return startTime?.let { startT ->
            if (stopChrono && stopTime == null) { stop() }
            (stopTime ?: now).let { tempStop ->
                (pauseTime?.let { now - it } ?: 0L).let { tempOffset ->
                    offset - tempOffset + (tempStop - startT)
                }
            }
        } ?: -1L
    }

    fun clone(): Chrono {
        val c = Chrono()
        c.startTime = this.startTime
        c.stopTime = this.stopTime
        c.pauseTime = this.pauseTime
        c.offset = this.offset
        return c
    }
}
