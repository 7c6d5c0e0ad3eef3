package com.belmerex.mbccommon.model

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import io.realm.RealmModel
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID

/**
 * The part of a share that is sent to the share server: the sharing device (udid), the camera
 * (uid), the share number (shareno) and the expiry date (exdate, "yyyyMMddHHmmss").
 */
open class SharerUserServer(var udid: String = "", var uid: String = "", var shareno: String = "", var exdate: String = "") : RealmModel {

    companion object {
        private val random = SecureRandom()

        /**
         * A share of camera uid from this device, with a new share number, expiring 12 hours from now.
         */
        fun create(context: Context, uid: String): SharerUserServer {
            val c = Calendar.getInstance()
            c.add(Calendar.HOUR_OF_DAY, 12)
            val exdate = SimpleDateFormat("yyyyMMddHHmmss").format(c.time)
            return SharerUserServer(deviceId(context), uid, newShareNumber(), exdate)
        }

        @SuppressLint("HardwareIds")
        private fun deviceId(context: Context): String {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            return if (androidId.isNullOrBlank()) UUID.randomUUID().toString() else androidId
        }

        /** Ten digits, not starting with 0. */
        private fun newShareNumber(): String = (1_000_000_000L + (random.nextLong() and Long.MAX_VALUE) % 9_000_000_000L).toString()
    }
}
