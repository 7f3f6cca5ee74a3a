package com.npaw.analytics.sdk.core

import android.os.Bundle

/**
 * Base of every options class. Assigning [bundle] reads it into the subclass's fields through
 * [fillOptionsWithBundle].
 */
abstract class Options {
    var bundle: Bundle = Bundle()
        set(value) {
            field = value
            fillOptionsWithBundle()
        }

    abstract fun fillOptionsWithBundle()
}
