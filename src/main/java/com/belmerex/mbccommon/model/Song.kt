/*
 * Realm song model whose id is its name for isBabymoov songs, otherwise its path.
 */
package com.belmerex.mbccommon.model

import io.realm.RealmModel

open class Song(var name: String = "", var path: String = "", var isBabymoov: Boolean = false) : RealmModel {
    var id = ""

    init {
        id = if (isBabymoov) name else path
    }
}
