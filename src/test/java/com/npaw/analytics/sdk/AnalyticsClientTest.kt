/*
 * These Robolectric tests check the analytics client against the local TestServer. They cover the
 * fastdata request before the session start and beats, events and navigation, silence while
 * disabled, and reuse of stored fastdata and session by a second client until restartSession. They
 * also cover following an activity's lifecycle, and requests that wait for a failing fastdata and
 * retry a failed event. Each test builds its client with testClient and waits on the server for
 * the expected requests before asserting.
 */
package com.npaw.analytics.sdk

import android.app.ActivityManager
import com.npaw.analytics.sdk.video.VideoOptions
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AnalyticsClientTest {
    private val server = TestServer()

    @After
    fun close() = server.close()

    @Test
    fun createsClientAskingFastdataThenStartingTheSessionAndBeating() {
        // With 1 GiB available of 4 GiB total, the beat must report memoryUsed as "75.00 %".
        val memory = ActivityManager.MemoryInfo().apply { availMem = 1L shl 30; totalMem = 4L shl 30 }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        testClient(server, JSONObject().put("user.type", "premium").put("device.type", "tv"))
        val data = server.await("/data").single().params
        assertEquals("account", data["system"])
        val start = server.last("/infinity/session/start")
        assertEquals("CODE1", start["sessionId"])
        assertEquals("premium", start["userType"])
        assertEquals("tv", JSONObject(start["deviceInfo"]!!).getString("device.type"))
        // Thirty seconds of app time must pass before the first beat is read.
        server.idle(Duration.ofSeconds(30))
        val beat = server.last("/infinity/session/beat")
        assertEquals("CODE1", beat["sessionId"])
        assertEquals("75.00 %", beat["memoryUsed"])
    }

    @Test
    fun sendsEventsAndNavigationClosingAnOpenView() {
        val client = testClient(server)
        server.await("/infinity/session/start")
        client.fireEvent("purchase", mapOf("item" to "book"), mapOf("price" to 9.5))
        val event = server.last("/infinity/session/event")
        assertEquals("purchase", event["name"])
        assertEquals("book", JSONObject(event["dimensions"]!!).getString("item"))
        assertEquals(9.5, JSONObject(event["values"]!!).getDouble("price"), 0.0)

        val video = TestVideoExtension()
        client.video.setExtension(video)
        video.fireStart()
        // Navigating while a view is open must also close it, which the await for the video stop
        // checks.
        client.fireNav("home", mapOf("section" to "films"))
        assertEquals("home", server.last("/infinity/session/nav")["name"])
        server.await("/infinity/video/stop")
    }

    @Test
    fun sendsNothingWhileDisabled() {
        val client = testClient(server)
        server.await("/infinity/session/start")
        // The event fired while disabled must never arrive; only "shown" is received.
        client.disable()
        client.fireEvent("hidden")
        client.enable()
        client.fireEvent("shown")
        assertEquals(listOf("shown"), server.await("/infinity/session/event").map { it.params["name"] })
    }

    @Test
    fun reusesStoredFastdataAndSessionUntilRestarted() {
        // The second client's 2000 ms ping interval comes from this stored value of 2 seconds. The
        // single /data and session start requests show that it reused what the first client
        // stored.
        server.pingTime = "2"
        testClient(server)
        server.await("/infinity/session/start")
        val again = testClient(server)
        assertEquals(2000L, again.video.pingTimer.interval)
        again.fireEvent("back")
        assertEquals("CODE1", server.last("/infinity/session/event")["sessionId"])
        assertEquals(1, server.requests("/data").size)
        assertEquals(1, server.requests("/infinity/session/start").size)

        // Restarting with another account must stop the old session and start a new one with a new
        // session id. It must also fetch fastdata for the new system.
        again.restartSession(ClientOptions(JSONObject().put("accountCode", "other").put("host", server.host).put("app.https", false)))
        server.await("/infinity/session/stop")
        val start = server.await("/infinity/session/start", 2).last().params
        assertEquals(listOf("CODE2", "other"), listOf(start["sessionId"], start["system"]))
        assertEquals("other", server.requests("/data").last().params["system"])
    }

    @Test
    fun followsTheActivity() {
        val client = testClient(server)
        server.await("/infinity/session/start")
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        // The same activity is assigned twice, yet only one background and foreground pair of
        // events may follow.
        client.activity = controller.get()
        client.activity = controller.get()
        client.video.setExtension(TestVideoExtension())
        // Destroying an unrelated activity must leave the client attached.
        Robolectric.buildActivity(HostActivity::class.java).setup().destroy()
        controller.pause().stop()
        controller.restart().start()
        assertEquals(listOf("background", "foreground"), server.await("/infinity/session/event", 2).map { it.params["name"] })
        // Destroying the followed activity must clear both the client's activity and the video
        // extension.
        controller.destroy()
        assertNull(client.activity)
        assertNull(client.video.extension)
    }

    @Test
    fun requestsWaitForFastdataAndAreRetried() {
        // The first /data request is answered after 500 ms with status 500. The route then removes
        // itself, so any later fastdata request no longer goes through it.
        server.routes["/data"] = { Thread.sleep(500); server.routes.remove("/data"); server.respond(it, 500, "") }
        var failures = 0
        // Only the first session event fails. Two received events therefore show that the failed
        // one was sent again.
        server.routes["/infinity/session/event"] = { server.respond(it, if (failures++ == 0) 500 else 200, "") }
        val client = testClient(server)
        client.fireEvent("early")
        val video = TestVideoExtension()
        client.video.setExtension(video, VideoOptions())
        video.fireStart()
        // The video start must carry a code beginning with the session code CODE1_ and the session
        // as its parentId.
        val start = server.await("/infinity/video/start", timeoutMs = 15000).single().params
        assertTrue(start["code"]!!.startsWith("CODE1_"))
        assertEquals("CODE1", start["parentId"])
        assertEquals(2, server.await("/infinity/session/event", 2, 15000).size)
    }
}
