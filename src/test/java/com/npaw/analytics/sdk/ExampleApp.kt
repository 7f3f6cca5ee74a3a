package com.npaw.analytics.sdk

import android.os.Looper
import com.npaw.analytics.sdk.ad.AdExtension
import com.npaw.analytics.sdk.video.VideoExtension
import com.npaw.analytics.sdk.video.VideoOptions
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's example: an app, hosted by Robolectric, that reports to the stub analytics service
 * (stubs/AnalyticsServer.java) at -Dexample.host. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /** A made-up player: its position moves while it plays. */
    class ToyPlayer(val url: String) {
        var position = 0.0
    }

    class ToyPlayerExtension(player: ToyPlayer) : VideoExtension<ToyPlayer>(player) {
        override val playhead get() = player?.position
        override val resource get() = player?.url
        override val title get() = "Toy film"
    }

    class ToyAdExtension : AdExtension<ToyPlayer>(null) {
        override val title get() = "Toy ad"
    }

    /** Lets the app run for a while: the timers tick in app time, the requests go out for real. */
    private fun pass(appTime: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(appTime)
        Thread.sleep(500)
    }

    @Test
    fun run() {
        val host = System.getProperty("example.host") ?: "localhost:8080"
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup()
        val client = AnalyticsClient(
            ClientOptions(JSONObject().put("accountCode", "example").put("host", host).put("app.https", false)),
            RuntimeEnvironment.getApplication()
        )
        client.activity = activity.get()
        client.fireEvent("launch", mapOf("screen" to "home"))
        client.fireNav("catalogue")

        val player = ToyPlayer("http://$host/redirect/master.m3u8")
        val video = ToyPlayerExtension(player)
        client.video.setExtension(video, VideoOptions(JSONObject().put("parse.manifest", true).put("parse.cdnList", JSONArray().put("Level3"))))
        val ad = ToyAdExtension()
        client.ad.setExtension(ad)
        video.fireStart()
        ad.fireBreakStart()
        ad.fireStart()
        ad.fireJoin()
        ad.fireQuartile(1)
        ad.fireStop()
        ad.fireBreakStop()
        video.fireJoin()
        for (second in 1..30) {
            player.position += 1.0
            pass(Duration.ofSeconds(1))
        }
        video.fireStop()

        activity.pause().stop()
        activity.restart().start().resume()
        client.restartSession()
        pass(Duration.ofSeconds(2))
    }
}
