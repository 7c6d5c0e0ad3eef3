package com.belmerex.mbccommon

import io.realm.annotations.RealmModule

/**
 * Added next to Realm.getDefaultModule() in configureRealm to form the Realm schema.
 */
@RealmModule
class MBCCommonRealmModule
