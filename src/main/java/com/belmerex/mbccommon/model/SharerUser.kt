/*
 * Realm model for a sharer with a local uid, name, expiry data, an enabled flag and a linked
 * server record. The create method builds an enabled instance with the next free uid and an expiry
 * 12 hours ahead. It does not write the instance to Realm. Equality looks only at the linked
 * server shareno.
 */
package com.belmerex.mbccommon.model

import android.content.Context
import io.realm.Realm
import io.realm.RealmModel
import java.text.SimpleDateFormat
import java.util.Calendar

open class SharerUser(var uid: Int = 0, var mName: String = "") : RealmModel {
    var mExpireHour = ""

    var mExpirationTime: Long = 0

    var mEnabled = false

    var mSharerUserServer: SharerUserServer? = null

    /**
     * Users are equal when their server records have the same shareno, so two users without a
     * server record also count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return mSharerUserServer?.shareno == (other as SharerUser).mSharerUserServer?.shareno
    }

    companion object {
        fun create(context: Context, uid: String, name: String): SharerUser {
            Realm.getDefaultInstance().use {
                // Next local id is the highest stored uid plus one
                val temp = SharerUser((it.where(SharerUser::class.java).max("uid")?: 0).toInt() + 1, name)
                temp.mSharerUserServer = SharerUserServer.create(context, uid)

                // Sharing expires 12 hours from now
                val c = Calendar.getInstance()
                c.add(Calendar.HOUR_OF_DAY, 12)
                // The same instant is kept both as a yyyyMMddHHmmss string and as epoch
                // milliseconds, so creating at 23:00 gives 11:00 the next day in both.
                val expireHour = SimpleDateFormat("yyyyMMddHHmmss")
                        .format(c.time)
                temp.mExpireHour = expireHour
                temp.mExpirationTime = c.timeInMillis
                temp.mEnabled = true

                return temp
            }
        }
    }
}
