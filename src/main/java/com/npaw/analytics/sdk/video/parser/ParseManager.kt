/*
 * Works out the resource URL used for CDN detection and keeps the resulting CDN parser. init
 * copies the CDN settings from the options and prefers the segment URL over the resource. When
 * manifest parsing is enabled and the URL is not already a chunk, it runs parsersList one after
 * another through done callbacks, and the last step stores the final resource and transport
 * format. parseCDN builds a CdnParser whose resource getter reads realResource lazily, falling
 * back to initResource, so it sees results stored later. init must run before parseCDN, because
 * the lists parseCDN counts are lateinit.
 */
package com.npaw.analytics.sdk.video.parser

import com.npaw.analytics.sdk.core.BaseParser
import com.npaw.analytics.sdk.utils.Constants
import com.npaw.analytics.sdk.video.VideoOptions
import com.npaw.analytics.sdk.video.parser.cdn.CDN
import com.npaw.analytics.sdk.video.parser.cdn.CdnParser
import com.npaw.analytics.sdk.video.parser.manifest.DashParser
import com.npaw.analytics.sdk.video.parser.manifest.HlsParser
import com.npaw.analytics.sdk.video.parser.manifest.LocationParser

open class ParseManager () {
    /**
     * realResource wins once set; until manifest parsing stores it, the starting URL is used.
     */
    internal val initialCDNResource: String
        get() = realResource ?: initResource
    internal var initResource = ""
    internal val parsersList : List<BaseParser> = listOf<BaseParser>(LocationParser(), DashParser(), HlsParser())
    internal open var realResource : String? = null
    internal var cdnParser : CdnParser? = null
    internal open var transportFormat: String? = null
    internal lateinit var cdnList: List<String>
    internal lateinit var myCDNs: List<CDN>
    /**
     * Holds this default only until init copies the TTL from the options.
     */
    private var cdnTTL: Int = 60


    internal fun init(options: VideoOptions, segmentUrl : String?, resource : String? = null) {
        cdnList = options.parseCdnList.toMutableList()
        // The segment URL beats resource, and with neither the empty string is used.
        initResource = segmentUrl ?: resource ?: ""
        myCDNs = options.parseMyCdns
        cdnTTL = options.parseCdnTTL

        if (options.parseManifest) {
            // A URL that already names a chunk needs no manifest walk. With manifest parsing off,
            // realResource stays null and initialCDNResource falls back to initResource.
            if(getChunkExtension(initResource) == null) {
                parseManifest(parsersList, initResource)
            } else {
                realResource = initResource
            }
        }

        // Start CDN parser
        parseCDN()
    }
    companion object {
        internal fun getChunkExtension(url : String) : String? {
            // Dropping the query keeps parameters from matching. Every listed extension is checked
            // with contains, and the last match wins. If ".ts" is listed, "seg.ts?x=1" gives
            // ".ts"; a URL matching nothing gives null.
            val cleanURL = url.split("?")[0]
            var extension : String? = null
            for (it in Constants.VideoExtensions.list) {
                if(cleanURL.contains(it)) { extension = it }
            }
            return extension
        }
    }

    internal open fun parseManifest(parserArray : List<BaseParser>, lastSrc : String?, lastManifest : String? = null, format : String? = null) {
        var parserArray = parserArray
        if (parserArray.isNotEmpty()) {
            val parser : BaseParser = parserArray[0]
            // Takes the head parser; the remaining list is captured by the done callback below.
            parserArray = parserArray.slice((1 until parserArray.size))
            if(parser.shouldExecute(lastManifest)) {
                // Continues the chain with this parser's outputs once it finishes; a null
                // transportFormat from it keeps the format found by earlier parsers.
                parser.onDoneListener = {
                    parseManifest(parserArray, parser.realResource, parser.lastManifest, parser.transportFormat ?: format)
                }
                parser.parse(lastSrc, lastManifest)
            } else {
                // A parser that declines passes source, manifest and format on unchanged.
                parseManifest(parserArray, lastSrc, lastManifest, format)
            }
        } else {
            // End of the chain: the format and source left by the last parser to run are stored,
            // and parseCDN builds a new CdnParser.
            transportFormat = format
            realResource = lastSrc
            parseCDN()
        }
    }

    internal fun reset() {
        realResource = null
        transportFormat = null
        initResource = ""
        // cdnList, myCDNs and the TTL keep their init values, and the existing cdnParser object is
        // kept after its own reset.
        cdnParser?.reset()
    }

    internal open fun parseCDN() {
        // Throws if init has not run yet, since both lists are lateinit.
        val cdnCount = cdnList.count() + myCDNs.count()
        if (cdnCount > 0) {
            // With no CDNs configured nothing is built and any earlier parser stays; the lambda
            // reads initialCDNResource each time it is called.
            cdnParser = CdnParser(cdnList, myCDNs.toMutableList(), cdnTTL, { initialCDNResource })
        }
    }

    internal open fun get(key : String) : String? {
        // Null when there is no parser, its response is null, or the key has no value.
        return cdnParser?.response?.get(key)
    }
}
