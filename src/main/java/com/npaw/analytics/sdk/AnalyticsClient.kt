package com.npaw.analytics.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.npaw.analytics.sdk.ad.AdTracking
import com.npaw.analytics.sdk.communication.Communication
import com.npaw.analytics.sdk.communication.Request
import com.npaw.analytics.sdk.communication.Transform
import com.npaw.analytics.sdk.session.SessionTracking
import com.npaw.analytics.sdk.utils.SharedPrefs
import com.npaw.analytics.sdk.video.VideoTracking
import com.npaw.utils.Log
import java.util.HashMap

/**
 * The instance of the class used to communicate with the analytics service.
 */
class AnalyticsClient(
        var options: ClientOptions,
        applicationContext: Context) {

    /**
     * Sets the [Activity] associated with this object. This one is used mostly to pass
     * it to other internal classes, and a non-null one gets its life cycle callbacks registered.
     *
     * Make sure to set it using `MainActivity.this`, or `getActivity`, or any suitable expression
     * for the [AnalyticsClient] instance to have as life cycle the same of the one with the same
     * context.
     */
    var activity: Activity? = null
        set(value) {
            field = value
            if (field != null) {
                // Registers the callbacks unless they already are; they act on whichever activity
                // is current.
                registerForActivityCallbacks()
            }
            session.activity = value
        }

    // Holds the communication instance.
    internal var communication: Communication
    // Holds the video tracking instance.
    var video: VideoTracking
        internal set
    // Holds the ad tracking instance.
    var ad: AdTracking
        internal set
    // Holds the session tracking instance.
    var session: SessionTracking
        internal set
    /**
     * (Internal) Holds the last [Request] sent.
     */
    internal lateinit var request: Request
    // Checks if we are in background mode. In [registerForActivityCallbacks], when we come
    // back after being at background mode (we manually lock the device) this will be true, so a
    // "foreground" event will be triggered.
    internal var background = false
    // The callbacks registered with the application, until the tracked activity is destroyed.
    private var callbacksRegistered = false

    /**
     * Allows the module to start processing data from the data creation to retrieval and
     * processing.
     */
    fun enable() {
        options.isEnabled = true
    }

    /**
     * Allows the module to stop processing data, from data creation to retrieval and processing.
     * It will still maintain the sessions though.
     */
    fun disable() {
        options.isEnabled = false
    }

    /**
     * Send a custom event to the analytics. That last two fields are optional and its default value
     * shall be:  hashMapOf<String, String>()  and  hashMapOf<String, Double>()
     *
     * @param name         Name of the custom event.
     * @param dimensions   Dimensions that should be sent with the tracked event.
     * @param values       Values that you track with this event.
     */
    fun fireEvent(name: String,
                  dimensions: Map<String, String> = HashMap(),
                  values: Map<String, Double> = HashMap()) {
        session.event(name, dimensions, values)
    }

    /**
     * Notifies the analytics an affirmation of navigation.
     *
     * You can also use it as an excuse to track some more dimensions if necessary.
     *
     * @param name        Name of the nav event.
     * @param dimensions  Dimensions that you can track.
     */
    fun fireNav(name: String,
                dimensions: Map<String, String> = HashMap()) {
        session.navigate(name, dimensions)
    }

    /**
     * (Internal) The [onDoneListener] will be called by the communication object and we will use it
     * to update the [Transform.FastdataConfig].
     */
    internal val onDoneListener = { t: Transform.FastdataConfig ->
        updateFastdata(t)

        // Process all the pending requests
        communication.processRequests()
    }

    /**
     * (Internal) The [onEvent] will be called by the [VideoTracking], [AdTracking] and
     * [SessionTracking] objects as soon as they have an event.
     *
     * @param eventName The event name.
     * @param params    Its parameters.
     * @param who       An indication about who triggered the event.
     */
    internal val onEvent = { eventName: String, params: Map<String, String>, who: String ->

        Log.notice("Sending $who $eventName")

        // Flags AD listener
        when(who){
            "videoTracking" -> ad.videoEventListener(eventName, video.flags)
            "sessionTracking" -> {
                video.sessionEventListener(eventName)
                ad.sessionEventListener(eventName, params.toMutableMap())
            }
            "adTracking" -> video.adEventListener(eventName)
        }

        // Send request
        if (options.isEnabled) {
            // Only set while enabled, so reading request before the first enabled event throws, as
            // it is lateinit.
            request = Request(null, eventName, params.toMutableMap())
            communication.sendRequest(request)
        }
    }

    /**
     * Ends the current session, optionally replaces the options, and starts a new one.
     *
     * @param newOptions The options to use from now on, or null to keep the current ones.
     */
    fun restartSession(newOptions: ClientOptions? = null) {
        // The old session is ended before any options are swapped, and fresh fastdata is requested
        // with them before the new session begins.
        session.end()
        newOptions?.let { options = it; communication.options = it; session.options = it }
        Log.notice("Ending session, and starting a new one, with a new fastdata request.")
        communication.newData()
        session.begin()
    }

    /**
     * (Internal) Updates our internal [Transform.FastdataConfig] parameters.
     *
     * @param fastdataConfig The new set of values to apply.
     */
    private fun updateFastdata(fastdataConfig: Transform.FastdataConfig) {
        // The received timings are scaled by 1000, so a pingTime of 5 becomes 5000.
        video.setPingTime(fastdataConfig.pingTime * 1000L)
        session.setBeatTime(fastdataConfig.beatTime * 1000L)
    }

    /**
     * (Internal) Registers the [Activity] with a callback to manage all its life cycle.
     */
    private fun registerForActivityCallbacks() {
        if (callbacksRegistered) return
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}

            /**
             * We start the ad viewability and the background listener if necessary.
             */
            override fun onActivityStarted(activity: Activity) {
                // The callbacks fire for every activity of the application, so only the tracked
                // one is acted on.
                if (this@AnalyticsClient.activity == activity) {
                    // Start or resume AdViewability Chrono
                    ad.chronos
                            .takeIf { it.adViewedPeriods.isNotEmpty() }
                            ?.adViewability
                            ?.start()

                    // A fresh start is not reported; foreground is only sent after a matching
                    // background.
                    if (background) {
                        fireEvent("foreground")
                        background = false
                    }
                }
            }

            /**
             * We stop the ad viewability and the background tracking if necessary.
             */
            override fun onActivityStopped(activity: Activity) {
                if (this@AnalyticsClient.activity == activity) {
                    ad.stopAdViewabilityChrono()

                    fireEvent("background")
                    background = true
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Only the tracked activity's end clears it. This goes through the setter, so
                // session.activity is cleared too, and the callbacks are released until the next
                // activity is set.
                if (this@AnalyticsClient.activity == activity) {
                    this@AnalyticsClient.activity = null
                    video.extension = null
                    activity.application.unregisterActivityLifecycleCallbacks(this)
                    callbacksRegistered = false
                }
            }

            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
        }
        activity
                ?.application
                ?.registerActivityLifecycleCallbacks(callbacks)
        callbacksRegistered = true
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below onDoneListener and onEvent; moved above them, the trackers and communication
     * would receive uninitialized lambdas.
     */
    init {
        // Storage comes first, so that Communication's Transform finds a stored fastdata response.
        // When storage is disabled, SharedPrefs is never initialized.
        if (!options.isStorageDisabled) {
            SharedPrefs.init(applicationContext)
        }

        communication = Communication(options, onDoneListener)

        video = VideoTracking(onEvent)
        ad = AdTracking(onEvent)
        session = SessionTracking(onEvent, options, applicationContext)
        // A stored fastdata is done before Communication attaches onDoneListener, so apply it here.
        if (!communication.transform.isBusy) updateFastdata(communication.transform.fastdataConfig)

        Log.notice("AnalyticsClient instance created: version 7.0.0-alpha1, " +
                "accountCode: ${options.accountCode}")

        // Begins the session only once video, ad, communication and storage all exist, because any
        // event it emits goes through onEvent, which touches video and ad.
        session.begin()
    }

}
