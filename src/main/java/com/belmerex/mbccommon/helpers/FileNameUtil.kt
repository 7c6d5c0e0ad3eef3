/*
 * Keeps the text before the first dot: "clip.raw.h264" gives "clip".
 */
package com.belmerex.mbccommon.helpers

object FileNameUtil {

    fun stripExtension(name: String): String {
        val indx = name.indexOf(".")
        return name.substring(0, indx)
    }
}
