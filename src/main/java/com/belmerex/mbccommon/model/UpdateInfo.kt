/*
 * Parcelable update record holding an OTA count and name, version, code, URL and port strings.
 */
package com.belmerex.mbccommon.model

import nz.bradcampbell.paperparcel.PaperParcelable

data class UpdateInfo(var OTA_COUNT: String,
                      var M0_NAME: String = "",
                      var M0_VER: String = "",
                      var M0_CODE: String = "",
                      var M0_URL: String = "",
                      var M0_PORT: String = "") : PaperParcelable {

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android looks up to rebuild instances
         * from a Parcel.
         */
        @JvmField
        val CREATOR = PaperParcelable.Creator<UpdateInfo>(UpdateInfo::class.java)
    }
}
