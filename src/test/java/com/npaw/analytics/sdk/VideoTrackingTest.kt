/*
 * Checks how VideoTracking turns adapter events into analytics requests. Tests that start with
 * testClient go through a full client to TestServer and read the recorded requests. The rest use a
 * standalone VideoTracking whose callback appends each event and its params to `events` in the
 * order they are sent. Playhead-monitor tests move the adapter's head and call tick, which lets
 * real time pass and advances Robolectric's main looper so that the monitor's timer fires.
 */
package com.npaw.analytics.sdk

import com.npaw.analytics.sdk.video.VideoOptions
import com.npaw.analytics.sdk.video.VideoTracking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoTrackingTest {
    private val server = TestServer()
    private val events = mutableListOf<Pair<String, Map<String, String>>>()
    /**
     * The callback's third argument is ignored, and only the service and params are kept.
     */
    private val tracking = VideoTracking { event, params, _ -> events.add(event to params) }
    private val video = TestVideoExtension()

    @After
    fun close() = server.close()

    /**
     * Keeps the text after the last slash, so "/infinity/video/seekBegin" compares as "seekBegin".
     */
    private fun sent() = events.map { it.first.substringAfterLast("/") }

    /** Moves the playhead by advance seconds, lets real time pass and runs one monitor tick. */
    private fun tick(advance: Double) {
        // The head starts at 0.0, so `!!` holds unless a test sets it to null.
        video.head = video.head!! + advance
        // Real time passes first, so the monitor sees elapsed wall time. Then the looper clock is
        // moved by one 100 ms interval.
        Thread.sleep(150)
        server.idle(Duration.ofMillis(100))
    }

    @Test
    fun tracksAViewWithPings() {
        val client = testClient(server)
        server.await("/infinity/session/start")
        client.video.setExtension(video, VideoOptions(JSONObject().put("title", "Film").put("errors.ignore", JSONArray().put("IGN")).put("errors.fatal", JSONArray())))
        video.fireStart()
        assertEquals("Film", server.last("/infinity/video/start")["title"])
        video.fireJoin()
        video.firePause()
        video.fireResume()
        video.fireBufferBegin()
        video.fireBufferEnd()
        video.fireSeekBegin()
        video.fireSeekEnd()
        video.fireEvent("chapter", mapOf("n" to "2"))
        video.fireError("E1", "broken")
        video.fireError("IGN", "ignored")
        // Five seconds of looper time equals the server's pingTime of "5", so one ping goes out.
        server.idle(Duration.ofSeconds(5))
        video.fireCasted()
        assertTrue(server.last("/infinity/video/joinTime").containsKey("joinDuration"))
        assertTrue(server.last("/infinity/video/resume").containsKey("pauseDuration"))
        assertTrue(server.last("/infinity/video/bufferUnderrun").containsKey("bufferDuration"))
        assertTrue(server.last("/infinity/video/seek").containsKey("seekDuration"))
        assertEquals("chapter", server.last("/infinity/video/event")["name"])
        assertEquals("E1", server.last("/infinity/video/error")["errorCode"])
        assertEquals("5", server.last("/infinity/video/ping")["pingTime"])
        assertEquals("true", server.last("/infinity/video/stop")["casted"])
        // Every video request in the view must carry the same view code.
        val codes = server.received.filter { it.path.startsWith("/infinity/video/") }.map { it.params["code"] }
        assertEquals(1, codes.toSet().size)
        assertEquals(1, server.requests("/infinity/video/error").size)
    }

    @Test
    fun monitorFindsBuffersAndSeeksFromThePlayhead() {
        val client = testClient(server)
        server.await("/infinity/session/start")
        client.video.setExtension(video)
        video.monitorPlayhead(interval = 100)
        video.fireStart()
        video.fireJoin()
        // A still playhead while playing gives bufferBegin. A 1 s step then ends the buffer. A 30
        // s jump gives seekBegin and seek.
        tick(0.0)
        server.await("/infinity/video/bufferBegin")
        tick(1.0)
        server.await("/infinity/video/bufferUnderrun")
        tick(1.0)
        tick(30.0)
        server.await("/infinity/video/seekBegin")
        server.await("/infinity/video/seek")
    }

    @Test
    fun monitorLeavesPausesAloneAndTakesAJumpBackAsASeek() {
        tracking.setExtension(video)
        video.monitorPlayhead(interval = 100)
        video.fireStart()
        video.fireJoin()
        // While paused, a still playhead is not taken as a buffer, but the later 5 s jump back is
        // still sent as a seek.
        video.firePause()
        tick(0.0)
        tick(-5.0)
        assertEquals(listOf("start", "joinTime", "pause", "seekBegin", "seek"), sent())
    }

    @Test
    fun errorListsDecideWhichErrorsAreSentAndWhichEndTheView() {
        tracking.setExtension(video)
        // The codes IGN-1, FAT-1 and SOFT-1 are caught by the entries IGN, FAT and SOFT, so list
        // matching is not exact equality.
        tracking.videoOptions.errorsIgnore = mutableListOf("IGN")
        tracking.videoOptions.errorsFatal = mutableListOf("FAT")
        tracking.videoOptions.errorsNonFatal = mutableListOf("SOFT")
        video.fireStart()
        video.fireError("IGN-1", "ignored")
        // A code on the fatal list is sent as an error and then ends the view with a stop, so the
        // view must be started again.
        video.fireError("FAT-1", "fatal by list")
        video.fireStart()
        // The non-fatal list keeps SOFT-1 from ending the view, while OTHER, on no list, does end
        // it.
        video.fireFatalError("SOFT-1", "kept")
        video.fireFatalError("OTHER", "fatal")
        video.fireStart()
        assertEquals(listOf("start", "error", "stop", "start", "error", "error", "stop", "start"), sent())
    }

    @Test
    fun repeatedErrorIsSentOnceWithinItsWindow() {
        tracking.setExtension(video)
        // The same code and message twice is sent once. A new message with the same code is sent.
        video.fireError("E", "same")
        video.fireError("E", "same")
        video.fireError("E", "other")
        assertEquals(listOf("same", "other"), events.map { it.second["msg"] })
    }

    @Test
    fun seeksAndBuffersConvertIntoEachOtherOnlyWhenAsked() {
        tracking.setExtension(video)
        video.fireStart()
        video.fireJoin()
        video.fireSeekBegin()
        // Without conversion, a buffer during a seek sends nothing. With conversion, it ends the
        // seek and sends bufferBegin.
        video.fireBufferBegin(convertFromSeek = false)
        video.fireBufferBegin(convertFromSeek = true)
        assertFalse(tracking.flags.isSeeking)
        video.fireSeekBegin(convertFromBuffer = true)
        assertFalse(tracking.flags.isBuffering)
        video.fireSeekEnd()
        // The converted seek and buffer send no closing bufferUnderrun, and only the last seek
        // sends seek.
        assertEquals(listOf("start", "joinTime", "seekBegin", "bufferBegin", "seekBegin", "seek"), sent())
    }

    @Test
    fun updatedParamsGoOutWhenChangedAndAgainAfterTheViewEnds() {
        tracking.setExtension(video, VideoOptions(JSONObject().put("title", "A")))
        video.fireStart()
        video.fireJoin()
        tracking.videoOptions.title = "B"
        video.firePause()
        video.fireStop()
        video.fireStart()
        // A title goes out on start, then again only once it changes (pause), and again on the
        // next view's start.
        assertEquals(listOf("A", null, "B", null, "B"), events.map { it.second["title"] })
        assertTrue(events.all { it.second["playhead"] == "0.0" })
    }

    @Test
    fun replacedExtensionIsDetached() {
        tracking.setExtension(video)
        video.monitorPlayhead(interval = 100)
        // Replacing the extension detaches the old one, so its events and its playhead monitor
        // reach nothing.
        tracking.setExtension(TestVideoExtension())
        video.fireStart()
        video.fireJoin()
        tick(0.0)
        assertEquals(listOf<String>(), sent())
        assertNull(tracking.monitor)
    }
}
