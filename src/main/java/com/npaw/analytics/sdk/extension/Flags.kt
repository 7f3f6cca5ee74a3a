package com.npaw.analytics.sdk.extension

/**
 * The state of a view, as its tracker has reported it.
 */
open class Flags {
    var isStarted = false
    var isJoined = false
    var isPaused = false
    var isBuffering = false
    var isSeeking = false

    fun reset() {
        isStarted = false
        isJoined = false
        isPaused = false
        isBuffering = false
        isSeeking = false
    }
}
