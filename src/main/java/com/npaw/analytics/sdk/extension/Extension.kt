package com.npaw.analytics.sdk.extension

import com.npaw.analytics.sdk.utils.Util

/**
 * The player adapter that an app subclasses: it answers the player's figures, each null unless
 * overridden, and reports the player's events through the fire calls.
 */
open class Extension<PlayerT>(var player: PlayerT?) {

    open val playhead: Double?
        get() = null

    open val playrate: Double?
        get() = null

    open val duration: Double?
        get() = null

    open val bitrate: Long?
        get() = null

    open val title: String?
        get() = null

    open val resource: String?
        get() = null

    open val playerVersion: String?
        get() = null

    open val version: String?
        get() = null

    /**
     * Set by the tracker the extension is attached to, and cleared when it is detached.
     */
    internal var onEvent: ((String, MutableMap<String, String>, Boolean) -> Unit)? = null
    internal var onMonitorEnabled: ((Boolean, Boolean, Long) -> Unit)? = null

    fun invokeFireEventListener(event: String, params: Map<String, String>, convert: Boolean = false) {
        onEvent?.invoke(event, params.toMutableMap(), convert)
    }

    @JvmOverloads
    open fun fireStart(params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/start", params)
    }

    @JvmOverloads
    open fun fireJoin(params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/joinTime", params)
    }

    @JvmOverloads
    open fun firePause(params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/pause", params)
    }

    @JvmOverloads
    open fun fireResume(params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/resume", params)
    }

    /**
     * With convertFromSeek, a buffer that begins during a seek takes the seek over.
     */
    @JvmOverloads
    open fun fireBufferBegin(convertFromSeek: Boolean = false, params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/bufferBegin", params, convertFromSeek)
    }

    @JvmOverloads
    open fun fireBufferEnd(params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/bufferUnderrun", params)
    }

    @JvmOverloads
    open fun fireStop(params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/stop", params)
    }

    @JvmOverloads
    open fun fireError(code: String, msg: String, metadata: Map<String, String> = HashMap(), params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/error", Util.buildErrorParams(code, msg, metadata) + params)
    }

    /**
     * A fatal error ends the view, unless the video options list its code as non-fatal.
     */
    @JvmOverloads
    open fun fireFatalError(code: String, msg: String, metadata: Map<String, String> = HashMap(), params: Map<String, String> = HashMap()) {
        invokeFireEventListener("fatalError", Util.buildErrorParams(code, msg, metadata) + params)
    }

    /**
     * Lets the tracker find buffers and seeks from [playhead], checked every interval ms once the
     * view has joined.
     */
    @JvmOverloads
    open fun monitorPlayhead(monitorBuffer: Boolean = true, monitorSeek: Boolean = true, interval: Long = 800) {
        onMonitorEnabled?.invoke(monitorBuffer, monitorSeek, interval)
    }
}
