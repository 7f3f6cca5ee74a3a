/*
 * Holds a video session's metadata and analytics settings as typed properties that are filled from
 * an Android Bundle. The Bundle is supplied directly or built from a JSONObject, and it is stored
 * in the bundle field inherited from GenericOptions. fillOptionsWithBundle first runs the parent's
 * fill, then looks up each string in Keys and copies any value it finds onto the matching
 * property. A property whose key is absent keeps its declared default, so the bundle works as a
 * sparse override. The nested constant objects supply the key names and suggested values for
 * several string properties.
 */
package com.npaw.analytics.sdk.video

import android.os.Bundle

import com.npaw.analytics.sdk.core.GenericOptions
import com.npaw.analytics.sdk.utils.extensions.getBooleanIfContained
import com.npaw.analytics.sdk.utils.extensions.getDoubleIfContained
import com.npaw.analytics.sdk.utils.extensions.getIntIfContained
import com.npaw.analytics.sdk.utils.extensions.getLongIfContained
import com.npaw.analytics.sdk.utils.extensions.toBundle
import com.npaw.analytics.sdk.video.parser.cdn.CDN

import org.json.JSONObject

class VideoOptions : GenericOptions {

    // Constructor
    constructor() {}

    /**
     * Values in b are found only under the exact strings in Keys; for example, the cdnNode
     * property is read from the key "cdnNode".
     */
    constructor(b: Bundle) {
        bundle = b
    }

    /**
     * The JSON is turned into a Bundle so that the same key lookups apply. Field names must match
     * the Keys strings, so {"isLive": true} reaches isLive.
     */
    constructor(json: JSONObject) {
        bundle = json.toBundle()
    }

    /**
     * These strings are literal Bundle keys. Dotted names such as "errors.fatal" are looked up as
     * one flat key, not as a path into a nested bundle.
     */
    object Keys {
        const val AUDIO_CODEC = "audioCodec"
        const val CDN = "cdn"
        const val CDN_NODE = "cdnNode"
        const val CDN_TYPE = "cdnType"
        const val CHANNEL = "channel"
        const val CODEC_PROFILE = "codecProfile"
        const val CODEC_SETTINGS = "codecSettings"
        const val CONTAINER_FORMAT = "containerFormat"
        const val CONTRACTED_RESOLUTION = "contractedResolution"
        const val COST = "cost"
        const val CUSTOM_DIMENSIONS = "customDimensions"
        const val DRM = "drm"
        const val EPISODE_TITLE = "episodeTitle"
        const val ERRORS_FATAL = "errors.fatal"
        const val ERRORS_IGNORE = "errors.ignore"
        const val ERRORS_NON_FATAL = "errors.nonFatal"
        const val FPS = "fps"
        const val GENRE = "genre"
        const val GRACENOTE_ID = "gracenoteId"
        const val ID = "id"
        const val IMDB_ID = "imdbId"
        const val IS_LIVE = "isLive"
        const val IS_LIVE_NO_SEEK = "isLive.noSeek"
        const val LANGUAGE = "language"
        const val MEDIA_HEIGHT = "mediaHeight"
        const val MEDIA_PACKAGE = "package"
        const val MEDIA_WIDTH = "mediaWidth"
        const val METRICS = "metrics"
        const val PARSE_CDN_LIST = "parse.cdnList"
        const val PARSE_CDN_TTL = "parse.cdnTTL"
        const val PARSE_MANIFEST = "parse.manifest"
        const val PARSE_MY_CDNS = "parse.myCdns"
        const val PLAYBACK_TYPE = "playbackType"
        const val PLAYER_HEIGHT = "playerHeight"
        const val PLAYER_WIDTH = "playerWidth"
        const val PRICE = "price"
        const val PROGRAM = "program"
        const val SAGA = "saga"
        const val SEASON = "season"
        const val SEND_TOTAL_BYTES = "sendTotalBytes"
        const val SUBTITLES = "subtitles"
        const val TV_SHOW = "tvShow"
        const val TYPE = "type"
        const val STREAMING_PROTOCOL = "streamingProtocol"
        const val THROUGHPUT = "througput"
        const val TOTAL_BYTES = "totalBytes"
        const val TRANSPORT_FORMAT = "transportFormat"
        const val TRANSACTION_CODE = "transactionCode"
        const val VIDEO_CODEC = "videoCodec"
    }

    /**
     * These are suggested values for playbackType. Nothing in this class checks a stored value
     * against them.
     */
    object PlaybackType {
        const val LIVE = "Live"
        const val VOD = "VoD"
    }

    object CDNNames {
        const val AMAZON = "Amazon"
        const val AKAMAI = "Akamai"
        const val CLOUDFRONT = "Cloudfront"
        const val EDGECAST = "Edgecast"
        const val FASTLY = "Fastly"
        const val HIGHWINDS = "Highwinds"
        const val LEVEL3 = "Level3"
        const val TELEFONICA = "Telefonica"
        const val BALANCER = "Balancer"
    }

    object StreamingProtocol {
        const val HDS = "HDS"
        const val HLS = "HLS"
        const val MSS = "MSS"
        const val DASH = "DASH"
        const val RTMP = "RTMP"
        const val RTP = "RTP"
        const val RTSP = "RTSP"
    }

    object TransportFormat {
        const val TS = "TS"
        const val MP4 = "MP4"
        const val CMF = "CMF"
        /**
         * The list order is MP4, TS, CMF, which differs from the declaration order, so code that
         * iterates list sees MP4 first.
         */
        val list = listOf(MP4, TS, CMF)
    }

    // Default Properties
    var audioCodec: String? = null
    var cdn: String? = null
    var cdnNode: String? = null
    /**
     * This is an Int, unlike most metadata here, so the lookup for it only accepts an Int-typed
     * value.
     */
    var cdnType: Int? = null
    var channel: String? = null
    var codecProfile: String? = null
    /**
     * The Bundle and list properties start empty instead of null. A found value replaces the whole
     * object and is not merged into it.
     */
    var codecSettings: Bundle = Bundle()
    var containerFormat: String? = null
    var contractedResolution: String? = null
    var cost: String? = null
    var customDimensions: Bundle = Bundle()
    var drm: String? = null
    var episodeTitle: String? = null
    var errorsFatal: MutableList<String> = mutableListOf()
    var errorsIgnore: MutableList<String> = mutableListOf()
    var errorsNonFatal: MutableList<String> = mutableListOf()
    var fps: Double? = null
    var genre: String? = null
    var gracenoteId: String? = null
    var id: String? = null
    var imdbId: String? = null
    /**
     * null means the live state was never given. isLiveNoSeek instead defaults to false.
     */
    var isLive: Boolean? = null
    var isLiveNoSeek: Boolean = false
    var language: String? = null
    var mediaHeight: Int? = null
    var mediaPackage: String? = null
    var mediaWidth: Int? = null
    var metrics: Bundle = Bundle()
    var parseCdnList: MutableList<String> = mutableListOf()
    /**
     * This is used when the bundle has no "parse.cdnTTL" entry. A bundle holding 30 under that key
     * changes it to 30.
     */
    var parseCdnTTL: Int = 60
    var parseManifest: Boolean = false
    /**
     * This is a read-only List. The fill assigns the ArrayList of CDN parcelables taken from the
     * bundle.
     */
    var parseMyCdns: List<CDN> = listOf()
    var playbackType: String? = null
    var playerHeight: Int? = null
    var playerWidth: Int? = null
    var price: String? = null
    var program: String? = null
    var saga: String? = null
    var season: String? = null
    var sendTotalBytes: Boolean = false
    var subtitles: String? = null
    var tvShow: String? = null
    var type: String? = null
    var streamingProtocol: String? = null
    var throughput: Long? = null
    var totalBytes: Long? = null
    var transportFormat: String? = null
    var transactionCode: String? = null
    var videoCodec: String? = null

    /**
     * Each assignment runs only when its lookup returns non-null, so keys that are absent leave
     * the current values alone. If this runs twice with different bundles, a key missing from the
     * second bundle keeps the value set by the first.
     */
    override fun fillOptionsWithBundle() {

        // The parent fills its own fields from the same bundle before the video-specific fields
        // are read.
        super.fillOptionsWithBundle()

        // Bundle.getString returns null both for a missing key and for a value stored under
        // another type. In either case audioCodec is left unchanged.
        this.bundle.getString(Keys.AUDIO_CODEC)?.let { this.audioCodec = it }
        this.bundle.getString(Keys.CDN)?.let { this.cdn = it }
        this.bundle.getString(Keys.CDN_NODE)?.let { this.cdnNode = it }
        // A plain getInt would return 0 for a missing key, which looks the same as a real 0. A
        // nullable result lets a missing key leave cdnType untouched.
        this.bundle.getIntIfContained(Keys.CDN_TYPE)?.let { this.cdnType = it }
        this.bundle.getString(Keys.CHANNEL)?.let { this.channel = it }
        this.bundle.getString(Keys.CODEC_PROFILE)?.let { this.codecProfile = it }
        // The nested Bundle becomes codecSettings itself, replacing the empty default.
        this.bundle.getBundle(Keys.CODEC_SETTINGS)?.let { this.codecSettings = it }
        this.bundle.getString(Keys.CONTAINER_FORMAT)?.let { this.containerFormat = it }
        this.bundle.getString(Keys.CONTRACTED_RESOLUTION)?.let { this.contractedResolution = it }
        this.bundle.getString(Keys.COST)?.let { this.cost = it }
        this.bundle.getBundle(Keys.CUSTOM_DIMENSIONS)?.let { this.customDimensions = it }
        this.bundle.getString(Keys.DRM)?.let { this.drm = it }
        this.bundle.getString(Keys.EPISODE_TITLE)?.let { this.episodeTitle = it }
        // The string list stored under "errors.fatal" replaces the current list instead of being
        // appended to it.
        this.bundle.getStringArrayList(Keys.ERRORS_FATAL)?.let { this.errorsFatal = it }
        this.bundle.getStringArrayList(Keys.ERRORS_IGNORE)?.let { this.errorsIgnore = it }
        this.bundle.getStringArrayList(Keys.ERRORS_NON_FATAL)?.let { this.errorsNonFatal = it }
        this.bundle.getDoubleIfContained(Keys.FPS)?.let { this.fps = it }
        this.bundle.getString(Keys.GENRE)?.let { this.genre = it }
        this.bundle.getString(Keys.GRACENOTE_ID)?.let { this.gracenoteId = it }
        this.bundle.getString(Keys.ID)?.let { this.id = it }
        this.bundle.getString(Keys.IMDB_ID)?.let { this.imdbId = it }
        this.bundle.getBooleanIfContained(Keys.IS_LIVE)?.let { this.isLive = it }
        // isLiveNoSeek cannot be null, so an absent key keeps its false default.
        this.bundle.getBooleanIfContained(Keys.IS_LIVE_NO_SEEK)?.let { this.isLiveNoSeek = it }
        this.bundle.getString(Keys.LANGUAGE)?.let { this.language = it }
        this.bundle.getIntIfContained(Keys.MEDIA_HEIGHT)?.let { this.mediaHeight = it }
        this.bundle.getString(Keys.MEDIA_PACKAGE)?.let { this.mediaPackage = it }
        this.bundle.getIntIfContained(Keys.MEDIA_WIDTH)?.let { this.mediaWidth = it }
        this.bundle.getBundle(Keys.METRICS)?.let { this.metrics = it }
        this.bundle.getStringArrayList(Keys.PARSE_CDN_LIST)?.let { this.parseCdnList = it }
        // For example, a bundle holding 30 here sets parseCdnTTL to 30, and without the key it
        // stays at 60.
        this.bundle.getIntIfContained(Keys.PARSE_CDN_TTL)?.let { this.parseCdnTTL = it }
        this.bundle.getBooleanIfContained(Keys.PARSE_MANIFEST)?.let { this.parseManifest = it }
        // Only elements stored as CDN parcelables under "parse.myCdns" are read here. The result
        // replaces the empty default list.
        this.bundle.getParcelableArrayList<CDN>(Keys.PARSE_MY_CDNS)?.let { this.parseMyCdns = it }
        this.bundle.getString(Keys.PLAYBACK_TYPE)?.let { this.playbackType = it }
        this.bundle.getIntIfContained(Keys.PLAYER_HEIGHT)?.let { this.playerHeight = it }
        this.bundle.getIntIfContained(Keys.PLAYER_WIDTH)?.let { this.playerWidth = it }
        this.bundle.getString(Keys.PRICE)?.let { this.price = it }
        this.bundle.getString(Keys.PROGRAM)?.let { this.program = it }
        this.bundle.getString(Keys.SAGA)?.let { this.saga = it }
        this.bundle.getString(Keys.SEASON)?.let { this.season = it }
        // sendTotalBytes stays false unless the bundle holds a Boolean under "sendTotalBytes".
        this.bundle.getBooleanIfContained(Keys.SEND_TOTAL_BYTES)?.let { this.sendTotalBytes = it }
        this.bundle.getString(Keys.SUBTITLES)?.let { this.subtitles = it }
        this.bundle.getString(Keys.TV_SHOW)?.let { this.tvShow = it }
        this.bundle.getString(Keys.TYPE)?.let { this.type = it }
        this.bundle.getString(Keys.STREAMING_PROTOCOL)?.let { this.streamingProtocol = it }
        // The byte and throughput values go through the Long helper, so they must be stored as
        // Long values to be picked up.
        this.bundle.getLongIfContained(Keys.THROUGHPUT)?.let { this.throughput = it }
        this.bundle.getLongIfContained(Keys.TOTAL_BYTES)?.let { this.totalBytes = it }
        this.bundle.getString(Keys.TRANSPORT_FORMAT)?.let { this.transportFormat = it }
        this.bundle.getString(Keys.TRANSACTION_CODE)?.let { this.transactionCode = it }
        this.bundle.getString(Keys.VIDEO_CODEC)?.let { this.videoCodec = it }
    }
}
