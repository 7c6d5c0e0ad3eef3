/*
 * A Realm transaction that stores two built-in songs, each with an asset path and the flag true
 * that the songs screen queries as built-in; run it through executeTransaction.
 */
package com.belmerex.mbccommon.settings

import com.belmerex.mbccommon.model.Song
import io.realm.Realm

object DefaultSongsInserter : Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.copyToRealm(
            Song(
                "Calming Atmosphere",
                "songs/calmingatmosphere.mp3",
                true
            )
        )

        realm.copyToRealm(
            Song(
                "Soothing Reassurance",
                "songs/soothingreassurance.mp3",
                true
            )
        )
    }

}
