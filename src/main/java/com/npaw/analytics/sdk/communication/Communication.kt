/*
 * Queues outgoing requests and sends each one only after the shared Transform has parsed it. When
 * the Transform is busy, the request stays queued and is tried again on the next sendRequest call.
 * newData clears the stored session values, builds a fresh Transform and attaches the same
 * listener to it.
 */
package com.npaw.analytics.sdk.communication

import com.npaw.analytics.sdk.ClientOptions
import com.npaw.analytics.sdk.utils.SharedPrefs
import com.npaw.utils.Log
import java.util.LinkedList

open class Communication(
    internal var options: ClientOptions,
    private val onDoneListener: (Transform.FastdataConfig) -> Unit,
    internal var transform: Transform = Transform(options)
) {

    init {
        // The listener passes each Transform's config result back to the caller.
        this.transform.onDoneListener = onDoneListener
    }

    private var requests: LinkedList<Request> = LinkedList()

    open fun newData() {
        Log.notice("Fast data settings reset to create a new session")
        SharedPrefs.remove("lastRequestTimemark")
        SharedPrefs.remove("lastResponse")
        SharedPrefs.remove("lastUse")
        // The replacement Transform has no listener, so the next line must set it or config
        // results would be lost.
        transform = Transform(options)
        transform.onDoneListener = onDoneListener
    }

    open fun sendRequest(request: Request) {
        this.requests.add(request)
        processRequests()
    }

    // Requests that cannot be transformed yet are kept for the next call
    internal open fun processRequests() {
        // Swapping in a fresh list first means requests put back during this loop wait for the
        // next call, so a busy Transform cannot keep the loop spinning.
        val auxQueue = this.requests
        this.requests = LinkedList()
        while (auxQueue.isNotEmpty()) {
            val request = auxQueue.poll() ?: continue
            if (transform(request)) {
                request.send()
            } else {
                this.requests.add(request)
            }
        }
    }

    /**
     * Parsing runs before the caller sends, so every request goes out only after the Transform has
     * handled it.
     */
    private fun transform(request: Request): Boolean =
        if (transform.isBusy) {
            false
        } else {
            transform.parse(request)
            true
        }
}
