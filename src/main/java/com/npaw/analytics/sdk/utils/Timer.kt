package com.npaw.analytics.sdk.utils

import com.npaw.utils.Log

/**
 * Utility class which calls the callback periodically, every number of milliseconds specified.
 *
 * @constructor Creates a Timer with the callback and interval specified
 */
internal open class Timer(internal val callback: (Long) -> Unit, var interval: Long = 5000) {

    private var chrono: Chrono = Chrono()

    /**
     * This is bound to the looper of the thread that creates the Timer, or to the main looper if
     * that thread has none.
     */
    private var handler = Util.handler // Thread where callback will be executed

    internal var isRunning = false

    /**
     * Starts the Timer, which will execute the callback every <interval> milliseconds
     */
    open fun start() {
        if (!isRunning) {
            isRunning = true
            setNextTick()
            Log.notice("Timer started: every $interval ms")
        }
    }

    private val tickRunnable = Runnable {
        // This is the real time since the tick was posted, including any handler delay, not the
        // nominal interval.
        val delta = chrono.getDeltaTime()
        callback(delta)
        // Rescheduling after the callback means that a stop() inside the callback ends the cycle.
        setNextTick()
    }

    /**
     * Stops the Timer from executing any further callbacks
     */
    open fun stop() {
        if (isRunning) {
            isRunning = false
            handler.removeCallbacks(tickRunnable)
        }
    }

    internal fun setNextTick() {
        if (isRunning) {
            // Restarting the chrono as the tick is posted makes the next delta cover exactly this
            // wait.
            chrono.start()
            handler.postDelayed(tickRunnable, interval)
        }
    }
}
