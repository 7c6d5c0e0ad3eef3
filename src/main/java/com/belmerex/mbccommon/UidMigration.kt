package com.belmerex.mbccommon

import com.belmerex.mbccommon.model.SharerUser
import io.realm.RealmObjectSchema
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject

object UidMigration {
	internal class UidMigrationCallback (
			private var nextUid: Int
	) : RealmObjectSchema.Function {
		override fun apply(obj: DynamicRealmObject) {
			// Each visited object takes the current counter, then the counter advances.
			obj.setInt("uid", nextUid.toLong())
			nextUid++
		}
	}

	/**
	 * Adds a uid field to SharerUser, assigns incrementing values starting at 1 and makes it the primary key.
	 */
	fun migrate(realm: DynamicRealm) {
		realm
				.schema
				.get(SharerUser::class.java.simpleName)
				.addField("uid", Int::class.java)
				.transform(UidMigrationCallback(1))
				.addPrimaryKey("uid")
	}
}
