/*
 * Formats epoch milliseconds as yyyy-MM-dd HH:mm, using the device's default locale and time zone.
 */
package com.jalsarel.mygirlfriend.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimerUtil {
    fun getDateTimeString(timeMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(timeMillis))
}
