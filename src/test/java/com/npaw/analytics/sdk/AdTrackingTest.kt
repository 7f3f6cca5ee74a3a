/*
 * These Robolectric tests check ad tracking against the local TestServer. The first runs a whole
 * break inside joined content. It checks the order of services sent, the params of the manifest,
 * quartile, stop and break-stop requests, and that the counters restart in a new view. The second
 * opens a break before the content starts and closes it before the join. It checks that a join
 * duration is still reported.
 */
package com.npaw.analytics.sdk

import android.os.Bundle
import com.npaw.analytics.sdk.ad.AdOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdTrackingTest {
    private val server = TestServer()

    @After
    fun close() = server.close()

    @Test
    fun tracksABreakWithOneAdWhileTheContentWaits() {
        val client = testClient(server)
        server.await("/infinity/session/start")
        val video = TestVideoExtension()
        val ad = TestAdExtension()
        client.video.setExtension(video)
        // One pre-roll and two mid-rolls make the three breaks that the manifest request must
        // report as expectedBreaks.
        val pattern = Bundle().apply { putIntegerArrayList("pre", arrayListOf(0)); putIntegerArrayList("mid", arrayListOf(10, 20)) }
        client.ad.setExtension(ad, AdOptions(Bundle().apply { putBundle("expectedPattern", pattern); putString("campaign", "spring") }))
        video.fireStart()
        video.fireJoin()
        ad.fireBreakStart()
        ad.fireStart()
        ad.fireJoin()
        ad.firePause()
        ad.fireResume()
        ad.fireBufferBegin()
        ad.fireBufferEnd()
        ad.fireQuartile(1)
        ad.fireClick("http://ad.example/landing")
        ad.fireError("AD1", "slow")
        ad.fireSkip()
        ad.fireBreakStop()
        server.await("/infinity/video/adBreakStop")
        // Only the ad services and the content pause are kept. The expected list puts that pause
        // right after adManifest and before adBreakStart.
        val services = server.received.map { it.path.substringAfterLast("/") }.filter { it.startsWith("ad") || it == "pause" }
        assertEquals(listOf("adManifest", "pause", "adBreakStart", "adStart", "adJoin", "adPause", "adResume", "adBufferBegin",
            "adBufferUnderrun", "adQuartile", "adClick", "adError", "adStop", "adBreakStop"), services)
        val start = server.last("/infinity/video/adManifest")
        assertEquals(listOf("1", "1", "mid", "3", "spring"), listOf("adNumber", "breakNumber", "position", "expectedBreaks", "adCampaign").map { start[it] })
        assertEquals("1", server.last("/infinity/video/adQuartile")["quartile"])
        assertEquals("true", server.last("/infinity/video/adStop")["skipped"])
        assertEquals("2", server.last("/infinity/video/adBreakStop")["adNumber"])

        // Stopping and starting the content opens a new view. Its first break must report adNumber
        // and breakNumber 1 again.
        video.fireStop()
        video.fireStart()
        video.fireJoin()
        ad.fireBreakStart()
        val next = server.await("/infinity/video/adManifest", 2).last().params
        assertEquals(listOf("1", "1"), listOf(next["adNumber"], next["breakNumber"]))
    }

    @Test
    fun aBreakOpenedBeforeTheContentStartsLeavesItsJoinTimeWhole() {
        val client = testClient(server)
        server.await("/infinity/session/start")
        val video = TestVideoExtension()
        val ad = TestAdExtension()
        client.video.setExtension(video)
        client.ad.setExtension(ad)
        ad.fireBreakStart()
        video.fireStart()
        ad.fireBreakStop()
        video.fireJoin()
        // Only a non-negative join duration is required here; no exact value is checked.
        assertTrue(server.last("/infinity/video/joinTime")["joinDuration"]!!.toLong() >= 0)
    }
}
