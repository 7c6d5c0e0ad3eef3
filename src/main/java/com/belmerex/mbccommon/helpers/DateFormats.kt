/*
 * Hands out the date patterns used for photo names, recording names and display text. Each call
 * builds a new SimpleDateFormat, since one instance isn't safe to share across threads.
 */
package com.belmerex.mbccommon.helpers

import java.text.SimpleDateFormat
import java.util.Locale

object DateFormats {
    fun shortTimestampFormat(): SimpleDateFormat =
            SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())

    fun fileNameFormat(): SimpleDateFormat =
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())

    fun dateTimeFormat(): SimpleDateFormat =
            SimpleDateFormat("EEE dd MM yy HH:mm:ss", Locale.getDefault())

    fun dateFormat(): SimpleDateFormat =
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
}
