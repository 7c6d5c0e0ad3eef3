/*
 * Saves one camera in a Realm transaction, inserting it or replacing a camera with the same
 * primary key.
 */
package com.ralvarel.plcbabymoov.task

import com.belmerex.mbccommon.model.Babycamera
import io.realm.Realm

internal class SaveCameraOnceTransaction(private val babycamera: Babycamera) : Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.copyToRealmOrUpdate(babycamera)
    }
}
