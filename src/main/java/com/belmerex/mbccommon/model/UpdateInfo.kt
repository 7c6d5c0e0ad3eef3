package com.belmerex.mbccommon.model

import c.a.a.a_2

data class UpdateInfo(var OTA_COUNT: String,
                      var M0_NAME: String = "",
                      var M0_VER: String = "",
                      var M0_CODE: String = "",
                      var M0_URL: String = "",
                      var M0_PORT: String = "") : a_2 {

    companion object {
        @JvmField
        val CREATOR = a_2.a_3<UpdateInfo>(UpdateInfo::class.java)
    }
}
