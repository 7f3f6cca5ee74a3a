/*
 * Hands the inherited RequestBuilder three fixed lists of parameter names and passes the getter
 * callback through unchanged. The first list holds only the playhead, the second traffic and
 * playback-quality metrics, and the third content and player descriptors. The Keys object holds
 * string constants so code can name a parameter without a literal. The value of each constant
 * matches an entry in one of the three lists.
 */
package com.npaw.analytics.sdk.video

import com.npaw.analytics.sdk.core.RequestBuilder

/**
 * getterCallback takes a parameter name and returns a value or null; this class only forwards it
 * to RequestBuilder.
 */
open class VideoRequestBuilder(getterCallback : (String) -> Any?) : RequestBuilder(getterCallback) {

    /**
     * Each getter builds a new read-only list on every access, so callers cannot change the set of
     * names through a returned list.
     */
    override val staticParams : List<String>
        get() = listOf("playhead")

    /**
     * Entries are plain strings, so respelling one here stops it matching the Keys constant or any
     * other code that uses the old spelling.
     */
    override val pingParams : List<String>
        get() = listOf("bitrate", "cdnDownloadedTraffic",
            "droppedFrames", "latency","metrics", "p2pDownloadedTraffic",
            "througput", "totalBytes", "uploadTraffic")

    override val updatedParams : List<String>
        get() = listOf("audioCodec", "cdn", "channel",
            "codecProfile", "codecSettings", "containerFormat", "contentId",
            "contentLanguage", "contentType", "contractedResolution", "cost", "customDimensions",
            "drm", "fps", "genre", "gracenoteID", "imdbID", "live", "mediaDuration",
            "mediaHeight", "mediaResource", "mediaWidth", "package", "nodeHost", "nodeType",
            "parsedResource", "playbackType", "player", "playerHeight", "playerWidth",
            "playerVersion", "playrate", "pluginVersion", "price", "program", "properties",
            "saga", "season", "streamingProtocol", "subtitles", "title", "titleEpisode",
            "transactionCode", "transportFormat", "tvshow", "videoCodec")

    /**
     * Values here mirror list entries, for example PLAYHEAD equals the single staticParams entry,
     * so both sides must change together.
     */
    object Keys {
        const val CONTENT_LANGUAGE: String    = "contentLanguage"
        const val P2P_DOWNLOADED_TRAFFIC: String  = "p2pDownloadedTraffic"
        const val CDN_DOWNLOADED_TRAFFIC: String  = "cdnDownloadedTraffic"
        const val UPLOADED_TRAFFIC: String    = "uploadTraffic"
        const val DROPPED_FRAMES: String  = "droppedFrames"
        const val LATENCY : String    = "latency"
        const val NODE_HOST: String   = "nodeHost"
        const val NODE_TYPE: String   = "nodeType"
        const val PARSED_RESOURCE: String = "parsedResource"
        const val MEDIA_RESOURCE: String  = "mediaResource"
        const val PLAYER_VERSION: String  = "playerVersion"
        const val PLUGIN_VERSION: String  = "pluginVersion"
        const val GRACENOTE_ID: String    = "gracenoteID"
        const val IMDB_ID: String = "imdbID"
        const val TV_SHOW: String = "tvshow"
        const val TITLE_EPISODE: String   = "titleEpisode"
        const val PLAYRATE: String    = "playrate"
        const val PLAYER: String  = "player"
        const val MEDIA_DURATION: String  = "mediaDuration"
        const val LIVE : String   = "live"
        const val CONTENT_TYPE: String    = "contentType"
        const val CONTENT_ID: String  = "contentId"
        const val PLAYHEAD : String   = "playhead"
        const val PROPERTIES: String  = "properties"
    }

}
