/*
 * Base for ad adapters: every ad property getter returns null here, so subclasses override only
 * the ones their player can report. The fire methods add their own fields to the params map and
 * send it with a fixed event path through invokeFireEventListener.
 */
package com.npaw.analytics.sdk.ad

import com.npaw.analytics.sdk.extension.Extension

open class AdExtension<T>(player: T?) : Extension<T>(player) {

    /**
     * Preset texts meant for fireManifest's errorType argument.
     */
    object ManifestError{
        const val NO_RESPONSE = "No response"
        const val EMPTY_RESPONSE = "Empty response"
        const val WRONG_RESPONSE = "Wrong response"
    }

    open val creativeId: String?
        get() = null

    open val breaksTime: List<Double>?
        get() = null

    open val campaign: String?
        get() = null

    open val givenAds: Int?
        get() = null

    open val givenBreaks: Int?
        get() = null

    open val isAudioEnabled: Boolean?
        get() = null

    open val isFullscreen: Boolean?
        get() = null

    open val isSkippable: Boolean?
        get() = null

    open val provider: String?
        get() = null

    open val volume: Int?
        get() = null

    /**
     * A caller-supplied map is changed in place by the added keys; the default builds a new map
     * per call.
     */
    @JvmOverloads
    open fun fireClick(adUrl: String? = null, params: MutableMap<String, String> = mutableMapOf()) {
        adUrl?.let { params["url"] = it }
        invokeFireEventListener("/infinity/video/adClick", params)
    }

    @JvmOverloads
    open fun fireQuartile(quartileNumber: Int, params: MutableMap<String, String> = mutableMapOf()) {
        // No range check: 5 is sent as quartile "5".
        params["quartile"] = quartileNumber.toString()
        invokeFireEventListener("/infinity/video/adQuartile", params)
    }

    @JvmOverloads
    open fun fireManifest(errorType: String? = null, errorMessage: String? = null, params: MutableMap<String, String> = mutableMapOf()) {
        errorType?.let{ params["errorType"] = it }
        errorMessage?.let { params["errorMessage"] = errorMessage }
        invokeFireEventListener("/infinity/video/adManifest", params)
    }

    @JvmOverloads
    open fun fireSkip(params: MutableMap<String, String> = mutableMapOf()) {
        // A skip is reported as a stop carrying skipped = "true", not as its own event path.
        params["skipped"] = "true"
        fireStop(params)
    }

    @JvmOverloads
    open fun fireBreakStart(params: MutableMap<String, String> = mutableMapOf()) {
        invokeFireEventListener("/infinity/video/adBreakStart", params)
    }

    @JvmOverloads
    open fun fireBreakStop(params: MutableMap<String, String> = mutableMapOf()) {
        invokeFireEventListener("/infinity/video/adBreakStop", params)
    }
}
