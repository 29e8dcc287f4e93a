/*
 * Three-state result of a timed ad load; UNKNOWN means no result yet.
 */
package com.service.sdk.ad.common

enum class TimeOutStatus {
    UNKNOWN,
    TRUE,
    FALSE,
    ;

    fun isNotTimeOut() = this == FALSE

    fun isTimeOutKnown(): Boolean {
        return this != UNKNOWN
    }

}
