/*
 * Supplies a base for player-specific video extensions. Every metric and media getter returns
 * null, and isLive returns false, until a subclass overrides it, so a plain instance reports
 * nothing. The fire methods turn seek, cast and custom events into calls to the inherited
 * invokeFireEventListener with a fixed path. Casting reuses the inherited fireStop.
 */
package com.npaw.analytics.sdk.video

import android.os.Bundle
import com.npaw.analytics.sdk.extension.Extension
import com.npaw.analytics.sdk.utils.extensions.stringify

open class VideoExtension<PlayerT>(player: PlayerT?) : Extension<PlayerT>(player) {

    open val p2pTraffic: Long?
        get() = null

    open val cdnTraffic: Long?
        get() = null

    open val uploadTraffic: Long?
        get() = null

    open val totalBytes: Long?
        get() = null

    open val latency: Double?
        get() = null

    open val throughput: Long?
        get() = null

    open val droppedFrames: Int?
        get() = null

    open val playerWidth: Int?
        get() = null

    open val playerHeight: Int?
        get() = null

    open val mediaWidth: Int?
        get() = null

    open val mediaHeight: Int?
        get() = null

    open val fps: Double?
        get() = null

    open val isLive: Boolean
        get() = false

    @JvmOverloads
    open fun fireCasted(params : MutableMap<String, String> = HashMap()) {
        params["casted"] = "true"
        fireStop(params)
    }

    @JvmOverloads
    open fun fireSeekBegin(convertFromBuffer : Boolean = true, params : Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/seekBegin", params, convertFromBuffer)
    }
    @JvmOverloads
    open fun fireSeekEnd(params : Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/seek", params)
    }

    @JvmOverloads
    open fun fireEvent(name : String, dimensions : Map<String, String> =  HashMap(), values : Map<String, Double> =  HashMap()) {
        // Both maps are flattened with stringify so that all three entries fit a string-to-string
        // params map; name is stored exactly as given.
        val params = mutableMapOf(
            Pair("name", name),
            Pair("dimensions", dimensions.stringify()),
            Pair("values", values.stringify()))
        invokeFireEventListener("/infinity/video/event", params)
    }

    open val subtitles: String?
        get() = null

    open val language: String?
        get() = null

    open val drm: String?
        get() = null

    open val audioCodec: String?
        get() = null

    open val videoCodec: String?
        get() = null

    open val metrics: Bundle?
        get() = null

    open val currentSegmentUrl: String?
        get() = null

}
