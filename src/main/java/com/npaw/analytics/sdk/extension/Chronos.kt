package com.npaw.analytics.sdk.extension

import com.npaw.analytics.sdk.utils.Chrono

/**
 * The timers of a view. adViewedPeriods holds the ad's closed viewed periods, in ms.
 */
internal class Chronos {
    var join = Chrono()
    var total = Chrono()
    var pause = Chrono()
    var buffer = Chrono()
    var seek = Chrono()
    var adViewability = Chrono()
    val adViewedPeriods: MutableList<Long> = mutableListOf()
}
