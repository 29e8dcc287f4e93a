/*
 * Writes debug or error lines to the Android log under one fixed tag, joining up to three message
 * parts with no separator.
 */
package com.service.sdk.logevents

import android.util.Log

class AppLogger {

    /**
     * Each !! throws NullPointerException on a null part before anything is logged.
     */
    fun d(message: String?) = logDebug(message!!)

    fun d(message: String?, message2: String?) = logDebug(message!!, message2!!)

    fun d(message: String?, message2: String?, message3: String?) = logDebug(message!!, message2!!, message3!!)

    fun e(message: String?) = logError(message!!)

    fun e(message: String?, message2: String?) = logError(message!!, message2!!)

    fun e(message: String?, message2: String?, message3: String?) = logError(message!!, message2!!, message3!!)

    private fun logDebug(vararg msgs: Any) {
        // Parts are appended as they are, so callers add their own spacing; for example, d("A: ",
        // "B") logs "A: B".
        val message = StringBuilder()
        for (msg in msgs) {
            message.append(msg.toString())
        }

        Log.d("SDKService", message.toString())
    }

    private fun logError(vararg msgs: Any) {
        val message = StringBuilder()
        for (msg in msgs) {
            message.append(msg.toString())
        }

        Log.e("SDKService", message.toString())
    }
}
