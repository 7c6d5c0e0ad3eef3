/*
 * Returns everything after the first '=' in a key=value string, or an empty string when there is
 * none.
 */
package com.belmerex.mbccommon.helpers

import android.text.TextUtils

object KeyValueParser {

    fun extractValue(keyvalue: String): String {
        return if (!TextUtils.isEmpty(keyvalue) && keyvalue.contains("=")) {
            val index = keyvalue.indexOf("=") + 1
            keyvalue.substring(index)

        } else ""
    }
}
