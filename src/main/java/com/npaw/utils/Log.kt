/*
 * There is one method per log priority. The exception overload logs the exception's toString as
 * the message and passes the exception itself, so its stack trace is written as well.
 */
package com.npaw.utils

/**
 * The library's log, written to [android.util.Log] under one tag.
 */
object Log {
    private const val TAG = "NPAWAnalytics"

    fun notice(message: String) {
        android.util.Log.i(TAG, message)
    }

    fun verbose(message: String) {
        android.util.Log.v(TAG, message)
    }

    fun debug(message: String) {
        android.util.Log.d(TAG, message)
    }

    fun warn(message: String) {
        android.util.Log.w(TAG, message)
    }

    fun error(message: String) {
        android.util.Log.e(TAG, message)
    }

    fun error(exception: Exception) {
        android.util.Log.e(TAG, exception.toString(), exception)
    }
}
