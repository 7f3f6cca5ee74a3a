package com.npaw.analytics.sdk.core

/**
 * Base of the trackers: [get] answers the value of a request param by its key.
 */
abstract class BaseTracking {
    abstract operator fun get(key: String): Any?

    /**
     * Handed to the request builders, which look each key up through it.
     */
    internal val getterCallback: (String) -> Any? = { key -> get(key) }
}
