/*
 * Models a camera record stored with Realm and keyed by uid; the uid may arrive with a password
 * appended after ";". The companion splits or strips that suffix and looks up or deletes records
 * by uid in a given Realm, while the constructor does the same split when it builds a new
 * instance. Equality and hash use uid alone, so two records with the same uid but different names
 * or passwords count as equal.
 */
package com.belmerex.mbccommon.model

import android.text.TextUtils
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject

/**
 * Babycamera reprensentation Object
 */
open class Babycamera(uid: String = "",name: String = "") : RealmModel {

    companion object {
        var STATUT_OFFLINE: Int = 1
            private set
        var STATUT_ONLINE: Int = 2
            private set
        val STATUT_UPDATING: Int = 0

        fun removePass(uid: String): String {
            if (TextUtils.isEmpty(uid)) {
                return ""
            }
            if (uid.contains(";")) {
                val sep = uid.indexOf(";")
                return uid.substring(0, sep)
            }
            return uid
        }

        fun splitUidPass(uidPass: String): Pair<String,String> {
            // Only the first two parts are used: "A;B;C" gives ("A","B") and "A;" gives ("A","");
            // only the password is trimmed.
            return if(uidPass.isNullOrBlank() || !uidPass.contains(";")) Pair(uidPass,  "")
                    else uidPass.split(";").let { Pair(it[0], it[1].trim()) }
        }

        fun compareUid(uid1: String, uid2: String?): Boolean {
            return uid1 == uid2
        }

        fun findCameraWithUid(realm: Realm?, uid: String) : Babycamera? {
            var result: Babycamera? = null
            // A null or closed Realm gives null instead of a query.
            if(realm != null && !realm.isClosed) {
                val query = realm.where(Babycamera::class.java)
                if(query != null) {
                    val camQuery = query.equalTo("uid", uid)
                    if(camQuery != null) {
                        result = camQuery.findFirst()
                    }
                }
            }
            return result
        }

        fun removeCameraWithUid(realm: Realm?, uid: String) {
            val camera: Babycamera? = findCameraWithUid(realm, uid)
            if(camera != null) {
                // realm!! cannot fail here, because a non-null camera is only found with a
                // non-null, open realm.
                if (!realm!!.isClosed) {
                    realm.executeTransaction(Realm.Transaction {
                        RealmObject.deleteFromRealm(camera)
                    })
                }
            }
        }
    }

    var uid: String = ""
    var name: String = ""
    var password: String = ""
    var dateLastCheckUpdate: Long = 0
    var registeredPush: Boolean = false
    var statut: Int = 0
    var versionCamera: Int = 0
    var versionServer: Int = 0

    /**
     * An empty name argument is replaced by "My Babycamera" below; a uid of "ABC; pw" is stored
     * as uid "ABC" and password "pw".
     */
    init {
        this.uid = uid
        this.name = name
        this.password = ""
        if (this.uid.contains(";")) {
            val s = this.uid.split(";").toTypedArray()
            this.uid = s[0]
            // "ABC;" splits to ["ABC", ""], so the password becomes empty rather than the default.
            this.password = s[1].trim { it <= ' ' }
        } else {
            // Default password!
            this.password = "12345678"
        }
        if (this.name.isEmpty()) this.name = "My Babycamera"
        this.registeredPush = false
    }

    override fun toString(): String {
        return name
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as Babycamera

        if (uid != that.uid) return false

        return true
    }

    override fun hashCode(): Int {
        return uid.hashCode()
    }

    fun isValid(): Boolean {
        return !TextUtils.isEmpty(uid)
    }

    fun getUidWithPass(): String {
        // Joins with "; ", which the constructor parses back because it trims the password part.
        return uid + "; " + password
    }

    fun compareUid(uid: String): Boolean {
        return Companion.compareUid(this.uid, uid)
    }
}
