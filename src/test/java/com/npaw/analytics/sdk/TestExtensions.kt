package com.npaw.analytics.sdk

import com.npaw.analytics.sdk.ad.AdExtension
import com.npaw.analytics.sdk.video.VideoExtension
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** A video adapter whose figures the test sets. */
class TestVideoExtension(var head: Double? = 0.0, var res: String? = null, var segment: String? = null) : VideoExtension<Any>(null) {
    override val playhead get() = head
    override val resource get() = res
    override val currentSegmentUrl get() = segment
}

/** An ad adapter whose playhead the test sets. */
class TestAdExtension(var head: Double? = 0.0) : AdExtension<Any>(null) {
    override val playhead get() = head
}

fun testClient(server: TestServer, extra: JSONObject = JSONObject()) = AnalyticsClient(
    ClientOptions(extra.put("accountCode", "account").put("host", server.host).put("app.https", false)),
    RuntimeEnvironment.getApplication()
)

/** Robolectric's activity contexts have no display, so this host activity answers its window's. */
class HostActivity : android.app.Activity() {
    @Suppress("DEPRECATION")
    override fun getDisplay(): android.view.Display = windowManager.defaultDisplay
}
