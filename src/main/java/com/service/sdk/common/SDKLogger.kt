/*
 * Holds one AppLogger instance shared process-wide through the SDKLogger object.
 */
package com.service.sdk.common

import com.service.sdk.logevents.AppLogger

object SDKLogger {
    val appLogger = AppLogger()
}
