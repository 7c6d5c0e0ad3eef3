package com.belmerex.mbccommon

import com.belmerex.mbccommon.model.SharerUser
import io.realm.RealmObjectSchema
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject

object UidMigration {
	internal class UidMigrationCallback (
			private val version: kotlin.jvm.internal.Ref.IntRef
	) : RealmObjectSchema.Function {
		override fun apply(obj: DynamicRealmObject) {
			// Each visited object takes the current counter, then the counter advances.
			obj.setInt("uid", version.element.toLong())
			version.element++
		}
	}

	/**
	 * Adds a uid field to SharerUser, assigns incrementing values starting at 1 and makes it the primary key.
	 */
	fun migrate(realm: DynamicRealm) {
		realm
				.schema
				.get(SharerUser::class.java.simpleName)
				.addField("uid", Int::class.java!!)
				.transform(UidMigrationCallback(kotlin.jvm.internal.Ref.IntRef().apply { element = 1 }))
				.addPrimaryKey("uid")
	}
}
