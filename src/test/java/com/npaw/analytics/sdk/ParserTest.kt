/*
 * Checks that the manifest parser follows an HLS redirect and playlists, and a DASH segment
 * template, down to one segment URL, and that the CDN parser reads a node from a diagnostic
 * header. A TestServer serves canned manifests and segments. Segment routes add X-WR-DIAG only
 * when the request asks for it with X-WR-DIAG: host, and they report TCP_MISS on a path's first
 * request and TCP_HIT after that, using the `seen` set. Some tests drive a full client through
 * TestVideoExtension events and read the pause or stop request. Others use ParseManager and
 * CdnParser directly and poll for their asynchronous results.
 */
package com.npaw.analytics.sdk

import com.npaw.analytics.sdk.video.VideoOptions
import com.npaw.analytics.sdk.video.parser.ParseManager
import com.npaw.analytics.sdk.video.parser.cdn.CDN
import com.npaw.analytics.sdk.video.parser.cdn.CdnParser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParserTest {
    private val server = TestServer()
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty set and sees a
     * miss first.
     */
    private val seen = mutableSetOf<String>()

    init {
        // The Location is relative and the body is empty, so the parser must resolve the target
        // against the server itself.
        server.routes["/redirect/master.m3u8"] = { server.respond(it, 302, "", mapOf("Location" to "/hls/master.m3u8")) }
        // The relative variant low/media.m3u8 resolves against /hls/ to /hls/low/media.m3u8.
        server.routes["/hls/master.m3u8"] = { server.respond(it, 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/media.m3u8\n") }
        server.routes["/hls/low/media.m3u8"] = { server.respond(it, 200, "#EXTM3U\n#EXTINF:4.0,\nseg0.ts?token=1\n") }
        server.routes["/dash/manifest.mpd"] = { server.respond(it, 200, "<?xml version=\"1.0\"?>\n<MPD><Period><BaseURL>video/</BaseURL>" +
            "<AdaptationSet><Representation id=\"hd\"><SegmentTemplate initialization=\"init.mp4\" media=\"\$RepresentationID\$-\$Number\$.m4s\" " +
            "startNumber=\"7\"/></Representation></AdaptationSet></Period></MPD>") }
        for (segment in listOf("/hls/low/seg0.ts", "/media/seg.ts")) {
            // Both paths share this handler, but `seen` keeps a separate miss or hit state for
            // each path.
            server.routes[segment] = { exchange ->
                val type = if (seen.add(segment)) "TCP_MISS" else "TCP_HIT"
                val diag = if (exchange.requestHeaders.getFirst("X-WR-DIAG") == "host") mapOf("X-WR-DIAG" to "Host:edge-1 Type:$type") else mapOf()
                server.respond(exchange, 200, "segment", diag)
            }
        }
    }

    @After
    fun close() = server.close()

    /**
     * Runs the main looper in 20 ms steps for up to 10 s. The final `!!` fails the test if the
     * value never appears.
     */
    private fun <T> poll(read: () -> T?): T {
        val end = System.currentTimeMillis() + 10000
        while (read() == null && System.currentTimeMillis() < end) server.settle(20)
        return read()!!
    }

    /**
     * parse.cdnList is put only when names are given, so options() leaves the parser's own CDN
     * list.
     */
    private fun options(vararg cdns: String) =
        VideoOptions(JSONObject().put("parse.manifest", true).apply { if (cdns.isNotEmpty()) put("parse.cdnList", JSONArray(cdns)) })

    @Test
    fun redirectedHlsIsFollowedToItsSegmentAndItsCdnFound() {
        val client = testClient(server)
        server.await("/infinity/session/start")
        val video = TestVideoExtension(res = "${server.url}/redirect/master.m3u8")
        client.video.setExtension(video, options("Level3"))
        video.fireStart()
        video.fireJoin()
        // Waiting for the host means the pause request can carry the CDN fields.
        poll { client.video.parser.get("host") }
        video.firePause()
        val pause = server.last("/infinity/video/pause")
        assertEquals("${server.url}/hls/low/seg0.ts?token=1", pause["parsedResource"])
        // Only one segment request was made, so it was a miss, and the test expects node type 2
        // for it.
        assertEquals(listOf("TS", "Level3", "edge-1", "2"), listOf("transportFormat", "cdn", "nodeHost", "nodeType").map { pause[it] })
    }

    @Test
    fun dashManifestNamesItsFirstSegment() {
        val client = testClient(server)
        server.await("/infinity/session/start")
        val video = TestVideoExtension(res = "${server.url}/dash/manifest.mpd")
        client.video.setExtension(video, options())
        video.fireStart()
        video.fireJoin()
        poll { client.video.parser.realResource }
        video.fireStop()
        val stop = server.last("/infinity/video/stop")
        assertEquals("${server.url}/dash/video/hd-7.m4s", stop["parsedResource"])
        assertEquals("MP4", stop["transportFormat"])
    }

    @Test
    fun chunkIsUsedAsItIsAndAFailedFetchStillEndsTheChain() {
        val chunk = ParseManager()
        chunk.init(options(), null, "${server.url}/media/seg.ts")
        assertEquals("${server.url}/media/seg.ts", chunk.realResource)
        // With a 404 manifest, the chain ends with the manifest URL itself as the result.
        server.routes["/missing.m3u8"] = { server.respond(it, 404, "") }
        val missing = ParseManager()
        missing.init(options(), "${server.url}/missing.m3u8")
        assertEquals("${server.url}/missing.m3u8", poll { missing.realResource })
        assertTrue(server.requests("/media/seg.ts").isEmpty())
    }

    @Test
    fun unknownCdnIsSkippedAndAResultIsReusedWithinItsTtl() {
        val mine = CDN("Mine", "X-Unsent", "(.+)")
        // The unknown name "Nowhere" is skipped, and "Mine" never matches because the server never
        // sends X-Unsent.
        val first = CdnParser(listOf("Nowhere", "Level3"), mutableListOf(mine), 60) { "${server.url}/media/seg.ts" }
        assertEquals("Level3", poll { first.response }["name"])
        // Within the 60 s TTL, a new parser answers at once from the earlier result, with no
        // request and no polling.
        val again = CdnParser(listOf("Level3"), mutableListOf(), 60) { "${server.url}/media/seg.ts" }
        assertEquals("2", again.response!!["type"])
        // A TTL of 0 forces a new request. It is the path's second request, so it is a hit, and
        // the test expects type 1.
        val expired = CdnParser(listOf("Level3"), mutableListOf(), 0) { "${server.url}/media/seg.ts" }
        assertEquals("1", poll { expired.response }["type"])
        // Only the first and the expired parsers reached the segment.
        assertEquals(2, server.requests("/media/seg.ts").size)
    }
}
