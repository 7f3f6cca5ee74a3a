/*
 * Holds the fixed string values shared across the analytics code: parameter keys, service paths,
 * event and tracking names, ad positions and video file extensions. The Service paths are built
 * from two prefixes with compile-time string templates, so each one resolves to a full literal
 * path such as "/infinity/video/ping". Util.buildErrorParams uses three of the Params keys to
 * build its error map.
 */
package com.npaw.analytics.sdk.utils

internal object Constants {
    const val DEFAULT_ERROR = "Failure"
    const val TRUE = "true"

    object Params {
        const val URL = "url"
        const val TIMEMARK = "timemark"
        const val DIMENSIONS = "dimensions"
        const val CASTED = "casted"
        const val PING_TIME = "pingTime"
        const val JOIN_DURATION = "joinDuration"
        const val BUFFER_DURATION = "bufferDuration"
        const val BACKGROUND = "background"
        const val PAUSE_DURATION = "pauseDuration"
        const val SEEK_DURATION = "seekDuration"
        const val NAME = "name"
        const val MANIFEST_ERROR_MESSAGE = "errorMessage"
        const val DIFF_TIME = "diffTime"
        const val PARENT_ID = "parentId"
        const val ERROR_TYPE = "errorType"
        const val ERROR_CODE = "errorCode"
        /**
         * The constant name and its key differ: ERROR_MESSAGE sends "msg", while
         * MANIFEST_ERROR_MESSAGE above sends "errorMessage", so match by value when tracing a key.
         */
        const val ERROR_MESSAGE = "msg"
        const val ERROR_METADATA = "errorMetadata"
        const val FOREGROUND = "foreground"
        const val CODE = "code"
        const val PLUGIN_VERSION = "pluginVersion"
        const val VALUES = "values"
        const val OUTPUTFORMAT = "outputformat"
        const val SYSTEM = "system"
        const val SESSION_ID = "sessionId"
        const val SESSION_ROOT = "sessionRoot"
    }

    object Service {
        const val DATA = "/data"
        /**
         * VIDEO_ENDPOINT ends in a slash, so every suffix below is appended without one, and
         * editing it changes every video and ad path at once.
         */
        const val VIDEO_ENDPOINT = "/infinity/video/"
        const val START = "${VIDEO_ENDPOINT}start"
        const val JOIN = "${VIDEO_ENDPOINT}joinTime"
        const val PAUSE = "${VIDEO_ENDPOINT}pause"
        const val RESUME = "${VIDEO_ENDPOINT}resume"
        const val STOP = "${VIDEO_ENDPOINT}stop"
        const val PING = "${VIDEO_ENDPOINT}ping"
        const val ERROR = "${VIDEO_ENDPOINT}error"
        const val BUFFER_BEGIN = "${VIDEO_ENDPOINT}bufferBegin"
        /**
         * Named BUFFER but resolves to "/infinity/video/bufferUnderrun"; AD_BUFFER below works the
         * same way.
         */
        const val BUFFER = "${VIDEO_ENDPOINT}bufferUnderrun"
        const val SEEK_BEGIN = "${VIDEO_ENDPOINT}seekBegin"
        const val SEEK = "${VIDEO_ENDPOINT}seek"
        const val EVENT = "${VIDEO_ENDPOINT}event"

        /**
         * Session paths use their own prefix, e.g. NAV resolves to "/infinity/session/nav".
         */
        const val SESSION_ENDPOINT = "/infinity/session/"
        const val SESSION_START = "${SESSION_ENDPOINT}start"
        const val SESSION_STOP = "${SESSION_ENDPOINT}stop"
        const val SESSION_EVENT = "${SESSION_ENDPOINT}event"
        const val NAV = "${SESSION_ENDPOINT}nav"
        const val BEAT = "${SESSION_ENDPOINT}beat"

        /**
         * Ad paths reuse the video prefix rather than a separate one, e.g. AD_QUARTILE resolves to
         * "/infinity/video/adQuartile".
         */
        const val AD_START = "${VIDEO_ENDPOINT}adStart"
        const val AD_JOIN = "${VIDEO_ENDPOINT}adJoin"
        const val AD_PAUSE = "${VIDEO_ENDPOINT}adPause"
        const val AD_RESUME = "${VIDEO_ENDPOINT}adResume"
        const val AD_STOP = "${VIDEO_ENDPOINT}adStop"
        const val AD_ERROR = "${VIDEO_ENDPOINT}adError"
        const val AD_BUFFER_BEGIN = "${VIDEO_ENDPOINT}adBufferBegin"
        const val AD_BUFFER = "${VIDEO_ENDPOINT}adBufferUnderrun"
        const val AD_CLICK = "${VIDEO_ENDPOINT}adClick"
        const val AD_MANIFEST = "${VIDEO_ENDPOINT}adManifest"
        const val AD_BREAK_START = "${VIDEO_ENDPOINT}adBreakStart"
        const val AD_BREAK_STOP = "${VIDEO_ENDPOINT}adBreakStop"
        const val AD_QUARTILE = "${VIDEO_ENDPOINT}adQuartile"
    }

    object Events {
        const val FATAL_ERROR = "fatalError"
        const val QUARTILE = "quartile"
        const val SKIPPED = "skipped"
    }

    object Tracking {
        const val VIDEO = "videoTracking"
        const val AD = "adTracking"
        const val SESSION = "sessionTracking"
    }

    internal object AdPosition {
        const val PRE = "pre"
        const val MID = "mid"
        const val POST = "post"
        const val UNKNOWN = "unknown"
    }

    internal object VideoExtensions {
        /**
         * A plain val rather than const, because const cannot hold a List; each entry keeps its
         * leading dot.
         */
        val list = listOf(".mp4", ".m4s", ".ts", ".cmfv")
    }
}
