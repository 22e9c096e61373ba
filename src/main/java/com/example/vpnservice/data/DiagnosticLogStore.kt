package com.example.vpnservice.data

import android.util.Log

/**
 * Diagnostic log of the app's own steps; every line goes to logcat under the caller's tag.
 */
object DiagnosticLogStore {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    /**
     * A null throwable logs the message alone.
     */
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
